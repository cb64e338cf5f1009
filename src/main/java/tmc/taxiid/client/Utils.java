/*
 * Static helpers shared by the client. They build URL-encoded key=value parameters and start
 * TaxiIDCommunicationService with an action, an optional Messenger and that parameter list. They
 * also play a looping alarm sound and check form input against simple rules.
 */
package tmc.taxiid.client;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Messenger;
import android.util.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class Utils {

	private final static String TAG = "Utils";

	/**
	 * Matched against the whole string: an optional "+" followed by at least 8 digits, spaces or
	 * hyphens. "+31 6 1234 5678" passes; "1234567" fails, having only 7.
	 */
	public final static Pattern PHONE_PATTERN = Pattern.compile("\\+?[0-9 -]{8,}");
	public final static Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@" + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\." + "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	public static String urlEncode(String str) {
		// Form encoding: "a b&c" becomes "a+b%26c".
		return URLEncoder.encode(str);
	}

	public static String pair(String key, String value) {
		// Only the value is encoded, so keys must already be URL-safe; pair("phone_id", "0") gives
		// "phone_id=0".
		return key + "=" + urlEncode(value);
	}

	public static void param(ArrayList<String> param, String key, String value) {
		param.add(pair(key, value));
	}

	// To be used with Services
	public static void doRequest(Context ctx, int action) {
		// The cast selects the varargs overload with no parameters, which sends an empty list.
		doRequest(ctx, action, null, (String[]) null);
	}

	public static void doRequest(Context ctx, int action, Messenger messenger) {
		doRequest(ctx, action, messenger, (String[]) null);
	}

	public static void doRequest(Context ctx, int action, Messenger messenger, String... params) {

		Intent intent = new Intent(ctx, TaxiIDCommunicationService.class);
		intent.putExtra(TaxiIDCommunicationService.EXTRA_ACTION, action);
		intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, messenger);

		// params holds key/value pairs
		ArrayList<String> lparams = new ArrayList<String>();
		if (params != null) {
			// Stops at length - 1, so a trailing key without a value is dropped. Six arguments
			// give three pairs (i = 0, 2, 4); five give two.
			for (int i = 0; i < params.length - 1; i += 2) {
				Utils.param(lparams, params[i], params[i + 1]);
			}
		}
		// The list is always attached, empty when there are no parameters.
		intent.putExtra(TaxiIDCommunicationService.EXTRA_PARAMS, lparams);

		ctx.startService(intent);
	}

	public static void playSound(Context ctx) {
		// Falls back from the alarm tone to the notification tone, then to the ringtone.
		Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
		if (alert == null) {
			// alert is null, using backup
			alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			if (alert == null) {
				// alert backup is null, using 2nd backup
				alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			}
		}
		MediaPlayer mMediaPlayer = new MediaPlayer();
		try {
			mMediaPlayer.setDataSource(ctx, alert);
			final AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			// Plays only when the alarm stream volume is above zero. Playback loops until the
			// player is stopped.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
				mMediaPlayer.setLooping(true);
				mMediaPlayer.prepare();
				mMediaPlayer.start();
			}
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "playSound", e);
		} catch (SecurityException e) {
			Log.e(TAG, "playSound", e);
		} catch (IllegalStateException e) {
			Log.e(TAG, "playSound", e);
		} catch (IOException e) {
			Log.e(TAG, "playSound", e);
		}
	}
	
	public static boolean isEmailValid(String email){
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}
	
	public static boolean isPhoneValid(String phone){
		return PHONE_PATTERN.matcher(phone).matches();
	}
	
	public static boolean isNameValid(String name){
		// Requires at least two characters: "A" fails and "Al" passes. A null name throws
		// NullPointerException.
		return name.length()>1;
	}
}
