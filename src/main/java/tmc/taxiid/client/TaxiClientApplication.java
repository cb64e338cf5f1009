/*
 * Central application state for the taxi client: on start-up it sets up ACRA crash reporting, and
 * from then on it holds the chosen language and its downloaded string table, the client id, the
 * C2DM registration id, Twitter/Facebook tokens and contact data in one private preferences file.
 * Language strings pass from setLangBundle (or a saved langfile) into getString, which every
 * dialog and toast here uses for its text. Push messages arrive through one ordered-broadcast
 * receiver that activities register and unregister. The most recently registered activity becomes
 * currentActivity, the fallback context for dialogs. Messages that arrive before a RidesManager or
 * a screen exists are queued until handleUnhandledPMs runs.
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import de.felixschulze.acra.JsonSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.annotation.ReportsCrashes;

import tmc.taxiid.client.MijnTaxisActivity.MijnTaxiItem;
import tmc.taxiid.client.data.Lang;
import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.client.data.SharingOptions;
import tmc.taxiid.client.data.sql.RidesOpenHelper;
import tmc.taxiid.client.widget.TaxiToast;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

/**
 * ACRA reads this annotation when ACRA.init runs in onCreate, so the crash-report settings take
 * effect only after that call.
 */
@ReportsCrashes(formKey = "", formUri = "http://crashreports.example/acra/")
public class TaxiClientApplication extends Application {

	/**
	 * Name of the single private SharedPreferences file that getPreferences and setLangBundle both
	 * write to.
	 */
	public static final String PREF_FILE = "tidclient";
	public static final String C2DM_DEVELOPERS_ACCOUNT = "c2dm-sender@mail.example";
	public static final String LAZYLOADER_UPDATE = "tmc.taxiid.client.TaxiMarkerLazyLoader.update";

	@Override
	public void onCreate() {

		// ACRA is initialised before super.onCreate so that crashes during the rest of application
		// start-up are also reported; the JSON sender then replaces the default report sender.
		ACRA.init(this);
		
		ErrorReporter.getInstance().setReportSender(new JsonSender("http://crashreports.example/acra/", null));

		super.onCreate();
	}

	/**
	 * True when a language is already held in memory or a short language code was saved by
	 * setLang; getLang, by contrast, always yields a language because it falls back to Dutch.
	 */
	public boolean hasLang() {
		if (lang == null) {
			String sh = getPreferences().getString("lang_short", null);
			return sh != null;
		}
		return true;
	}

	/**
	 * Millisecond timestamp of the last connection toast, which networkProblem uses to show at
	 * most one toast per 4 seconds.
	 */
	long timeOfLastNetworkError = 0;
	private String registration_id;
	private SharedPreferences sp;
	private RidesOpenHelper ridesDatabase;
	/**
	 * Activity that most recently registered the push receiver, cleared when that same activity
	 * unregisters; dialog methods fall back to it when they are given no context.
	 */
	private Activity currentActivity;
	
	/**
	 * Persists code and description, then reuses a saved langfile only if it was written within
	 * the last 24 hours (1000*60*60*24 = 86,400,000 ms); an older or missing file leaves
	 * langBundle as it is.
	 */
	public void setLang(Lang lang) {
		this.lang = lang;
		Editor edit = getPreferences().edit();
		edit.putString("lang_short", lang.code);
		edit.putString("lang_long", lang.description);
		edit.commit();
		// hasSavedLangBundle returns 0 when no file exists, so a missing file always fails this
		// age test.
		if (hasSavedLangBundle(lang) > System.currentTimeMillis() - 1000 * 60 * 60 * 24) {
			langBundle = loadLangBundle(lang);
			// save message strings here
			// single key in preferences xml
			// semicolon delimited ints in preferences xml
			Editor spe = getPreferences().edit();
			ArrayList<Integer> scherm_bestel_personen = new ArrayList<Integer>();
			for (String key : langBundle.keySet()) {
				String value = langBundle.getString(key);
				if (key.startsWith("scherm_bestel_personen_")) {
					// 23 is the length of the prefix "scherm_bestel_personen_", so a key such as
					// "scherm_bestel_personen_4" yields "4"; a non-numeric suffix is reported
					// silently and skipped.
					String nr = key.substring(23);
					try {
						scherm_bestel_personen.add(Integer.valueOf(nr));
					} catch (NumberFormatException e) {
						// invalid number.
						ErrorReporter.getInstance().putCustomData(key, value);
						ErrorReporter.getInstance().handleSilentException(e);
						ErrorReporter.getInstance().removeCustomData(key);
					}
				}
				// Keys starting with message or error_message are copied into preferences as well,
				// so those texts can be read straight from the preferences file.
				if (key.startsWith("message") || key.startsWith("error_message")) {
					spe.putString(key, langBundle.getString(key));
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Integer x : scherm_bestel_personen) {
				sb.append(x);
				sb.append(";");
			}
			// Joins the collected numbers with semicolons in bundle key order, e.g. 2, 4 and 8
			// become "2;4;8"; with no matching keys an empty string is stored.
			if (sb.length() > 0) {
				sb.delete(sb.length() - 1, sb.length()); // remove last ;
			}
			spe.putString("scherm_bestel_personen", sb.toString());
			spe.commit();
		}
		
		// Clearing the cached locale makes getLocale match the new language code again on its next
		// call.
		currentLocale = null; // force a reload and recalculation on next getlocale
	}

	/**
	 * Built lazily from preferences; a saved code without a description uses the code as its
	 * description, and with nothing saved it defaults to nl / Nederlands without persisting that
	 * choice.
	 */
	public Lang getLang() {
		if (lang == null) {
			String sh = getPreferences().getString("lang_short", null);
			String ln = getPreferences().getString("lang_long", null);
			if (sh != null) {
				if (ln == null) {
					ln = sh;
				}

				lang = new Lang(sh, ln);
			} else {
				// defaulttaal zetten!! (indien niet bekend)
				lang = new Lang("nl", "Nederlands");
			}
		}
		return lang;
	}

	public String getLanguage() {
		return getLang().description;
	}

	private Lang lang;
	private Bundle langBundle;
	private Bundle defaultLangBundle;
	private ArrayList<MijnTaxiItem> mijnTaxis;
	private BroadcastReceiver pushMessageBroadcastReceiver = null;
	private IntentFilter pushMessageIntentFilter = null;
	private HashSet<PushMessage> pms = new HashSet<PushMessage>();
	Locale currentLocale;
	
	/**
	 * Inner (non-static) exception, so it needs an application instance; its message names the
	 * missing key and the current language description.
	 */
	public class LangfileEntryNotFoundException extends Exception {

		private static final long serialVersionUID = 2321598025617217184L;

		public LangfileEntryNotFoundException(String key) {
			super("<" + key + "> not found in lang file '" + getLanguage() + "'");
		}
	}

	/**
	 * Makes the bundle the active string table and saves it to langfile_<code>.xml in the format
	 * loadLangBundle reads. It also stores the scherm_bestel_personen list and the message texts
	 * in preferences, as setLang does. A null bundle is ignored.
	 */
	public void setLangBundle(Bundle b) {
		if (b == null) {
			return;
		}

		ArrayList<Integer> scherm_bestel_personen = new ArrayList<Integer>();
		Editor spe = getSharedPreferences(PREF_FILE, MODE_PRIVATE).edit();

		langBundle = b;
		// save langfile
		String filename = "langfile_" + getLang().code + ".xml";
		try {
			ObjectOutputStream oos = new ObjectOutputStream(openFileOutput(filename, MODE_PRIVATE));
			// Non-null values are counted in a first pass because the count must be written before
			// the pairs; keys with null values are left out of the file.
			int c = 0;
			for (String key : b.keySet()) {
				String value = b.getString(key);
				if (value != null) {
					c++;
				}
			}
			// File layout: int version (1), int pair count, then that many UTF key/value pairs;
			// loadLangBundle depends on this exact order.
			oos.writeInt(1); // version
			oos.writeInt(c);
			for (String key : b.keySet()) {
				String value = b.getString(key);
				if (value != null) {
					oos.writeUTF(key);
					oos.writeUTF(value);
				}
				// The prefix check runs even for null values, so a badly numbered key is reported
				// with a null value attached.
				if (key.startsWith("scherm_bestel_personen_")) {
					String nr = key.substring(23);
					try {
						scherm_bestel_personen.add(Integer.valueOf(nr));
					} catch (NumberFormatException e) {
						// invalid number.
						ErrorReporter.getInstance().putCustomData(key, value);
						ErrorReporter.getInstance().handleSilentException(e);
						ErrorReporter.getInstance().removeCustomData(key);
					}
				}
				if (key.startsWith("message") || key.startsWith("error_message")) {
					spe.putString(key, b.getString(key));
				}

			}
			oos.flush();
			oos.close();
		} catch (FileNotFoundException e) {
			ErrorReporter.getInstance().handleSilentException(e);
		} catch (IOException e) {
			ErrorReporter.getInstance().handleSilentException(e);
		}

		StringBuilder sb = new StringBuilder();
		for (Integer x : scherm_bestel_personen) {
			sb.append(x);
			sb.append(";");
		}
		if (sb.length() > 0) {
			sb.delete(sb.length() - 1, sb.length()); // remove last ;
		}
		spe.putString("scherm_bestel_personen", sb.toString());
		spe.commit();
	}

	/**
	 * Lookup order: the active langBundle first, otherwise the default bundle, which is loaded
	 * from the saved langfile for the current language on first need. A missing key returns the
	 * key itself. "no lang" is returned only when the saved file has an unknown version.
	 */
	public String getString(String key) {
		if (langBundle == null && defaultLangBundle == null) {
			defaultLangBundle = loadLangBundle(getLang());
			if (defaultLangBundle == null) {
				return "no lang";
			}
		}
		String value;
		if (langBundle == null) {
			if ((value = defaultLangBundle.getString(key)) != null) {
				return value;
			}
			return key;
		} else {
			if ((value = langBundle.getString(key)) != null) {
				return value;
			}
			return key;
		}
	}

	/**
	 * Returns the langfile's last-modified time in milliseconds, or 0 when none exists; setLang
	 * uses this as an age check.
	 */
	public long hasSavedLangBundle(Lang language) {
		String filename = "langfile_" + language.code + ".xml";
		File file = this.getFileStreamPath(filename);
		if (file.exists()) {
			return file.lastModified();
		} else {
			return 0;
		}
	}

	/**
	 * Reads the layout written by setLangBundle. Any read error, including a missing file, is
	 * swallowed, and the pairs read so far are returned, so a missing file gives an empty bundle
	 * rather than null. Only a version other than 1 returns null.
	 */
	private Bundle loadLangBundle(Lang language) {
		String filename = "langfile_" + language.code + ".xml";
		Bundle bundle = new Bundle();
		try {
			ObjectInputStream ois = new ObjectInputStream(openFileInput(filename));
			int version = ois.readInt();
			if (version == 1) {
				int c = ois.readInt();
				for (int i = 0; i < c; i++) {
					String key = ois.readUTF();
					String value = ois.readUTF();
					bundle.putString(key, value);
				}
			} else {
				// unknown version
				return null;
			}
			ois.close();
		} catch (Exception e) {
			// keep whatever was read so far
		}
		return bundle;
	}

	/**
	 * Fetches the preferences file again on each call and caches it in sp; every getter and setter
	 * here goes through this.
	 */
	public SharedPreferences getPreferences() {
		sp = getSharedPreferences(PREF_FILE, MODE_PRIVATE);
		return sp;
	}

	/**
	 * A stored "0" counts as no client id, the same placeholder getToestelCode returns when there
	 * is no registration id.
	 */
	public boolean hasClientID() {
		return (getPreferences().contains("client_id") && !getPreferences().getString("client_id", "0").equals("0"));
	}

	public String getClientID() {
		return getPreferences().getString("client_id", null);
	}

	public void setClientID(String cid) {
		Editor spe = getPreferences().edit();
		if (cid == null) {
			spe.remove("client_id");
			ErrorReporter.getInstance().removeCustomData("client_id");
		} else {
			spe.putString("client_id", cid);
			ErrorReporter.getInstance().putCustomData("client_id", cid);
		}
		spe.commit();
	}

	/**
	 * Device code sent elsewhere: the C2DM registration id when one is saved, else "0".
	 */
	public String getToestelCode() {
		if (hasC2DMregistrationId()) {
			return getC2DMregistrationId();
		}
		return "0";
	}

	public boolean hasC2DMregistrationId() {
		return getPreferences().contains("registration_id");
	}

	public String getC2DMregistrationId() {
		return getPreferences().getString("registration_id", null);
	}

	/**
	 * A null id removes the key, so hasC2DMregistrationId turns false again.
	 */
	public void saveC2DMregistrationId(String reg_id) {
		Editor spe = getPreferences().edit();
		registration_id = reg_id;
		if (registration_id == null) {
			spe.remove("registration_id");
		} else {
			spe.putString("registration_id", registration_id);
		}
		spe.commit();
	}

	public void registerC2DM() {
		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
		// The PendingIntent identifies this application to the C2DM registration service; the
		// sender extra names the account allowed to push to it.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
		registrationIntent.putExtra("sender", C2DM_DEVELOPERS_ACCOUNT);
		startService(registrationIntent);
	}

	public void unregisterC2DM() {
		Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
		startService(unregIntent);
	}

	/**
	 * 
	 * @return the saved e-mail, empty string if not available
	 */
	public String getEmail() {
		// Unlike the Twitter and Facebook getters, these contact getters default to an empty
		// string rather than null.
		return getPreferences().getString("email", "");
	}

	/**
	 * 
	 * @return the saved contactperson, empty string if not available
	 */
	public String getName() {
		return getPreferences().getString("contactpersoon", "");
	}

	/**
	 * 
	 * @return the saved phone, empty string if not available
	 */
	public String getPhone() {
		return getPreferences().getString("telefoon", "");
	}

	/**
	 * set client information on the device, or remove it all when name is null
	 * @param name the new name (contactperson)
	 * @param phone the new mobile number
	 * @param email the new e-mail
	 */
	public void setClientData(String name, String phone, String email) {
		// Phone and email are stored as given, even when null, as long as name is non-null.
		Editor spe = getPreferences().edit();
		if (name == null) {
			spe.remove("contactpersoon");
			spe.remove("email");
			spe.remove("telefoon");
		} else {
			spe.putString("contactpersoon", name);
			spe.putString("telefoon", phone);
			spe.putString("email", email);
		}
		spe.commit();
	}

	public Dialog showMessageDialog(String message) {
		return showMessageDialog(null, message, null);
	}

	public Dialog showMessageDialog(Context contextActivity, String message) {
		return showMessageDialog(contextActivity, message, null);
	}

	/**
	 * Shows an "Error" dialog whose text is a language key taken from the message's error_msg,
	 * falling back to failsafe or error_message_onbekend.
	 */
	public Dialog showErrorDialog(Context contextActivity, Message msg, String failsafe) {
		/*
		 * popup als foutmelding werd ontvangen 
		 */
		if (failsafe == null) {
			failsafe = "error_message_onbekend";
		}
		String error_msg = msg.getData().getString("error_msg");
		if (error_msg == null) {
			error_msg = failsafe;
		} else {
			// Removes every "lang:" marker, e.g. "lang:error_message_x" becomes "error_message_x",
			// which getString then translates; an unknown key is shown as the raw key.
			error_msg = error_msg.replace("lang:", "");
		}
		return showPersonalMessageDialog(contextActivity, "Error", getString(error_msg));
	}

	public Dialog showMessageDialog(Context contextActivity, String message, OnDismissListener dissmissListener) {
		return showPersonalMessageDialog(contextActivity, null, message, dissmissListener);

	}

	public Dialog showPersonalMessageDialog(Context contextActivity, String title, String message) {
		return showPersonalMessageDialog(contextActivity, title, message, null);
	}

	public Dialog showPersonalMessageDialog(Context contextActivity, String title, String message, OnDismissListener dissmissListener) {
		// With no context and no registered activity, no dialog is shown and null is returned, so
		// callers must allow for null.
		if (contextActivity == null) {
			contextActivity = currentActivity;
			if (contextActivity == null) {
				return null;
			}
		}
		AlertDialog alert = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(contextActivity);
		builder.setMessage(message);
		if (title != null) {
			builder.setTitle(title);
		}
		// The OK button dismisses the dialog and gives haptic feedback even when the system haptic
		// setting is off.
		builder.setCancelable(true).setNeutralButton("OK", new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				if (dialog instanceof AlertDialog) {
					((AlertDialog) dialog).getButton(id).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
			}
		});
		// show() is attempted twice, and each failure is reported silently; if both fail, null is
		// returned.
		try {
			alert = builder.show();
		} catch (Exception e) {
			ErrorReporter.getInstance().handleSilentException(e);
			//! try again?...
			try {
				alert = builder.show();
			} catch (Exception e1) {
				ErrorReporter.getInstance().handleSilentException(e1);
			}
		}
		// The dismiss listener is attached after show, and only when a dialog was created.
		if ((alert != null) && (dissmissListener != null)) {
			alert.setOnDismissListener(dissmissListener);
		}
		return alert;
	}

	/**
	 * Logs the exception and shows a short connection-error toast, but only for a visible,
	 * non-finishing activity and at most once per 4 seconds; a null activity does nothing.
	 */
	public void networkProblem(final Activity activity, IOException e) {
		/*
		 * show a problem message (connection trouble)
		 */
		if (activity != null) {
			if (e != null)
				Log.e("CLIENT APP", "netwerk error", e);
			if ((activity.getWindow() != null) && activity.getWindow().isActive() && !activity.isFinishing()) {
				//only allow one message per 4 seconds. prevent showing tons of popups.
				if (System.currentTimeMillis() - timeOfLastNetworkError > 4000) {
					timeOfLastNetworkError = System.currentTimeMillis();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TaxiToast.makeText(activity, "error", getString("error_message_connection"), Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}
	}
	
	/**
	 * Lazily creates one RidesOpenHelper and reuses it for the life of the application.
	 */
	public RidesOpenHelper getRidesDatabase() {
		if (ridesDatabase == null) {
			ridesDatabase = new RidesOpenHelper(this);
		}
		return ridesDatabase;
	}

	public boolean hasTwitterCredentials() {
		return getPreferences().contains("twitterAccessToken") && getPreferences().contains("twitterAccessSecret") && getPreferences().contains("twitterScreenName");
	}

	public String getTwitterScreenName() {
		return getPreferences().getString("twitterScreenName", null);
	}

	public String getTwitterAccessSecret() {
		return getPreferences().getString("twitterAccessSecret", null);
	}

	public String getTwitterAccessToken() {
		return getPreferences().getString("twitterAccessToken", null);
	}

	/**
	 * Credentials are stored only when both token and secret are non-null; otherwise all three
	 * keys are removed, including the screen name.
	 */
	public void setTwitterAccess(String screenName, String token, String secret) {
		if (token != null && secret != null) {
			Editor edit = getPreferences().edit();
			edit.putString("twitterAccessToken", token);
			edit.putString("twitterAccessSecret", secret);
			edit.putString("twitterScreenName", screenName);
			edit.commit();
		} else {
			Editor edit = getPreferences().edit();
			edit.remove("twitterAccessToken");
			edit.remove("twitterAccessSecret");
			edit.remove("twitterScreenName");
			edit.commit();
		}
	}

	/**
	 * Valid if the Facebook session reports valid, or if a stored token exists whose expiry is
	 * more than 10 minutes away.
	 */
	public boolean hasFacebookCredentials() {
		if (SharingOptions.getFacebook(this).isSessionValid()) {
			return true;
		}
		if (getPreferences().contains("facebookAccessToken") && getPreferences().contains("facebookAccessExpires") && getPreferences().contains("facebookScreenName")) {
			// The expiry is compared in seconds: with expires 5000 and the current time 4000 s,
			// 5000 - 600 = 4400 > 4000, so this is true; at the current time 4500 s it is false.
			if (getFacebookAccessExpiration() - 10 * 60 > System.currentTimeMillis() / 1000) {
				return true;
			}
		}
		return false;
	}

	public String getFacebookScreenName() {
		return getPreferences().getString("facebookScreenName", null);
	}

	public long getFacebookAccessExpiration() {
		return getPreferences().getLong("facebookAccessExpires", 0);
	}

	public String getFacebookAccessToken() {
		return getPreferences().getString("facebookAccessToken", null);
	}

	/**
	 * A null token clears the token, expiry and screen name together.
	 */
	public void setFacebookAccess(String screenName, String token, long expires) {
		if (token == null) {
			Editor edit = getPreferences().edit();
			edit.remove("facebookAccessToken");
			edit.remove("facebookAccessExpires");
			edit.remove("facebookScreenName");
			edit.commit();
		} else {
			Editor edit = getPreferences().edit();
			edit.putString("facebookAccessToken", token);
			edit.putLong("facebookAccessExpires", expires);
			edit.putString("facebookScreenName", screenName);
			edit.commit();
		}
	}

	/** 
	 * check if gps provider is enabled. has option to open provider settings screen.
	 * 
	 * @param context
	 */
	public void checkGPS(final Activity context) {
		// Only the GPS provider is checked; when it is off, a dialog offers to open the location
		// settings screen, and nothing happens when it is on.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			new AlertDialog.Builder(context)
					.setTitle(getString("popup_gps_disabled_title"))
					.setMessage(getString("popup_gps_disabled"))
					.setNegativeButton(getString("popup_gps_disabled_cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setPositiveButton(getString("popup_gps_disabled_settings"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
						}
					}).

			show();
		}
	}

	/** 
	 * check if gps provider is enabled. has option to open provider settings screen.
	 * if so, execute action in UI thread when complete
	 * 
	 * @param context
	 */
	public void checkGPS(final Activity context, final Runnable action, final int requestCode) {
		// Variant that guarantees the action runs on the UI thread when GPS is on or when the
		// dialog is cancelled; choosing settings starts that screen for result with requestCode,
		// so the caller must handle the return itself.
		LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!enabled) {
			new AlertDialog.Builder(context)
					.setTitle(getString("popup_gps_disabled_title"))
					.setMessage(getString("popup_gps_disabled"))
					.setNegativeButton(getString("popup_gps_disabled_cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Fires for the cancel button, whose handler calls cancel(), and for
							// Back; the settings button dismisses without cancelling, so the
							// action is not run here on that path.
							context.runOnUiThread(action); // request disabled, or Back. allow continue
						}
					})
					.setPositiveButton(getString("popup_gps_disabled_settings"), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
						}
					}).

			show();
		} else {
			context.runOnUiThread(action); // perform action now, since we  dont have to enable gps
		}
	}

	/** 
	 * register the broadcast receiver to listen to push messages.
	 * 
	 * @param activity
	 */
	public void registerPushMessageBroadcastReceiver(Activity activity) {
		// Default priority is 10.
		registerPushMessageBroadcastReceiver(activity, 10);
	}

	/**
	 * Copies and clears the queue before showing, because showPushMessageDialog may put a message
	 * back into pms if there is still no RidesManager or screen.
	 */
	public void handleUnhandledPMs() {
		ArrayList<PushMessage> thePMS = new ArrayList<PushMessage>(pms);
		pms.clear();
		for (PushMessage pm : thePMS) {
			showPushMessageDialog(pm);
		}

	}

	/**
	 * Lets anonymous inner classes reach this application, where this would refer to the inner
	 * class.
	 */
	private TaxiClientApplication getApp() {
		return this;
	}

	void showPushMessageDialog(PushMessage pm) {
		showPushMessageDialog(null, pm);
	}

	/**
	 * Decides how to present a push message: queue it, drop it as already processed or empty, or
	 * show a dialog and/or open ClientMainActivity with the ride and status as extras.
	 */
	void showPushMessageDialog(Context ctx, PushMessage pm) {
		/*
		 * 1) remove push message from notification area
		 * 2) show message message in dialog, by ritID/currentRide or rawMessage
		 * 	onclick, go to ClientMainActivity and user refused, start selfRequest
		 *  
		 */
		if (ctx == null) {
			ctx = currentActivity;
		}

		RidesManager ridesManager = RidesManager.getInstance();

		// keep it to handle again later, once the rides manager and a screen are available
		if (ridesManager == null || ctx == null) {
			pms.add(pm);
			return;
		}

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the message id cast to int, matching the id the receiver cancels.
		nm.cancel((int) pm.id);

		//if ridesmanager available, check if already seen
		if (ridesManager != null) {
			// A message is marked processed before the empty-body check, so an empty message is
			// never handled again.
			if (ridesManager.isMessageProcessed(pm)) {
				return;
			}
			ridesManager.setMessageProcessed(pm);
		}
		if ((pm.body == null) || "".equals(pm.body)) {
			return;
		}

		// show this message to user, opening the correct ride in clientmainactivity
		String title = pm.title;
		// Without a title, the status becomes a language key, e.g. loc_args "refused" looks up
		// "ritstatus_refused"; a given title is itself treated as a key.
		if (title == null) {
			title = getApp().getString("ritstatus_" + pm.loc_args);
		} else {
			title = getApp().getString(title);
		}
		// A ride id above 0 ties the message to a ride, looked up first in the RidesManager and
		// then in the local database.
		if (pm.rit_id > 0) {
			if (pm.ride == null && ridesManager != null) {
				pm.ride = ridesManager.getRide(pm.rit_id);
			}
			// could be that ride is NOT loaded in rides manager. try to get ride from db.
			if (pm.ride == null) {
				pm.ride = getApp().getRidesDatabase().getRide(pm.rit_id);
			}

			if (pm.ride != null) {
				final Ride ride = pm.ride;
				final String status = pm.loc_args;
				// A refused ride opens ClientMainActivity directly, with CLEAR_TOP to clear the
				// back stack. Any other status first shows the message and opens the activity when
				// the dialog is dismissed.
				if ("refused".equals(status)) {
					Intent processRideChange = new Intent(getApp(), ClientMainActivity.class);
					processRideChange.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					processRideChange.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					processRideChange.putExtra("tmc.taxiid.client.processRideChange", true);
					processRideChange.putExtra("processRideChangeRide", ride);
					processRideChange.putExtra("processRideChangeStatus", status);
					startActivity(processRideChange);
				} else {
					getApp().showPersonalMessageDialog(ctx, title, pm.body, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							// clear backstack
							Intent processRideChange = new Intent(getApp(), ClientMainActivity.class);
							processRideChange.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							processRideChange.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							processRideChange.putExtra("tmc.taxiid.client.processRideChange", true);
							processRideChange.putExtra("processRideChangeRide", ride);
							processRideChange.putExtra("processRideChangeStatus", status);
							startActivity(processRideChange);
						}
					});
				}
			} else {
				// just show a dialog that this is a message for ride previously deleted. just go there and track user refuses ride.
				if ("refused".equals(pm.loc_args)) {
					final Long pmrit_id = pm.rit_id;
					new AlertDialog.Builder(ctx)
							.setTitle(getApp().getString("rit_refused_specific_titel"))
							.setMessage(getApp().getString("rit_refused_specific_text"))
							.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// ClientMainActivity is opened only when the communication
									// service replies to the handler, after the resend request for
									// this rit_id and client id.
									Utils.doRequest(getApp(), TaxiIDCommunicationService.ACTION_RESEND_REQUEST_RIDE, new Messenger(new Handler() {

										@Override
										public void handleMessage(Message msg) {
											Intent processRideChange = new Intent(getApp(), ClientMainActivity.class);
											processRideChange.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											processRideChange.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											processRideChange.putExtra("tmc.taxiid.client.processRideChange", true);
											processRideChange.putExtra("processRideChangeStatus", "refused");
											startActivity(processRideChange);
										}
									}), "rit_id", Long.toString(pmrit_id), "client_id", getApp().getClientID());
								}
							}).setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent processRideChange = new Intent(getApp(), ClientMainActivity.class);
									processRideChange.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									processRideChange.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									processRideChange.putExtra("tmc.taxiid.client.processRideChange", true);
									processRideChange.putExtra("processRideChangeStatus", "refused");
									startActivity(processRideChange);
								}
							}).show();
				} else {
					getApp().showPersonalMessageDialog(ctx, title, pm.body);
				}
			}
		} else {
			getApp().showPersonalMessageDialog(ctx, title, pm.body);
		}
	}

	/** 
	 * register the broadcast receiver to listen to push messages.
	 * 
	 * @param activity
	 */
	public void registerPushMessageBroadcastReceiver(Activity activity, int prio) {
		// The receiver and filter are created once and shared by all activities; each registration
		// only changes the filter priority and records the activity as currentActivity.
		if (pushMessageBroadcastReceiver == null) {
			pushMessageIntentFilter = new IntentFilter("tmc.taxiid.client.PushMessage");
			pushMessageIntentFilter.setPriority(10);
			pushMessageBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					String action = intent.getAction();
					if ("tmc.taxiid.client.PushMessage".equals(action)) {

						// count selects the payload: 1 means one pushMessage extra, above 1 a
						// pushMessages list; -1 or 0 only triggers the refresh below.
						int count = intent.getIntExtra("count", -1);
						NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

						if (count == 1) {
							PushMessage pm = (PushMessage) intent.getSerializableExtra("pushMessage");

							// When ClientMainActivity is the registering context, the push intent
							// is forwarded to it with CLEAR_TOP; any other screen shows the
							// message as a dialog.
							if (context instanceof ClientMainActivity) {
								Intent newIntent = new Intent(context, ClientMainActivity.class);
								newIntent.fillIn(intent, Intent.FILL_IN_DATA);
								newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								context.startActivity(newIntent);
							} else {
								showPushMessageDialog(pm);
							}

							if (pm != null) {
								nm.cancel((int) pm.id);
							}
						} else if (count > 1) {
							Intent newIntent = new Intent(context, ClientMainActivity.class);
							newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							newIntent.fillIn(intent, Intent.FILL_IN_DATA);

							boolean isCMA = context instanceof ClientMainActivity;
							if (isCMA) {
								context.startActivity(newIntent);
							}

							@SuppressWarnings("unchecked")
							ArrayList<PushMessage> pms = (ArrayList<PushMessage>) intent.getSerializableExtra("pushMessages");

							for (PushMessage pm : pms) {
								if (pm != null) {
									nm.cancel((int) pm.id);
									if (!isCMA) {
										showPushMessageDialog(pm);
									}
								}
							}
						}

					}
					// ClientMainActivity refreshes all statuses on every broadcast, whatever its
					// count.
					if (context instanceof ClientMainActivity) {
						// refresh all, dont relay on push message triggers.
						((ClientMainActivity) context).updateStatusAll();
					}
					// Stops the ordered broadcast so receivers with lower priority do not also
					// handle the push message.
					abortBroadcast();
				}

			};
		}
		// The given priority replaces the 10 set at creation, and applies to this registration.
		pushMessageIntentFilter.setPriority(prio);
		activity.registerReceiver(pushMessageBroadcastReceiver, pushMessageIntentFilter);
		// The last activity to register becomes the fallback context for dialogs.
		currentActivity = activity;
	}

	public void unregisterPushMessageBroadcastReceiver(Activity activity) {
		if (pushMessageBroadcastReceiver != null) {
			activity.unregisterReceiver(pushMessageBroadcastReceiver);
		}
		// Only the registered activity clears currentActivity, so an older activity unregistering
		// late does not wipe a newer one.
		if (currentActivity == activity) {
			currentActivity = null;
		}
	}

	/**
	 * A new array is built on each call, with five choices keyed by preference language keys.
	 */
	public ListKeuze[] getTaxiVoorkeurenKeuzes() {
		return new ListKeuze[] { new ListKeuze(this, "scherm_instellingen_voorkeur_snelheid"), new ListKeuze(this, "scherm_instellingen_voorkeur_prijs"), new ListKeuze(this, "scherm_instellingen_voorkeur_service"), new ListKeuze(this, "scherm_instellingen_voorkeur_voertuig"), new ListKeuze(this, "scherm_instellingen_voorkeur_milieu") };
	}

	/**
	 * Matches the chosen language code against the device's locales and caches the result until
	 * setLang clears it.
	 */
	public Locale getLocale() {
		// currentlocale is reset when language is changed
		if (currentLocale == null) {
			Locale langMatch = null;
			Locale countryMatch = null;
			Locale completeMatch = null;
			Lang lang = getLang(); // get chosen language
			// A locale matches by language (e.g. "nl") or by a country equal to the code ignoring
			// case (e.g. "NL"); a later locale in the list replaces an earlier match.
			for (Locale l : Locale.getAvailableLocales()) { // try to match this language to this device
				if (lang.code.equals(l.getLanguage())) {
					langMatch = l;
				}
				if (lang.code.equalsIgnoreCase(l.getCountry())) {
					countryMatch = l;
				}
				// Both matches were set in this iteration, so this locale has both the language
				// and the country, e.g. nl_NL for code "nl".
				if (langMatch == l && countryMatch == l) {
					completeMatch = l;
				}
			}
			// Preference order: complete match, language only, country only, then the device
			// default.
			if (completeMatch != null) {
				currentLocale = completeMatch;
			} else if (langMatch != null) {
				currentLocale = langMatch;
			} else if (countryMatch != null) {
				currentLocale = countryMatch;
			} else {
				currentLocale = Locale.getDefault();
			}
		}
		return currentLocale;
	}

	/**
	 * Loaded once from the private file "mijntaxis" (int version 1, int count, then a long id and
	 * a UTF title per item). Any read error keeps the items read so far, and a missing file gives
	 * an empty list.
	 */
	public ArrayList<MijnTaxiItem> getMijnTaxis() {
		if (mijnTaxis == null) {
			mijnTaxis = new ArrayList<MijnTaxiItem>();

			try {
				FileInputStream fis = openFileInput("mijntaxis");
				ObjectInputStream ois = new ObjectInputStream(fis);
				int version = ois.readInt();
				// data is set to the id as a string, because the file stores only id and title.
				if (version == 1) {
					int count = ois.readInt();
					for (int i = 0; i < count; i++) {
						long id = ois.readLong();
						String name = ois.readUTF();
						MijnTaxiItem newMijnTaxi = new MijnTaxiItem();
						newMijnTaxi.id = id;
						newMijnTaxi.data = Long.toString(id);
						newMijnTaxi.title = name;
						mijnTaxis.add(newMijnTaxi);
					}
				}
				ois.close();
			} catch (StreamCorruptedException e) {
			} catch (FileNotFoundException e) {
			} catch (IOException e) {
			}
		}
		return mijnTaxis;
	}

	/**
	 * Appends to the cached list, then rewrites the whole file through setMijnTaxis.
	 */
	public void addMijnTaxi(MijnTaxiItem item) {
		ArrayList<MijnTaxiItem> list = getMijnTaxis();
		list.add(item);
		setMijnTaxis(list);
	}

	/**
	 * Replaces the in-memory list and rewrites the file in the format getMijnTaxis reads; a null
	 * list changes nothing, and write errors are only printed.
	 */
	public void setMijnTaxis(ArrayList<MijnTaxiItem> mti) {
		if (mti != null) {
			mijnTaxis = mti; // update memory
			try {
				// The old file is deleted first so the new contents fully replace it.
				deleteFile("mijntaxis");
				ObjectOutputStream oos = new ObjectOutputStream(openFileOutput("mijntaxis", Context.MODE_PRIVATE));
				oos.writeInt(1); // version
				oos.writeInt(mti.size());
				for (int i = 0; i < mti.size(); i++) {
					oos.writeLong(mti.get(i).id);
					oos.writeUTF(mti.get(i).title);
				}
				oos.flush();
				oos.close();
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets the fallback table used by getString when no langBundle is active; it is not written to
	 * disk.
	 */
	public void setDefaultLangBundle(Bundle defaultLang) {
		defaultLangBundle = defaultLang;
		
	}

	/**
	 * One pending result handed over from a settings screen; setSettingsResult fills it and
	 * getSettingsResultDataIfOk consumes it.
	 */
	int settingsResult = 0;
	boolean hasSettingsResult = false;
	Intent settingsResultData = null;

	public void setSettingsResult(int result, Intent data) {
		hasSettingsResult  = true;
		settingsResult = result;
		settingsResultData = data;
	}
	
	public boolean hasSettingsResult() {
		return hasSettingsResult;
	}

	public int getSettingsResult() {
		return settingsResult;
	}

	/**
	 * Each call clears the pending result; the data is returned only when the result was
	 * RESULT_OK, and null otherwise.
	 */
	public Intent getSettingsResultDataIfOk() {
		if (settingsResult == Activity.RESULT_OK) {
			settingsResult = 0;
			Intent data = settingsResultData;
			settingsResultData = null;
			hasSettingsResult = false;
			
			return data;
		} else {
			settingsResult = 0;
			settingsResultData = null;
			hasSettingsResult = false;
			
			return null;
		}
	}

}
