/*
 * Handles the two push-service broadcasts: registration results and incoming messages. A
 * registration or unregistration stores or removes the "registration_id" preference. It then sends
 * the new token, or "0", with the stored client_id to TaxiIDCommunicationService through
 * Utils.doRequest. An incoming message's extras are copied into a PushMessage. The message is then
 * rebroadcast as the ordered "tmc.taxiid.client.PushMessage" broadcast with count 1, the form
 * TaxiIDNotificationReceiver reads.
 */
package tmc.taxiid.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.Set;

import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class TaxiIDC2DMReceiver extends BroadcastReceiver {

	private final static String TAG = "TaxiID Client C2DMReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Registration message
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {

			String registration = intent.getStringExtra("registration_id");

			// The error case is tested first, so a failed registration is only logged: no
			// preference changes and no request go out.
			if (intent.getStringExtra("error") != null) {
				Log.e(TAG, "error in registration " + intent.getStringExtra("error"));

			} else if (intent.getStringExtra("unregistered") != null) {
				// Succesful unregistration
				Log.d(TAG, "UNregistration " + registration);
				SharedPreferences sp = context.getSharedPreferences(TaxiClientApplication.PREF_FILE, Context.MODE_PRIVATE);

				// When no client id has been stored yet, the literal "0" is sent as client_id.
				String loginToken = sp.getString("client_id", "0");
				SharedPreferences.Editor spe = sp.edit();
				// The stored token is removed before the request, so later reads no longer see the
				// old id even if the request fails.
				spe.remove("registration_id");
				spe.commit();

				// Arguments after the Messenger are alternating key/value pairs. Here phone_id "0"
				// replaces the removed token on the server record.
				Utils.doRequest(context, TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS, null, "client_id", loginToken, "phone_id", "0", "currentphone", "android");
			} else if (registration != null) {
				Log.d(TAG, "registration " + registration);

				// Succesful registration
				// Send c2dm token to the server
				SharedPreferences sp = context.getSharedPreferences(TaxiClientApplication.PREF_FILE, Context.MODE_PRIVATE);

				String loginToken = sp.getString("client_id", "0");
				SharedPreferences.Editor spe = sp.edit();
				spe.putString("registration_id", registration);
				spe.commit();

				// Same request as for unregistration, but phone_id carries the fresh token just
				// saved.
				Utils.doRequest(context, TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS, null, "client_id", loginToken, "phone_id", registration, "currentphone", "android");
			}
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			// Message

			// Passes the message on in an ordered broadcast.

			PushMessage pmsg = new PushMessage();
			pmsg.body = intent.getExtras().getString("body");
			pmsg.loc_args = intent.getExtras().getString("data");
			// The ids arrive as strings in the extras. A missing id becomes 0, and "42" becomes
			// 42L. A non-numeric string makes Long.valueOf throw NumberFormatException, which ends
			// onReceive.
			pmsg.id = intent.getExtras().getString("message_id") != null ? Long.valueOf(intent.getExtras().getString("message_id")) : 0L;
			pmsg.rit_id = intent.getExtras().getString("rit_id") != null ? Long.valueOf(intent.getExtras().getString("rit_id")) : 0L;
			pmsg.title = intent.getExtras().getString("title");
			Bundle bundle = intent.getExtras();
			Log.d(TAG, "bundle size" + bundle.size());
			// Every extra is only logged; nothing from this loop feeds the PushMessage.
			Set<String> keys = bundle.keySet();
			for (String k : keys) {
				Log.d(TAG, "bundle key : " + k);
				Log.d(TAG, "    bundle value : " + bundle.getString(k));
			}
			handlePushMessage(context, pmsg);

		}

	}

	/**
	 * Wraps a single message in the count-1 form. Receivers of this action also accept count > 1
	 * with a list under "pushMessages". With a null permission, any receiver registered for the
	 * action gets it, in priority order.
	 */
	public static void handlePushMessage(Context context, PushMessage pmsg) {
		Intent intent = new Intent("tmc.taxiid.client.PushMessage");
		intent.putExtra("pushMessage", pmsg);
		intent.putExtra("count", 1);
		context.sendOrderedBroadcast(intent, null);
	}

}
