package tmc.taxiid.client;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Gives the Robolectric host two of Android's own rules. Implicit service intents are refused only
 * for apps that target Lollipop or later; the app targets an older SDK and starts the C2DM
 * registration service by its action, as C2DM asks. And an ordered broadcast that a background
 * thread sends is queued and delivered on the main thread, one after the other, as the system
 * does.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}

	@Override
	protected void sendOrderedBroadcast(final Intent intent, final String receiverPermission) {
		if (Looper.myLooper() == Looper.getMainLooper())
			super.sendOrderedBroadcast(intent, receiverPermission);
		else
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					HostContext.super.sendOrderedBroadcast(intent, receiverPermission);
				}
			});
	}
}
