package tmc.taxiid.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives the Robolectric host two of Android's own rules. Implicit service intents are refused only
 * for apps that target Lollipop or later; the app targets an older SDK and starts the C2DM
 * registration service by its action, as C2DM asks. An ordered broadcast that a background
 * thread sends is queued and delivered on the main thread, one after the other, as the system
 * does. And a receiver gets the context that registered it, e.g. the activity, in onReceive.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
	@RealObject
	private Context realContext;
	/** The screen whose lifecycle the host runs now; what it registers is its own. */
	static Context registering;
	private static final Map<BroadcastReceiver, BroadcastReceiver> delivering = new HashMap<BroadcastReceiver, BroadcastReceiver>();

	/** Hands each broadcast to the receiver with the context that registered it. */
	static class Delivering extends BroadcastReceiver {
		private final BroadcastReceiver receiver;
		private final Context context;

		Delivering(BroadcastReceiver receiver, Context context) {
			this.receiver = receiver;
			this.context = context;
		}

		@Override
		public void onReceive(Context sender, Intent intent) {
			AtomicBoolean abort = ReflectionHelpers.getField(Shadow.extract(this), "abort");
			((ShadowBroadcastReceiver) Shadow.extract(receiver)).onReceive(context, intent, abort);
		}
	}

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

	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter, null, null, 0);
	}

	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
		try {
			Method register = ShadowInstrumentation.class.getDeclaredMethod("registerReceiver", BroadcastReceiver.class,
					IntentFilter.class, String.class, Handler.class, int.class, Context.class);
			register.setAccessible(true);
			Context outer = registering != null ? registering : (Context) ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
			Delivering delivery = new Delivering(receiver, outer);
			delivering.put(receiver, delivery);
			return (Intent) register.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), delivery, filter,
					permission, scheduler, flags, outer);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		super.unregisterReceiver(delivering.containsKey(receiver) ? delivering.remove(receiver) : receiver);
	}
}
