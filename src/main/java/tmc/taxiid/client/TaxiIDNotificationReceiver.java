/*
 * Turns the app's push-message broadcasts into status-bar notifications. The "count" extra picks
 * the shape: 1 means one PushMessage under "pushMessage", and more than 1 means a list under
 * "pushMessages". Each message with a non-empty body becomes a notification. Its title is looked
 * up in a language file from internal storage, with the language taken from preferences. Tapping
 * it opens ClientMainActivity with the message. The preferences, language and string bundle are
 * loaded lazily and cached in fields for the life of this receiver instance.
 */
package tmc.taxiid.client;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.ObjectInputStream;
import java.util.ArrayList;

import org.acra.ErrorReporter;

import tmc.taxiid.client.data.Lang;
import tmc.taxiid.client.data.PushMessage;

public class TaxiIDNotificationReceiver extends BroadcastReceiver {

	private SharedPreferences pref = null;
	private Bundle bundle = null;
	private Lang lang = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("tmc.taxiid.client.PushMessage".equals(action)) {

			// A broadcast without a "count" extra reads as -1 and is ignored entirely.
			int count = intent.getIntExtra("count", -1);
			if (count != -1) {
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				if (count == 1) {
					// One PUSH MESSAGE
					PushMessage pm = (PushMessage) intent.getSerializableExtra("pushMessage");
					if (pm != null) { // should always be

						// Returns null when the message body is empty, and then nothing is posted.
						Notification n = makeNotification(context, intent, pm);

						if (n != null) {
							// The notification id is the message id, by which the screens that
							// show the message clear it.
							notificationManager.notify((int) pm.id, n);
						}
					}
				} else if (count > 1) {
					// Multiple PUSH MESSAGES
					@SuppressWarnings("unchecked")
					ArrayList<PushMessage> pms = (ArrayList<PushMessage>) intent.getSerializableExtra("pushMessages");

					if (pms instanceof ArrayList<?>) {
						if (pms != null && pms.size() > 0) {
							for (PushMessage pm : pms) {

								Notification n = makeNotification(context, intent, pm);

								if (n != null) {
									// The long id is cast to int, keeping only the low 32 bits. A
									// later message with the same id replaces the earlier
									// notification instead of adding one.
									notificationManager.notify((int) pm.id, n);
								}
							}
						}
					}
				}
			}
		}

	}

	private SharedPreferences getPreferences(Context context) {
		if (pref == null)
			pref = context.getSharedPreferences(TaxiClientApplication.PREF_FILE, Context.MODE_PRIVATE);
		return pref;
	}

	/**
	 * Reads a file written as an int format marker 1, an int pair count, then that many UTF
	 * key/value pairs. Any other marker returns null. On any exception the error is reported
	 * silently, and the bundle is returned with whatever pairs were read before the failure. For
	 * example, a missing file gives an empty but non-null bundle, which getString then caches.
	 */
	private Bundle loadLangBundle(Context context, Lang lang2) {
		String filename = "langfile_" + lang2.code + ".xml";

		Bundle bundle = new Bundle();
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput(filename));
			if (ois.readInt() == 1) {
				int c = ois.readInt();
				for (int i = 0; i < c; i++) {
					String key = ois.readUTF();
					String value = ois.readUTF();
					bundle.putString(key, value);
				}
				ois.close();
				return bundle;
			} else {
				return null;
			}
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
		}
		return bundle;
	}

	private String getString(Context context, String tag) {
		// Get current language short and long codes from prefs
		if (lang == null) {
			// The language is resolved once per receiver. The long name falls back to the short
			// code, and a missing short code selects the built-in default.
			String sh = getPreferences(context).getString("lang_short", null);
			String ln = getPreferences(context).getString("lang_long", null);
			if (sh != null) {
				if (ln == null)
					ln = sh;
				lang = new Lang(sh, ln);
			} else { // Default to Dutch
				lang = new Lang("nl", "Nederlands");
			}
		}
		// A null result (wrong format marker) is not cached, so the file is read again on the next
		// lookup.
		if (bundle == null)
			bundle = loadLangBundle(context, lang);

		String value = null;
		if (bundle != null)
			value = bundle.getString(tag);
		// An untranslated tag is shown as is; "notification_x" would appear literally in the
		// title.
		if (value == null) {
			value = tag;
		}
		return value;
	}

	@SuppressWarnings("deprecation")
	private Notification makeNotification(Context context, Intent intent, PushMessage pm) {

		Notification n = null;

		if (pm.body != null && !"".equals(pm.body)) {
			// The key comes from loc_args. For example, loc_args "accepted" looks up
			// "notification_accepted", and a null loc_args looks up "notification_null".
			String contentTitle = "taxiID: " + getString(context, "notification_" + pm.loc_args);

			// Construct an intent that opens the main activity with the message
			Intent openContentIntent = new Intent(context, ClientMainActivity.class);
			// CLEAR_TOP closes activities stacked above a running ClientMainActivity, so it
			// receives the message instead of a second copy being started.
			openContentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			openContentIntent.putExtra("pushMessage", pm);

			// Create a PendingIntent to be triggered when the notification is selected
			PendingIntent contentIntent = PendingIntent.getActivity(context, (int) pm.id, openContentIntent, 335544322);

			n = new Notification(R.drawable.taxiid_ritaanbod_small, pm.body, System.currentTimeMillis());
			n.setLatestEventInfo(context, contentTitle, pm.body, contentIntent);
			// Auto-cancel removes the notification once tapped; sound and vibration use the device
			// defaults.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		}
		return n;

	}
}
