package tmc.taxiid.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

/**
 * Gives the Robolectric host three of Android's own rules. Implicit service intents are refused
 * only for apps that target Lollipop or later; the app targets an older SDK and starts the C2DM
 * registration service by its action, as C2DM asks. A receiver is registered with the context
 * that registered it, e.g. the activity, and gets that context in onReceive. And an ordered
 * broadcast, from whatever thread, is delivered on the main thread to one receiver after the
 * other by priority, until one aborts it, and before the next ordered broadcast starts.
 */
@Implements(className = "android.app.ContextImpl")
public class HostContext extends ShadowContextImpl {
	@RealObject
	private Context realContext;
	/** The screen whose lifecycle the host runs now; what it registers is its own. */
	static Context registering;
	private static long lastOrdered;

	/** No ordered broadcast is under way, as after a start of the phone. */
	static void clearBroadcasts() {
		lastOrdered = 0;
	}

	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP)
			super.validateServiceIntent(service);
	}

	@Override
	protected void sendOrderedBroadcast(final Intent intent, final String receiverPermission) {
		synchronized (HostContext.class) {
			lastOrdered = Math.max(SystemClock.uptimeMillis(), lastOrdered) + 1;
			new Handler(Looper.getMainLooper()).postAtTime(new Runnable() {
				public void run() {
					deliverOrdered(intent);
				}
			}, lastOrdered);
		}
	}

	private static void deliverOrdered(Intent intent) {
		List<ShadowApplication.Wrapper> receivers = new ArrayList<ShadowApplication.Wrapper>();
		for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.intentFilter.match(RuntimeEnvironment.getApplication().getContentResolver(), intent, false, "host") >= 0)
				receivers.add(w);
		receivers.sort((a, b) -> b.intentFilter.getPriority() - a.intentFilter.getPriority());
		AtomicBoolean abort = new AtomicBoolean();
		for (ShadowApplication.Wrapper w : receivers) {
			if (abort.get())
				return;
			w.broadcastReceiver.setPendingResult(null);
			((ShadowBroadcastReceiver) Shadow.extract(w.broadcastReceiver)).onReceive(w.context, intent, abort);
		}
	}

	/** Ends the registration of the receiver by this context alone, as Android does. */
	@Override
	protected void unregisterReceiver(BroadcastReceiver receiver) {
		Context owner = owner();
		List<ShadowApplication.Wrapper> others = new ArrayList<ShadowApplication.Wrapper>();
		for (ShadowApplication.Wrapper w : Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver == receiver && w.context != owner)
				others.add(w);
		super.unregisterReceiver(receiver);
		for (ShadowApplication.Wrapper w : others)
			register(receiver, w.intentFilter, w.broadcastPermission, w.scheduler, w.flags, w.context);
	}

	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return registerReceiver(receiver, filter, null, null, 0);
	}

	@Override
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags) {
		return register(receiver, filter, permission, scheduler, flags, owner());
	}

	/** The screen whose lifecycle runs now, or else the context that asks. */
	private Context owner() {
		return registering != null ? registering : (Context) ReflectionHelpers.callInstanceMethod(realContext, "getOuterContext");
	}

	private static Intent register(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags, Context owner) {
		try {
			Method register = ShadowInstrumentation.class.getDeclaredMethod("registerReceiver", BroadcastReceiver.class,
					IntentFilter.class, String.class, Handler.class, int.class, Context.class);
			register.setAccessible(true);
			return (Intent) register.invoke(Shadow.extract(ShadowInstrumentation.getInstrumentation()), receiver, filter,
					permission, scheduler, flags, owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
