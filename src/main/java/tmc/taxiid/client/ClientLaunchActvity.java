/*
 * Runs the splash-screen start-up as a chain of handler messages, then opens the main screen with
 * the data it gathered. First a fallback language bundle is loaded from a packaged resource. Then
 * the language list or strings are fetched from the server, device and app details are sent when
 * they changed, GPS is checked, and free taxis near the last known location are requested. Each
 * server call goes through the communication service with mMessenger as its reply address, so
 * every reply returns to the same handler, which picks the next step. A high-priority push-message
 * receiver, registered from onCreate to onDestroy, can replace the intent that the final step
 * starts.
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Stack;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Lang;
import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.parsehandlers.BundleParseHandler;
import tmc.taxiid.client.parsehandlers.FreeAreaTaxiParseHandler;
import tmc.taxiid.client.parsehandlers.LanguageParseHandler;
import tmc.taxiid.client.parsehandlers.RideParseHandler;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class ClientLaunchActvity extends Activity {

	/**
	 * When the push receiver sets this, LAUNCH_START_APP starts this intent instead of a fresh
	 * main-screen intent, so the opened message survives the rest of the splash sequence.
	 */
	protected Intent appStartupIntent;
	/**
	 * Set to true only after changed OS, app or model details were sent during this launch, and
	 * passed on to the next screen as the "forceHelpText" extra.
	 */
	protected boolean forceHelpText;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		IntentFilter iFilter = new IntentFilter("tmc.taxiid.client.PushMessage");
		// Priority 9 places this receiver ahead of lower-priority receivers for the ordered
		// broadcast, and onReceive aborts it, so those receivers miss it while this screen is
		// registered.
		iFilter.setPriority(9);

		registerReceiver(br, iFilter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; without it the receiver would stay registered
		// after the activity is gone.
		unregisterReceiver(br);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		loadDefaultLangBundle(); // altijd een taal beschikbaar voor het geval alles faalt
		if (getApp().hasClientID()) {
			ErrorReporter.getInstance().putCustomData("client_id",
					getApp().getClientID());

		}
		// Starts the chain; every later step is triggered by a service reply or by the step before
		// it.
		mHandler.sendEmptyMessage(LAUNCH_DOWNLOAD_LANGFILE);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// CHECK_GPS is the request code handed to checkGPS, so coming back from the screen it
		// opened goes straight to LAUNCH_START_APP and skips the free-taxi lookup that the
		// runnable path takes.
		if (requestCode == CHECK_GPS) {
			mHandler.sendEmptyMessageDelayed(LAUNCH_START_APP, 100);

		}
	}

	/**
	 * Codes for this activity's own steps; they share one handler with the service action codes
	 * used for replies, so a new value must differ from those.
	 */
	public static final int LAUNCH_DOWNLOAD_LANGFILE = 10003;
	protected static final int LAUNCH_UPDATE_RIDE_DB = 10004;
	protected static final int CHECK_GPS = 10005;
	public static final int LAUNCH_START_APP = 10001;
	public static final int LAUNCH_CHECK_VERSION = 10009;
	public static final int LAUNCH_FREE_AREA_TAXIS = 11009;
	protected static final boolean doUpdateRidesDBAtLaunch = false;
	Handler mHandler = new Handler() {
		// Ride ids still to fetch; LAUNCH_UPDATE_RIDE_DB fills it and each ACTION_GET_RIDE reply
		// takes one more, so that reply branch needs the fill step to have run first.
		private Stack<Long> ids;

		@Override
		public void handleMessage(Message msg) {

			if (msg.what == LAUNCH_CHECK_VERSION) {
				String old_app_version = getApp().getPreferences().getString("app_version", null);
				String old_os_version = getApp().getPreferences().getString("os_version", null);
				String old_android_device_model = getApp().getPreferences().getString("android_device_model", null);
				// This default is kept when the package lookup fails, so a comparison value
				// exists; versionName itself can still be null.
				String app_version = "0.0.0";
				try {
					app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e) {
				}

				// Details are sent when any stored value differs from the current one. On a first
				// run every stored value is null, so the comparisons fail and the details are
				// sent. A null app version is left out of the test. Example: stored OS "4.0"
				// against current "4.1" triggers the update even when the app version and model
				// match.
				if (!Build.VERSION.RELEASE.equals(old_os_version) || ((app_version != null) && !app_version.equals(old_app_version)) || !Build.MODEL.equals(old_android_device_model)) {
					Intent intent = new Intent(ClientLaunchActvity.this, TaxiIDCommunicationService.class);
					intent.putExtra(TaxiIDCommunicationService.EXTRA_ACTION, TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS);
					intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, mMessenger);
					ArrayList<String> params = new ArrayList<String>();
					params.add("client_id=" + ClientLaunchActvity.this.getApp().getClientID());
					ArrayList<String> postparams = new ArrayList<String>();
					postparams.add("os=android");
					postparams.add("currentphone=android");
					Utils.param(postparams, "os_version", Build.VERSION.RELEASE);
					Utils.param(postparams, "app_version", app_version);
					Utils.param(postparams, "android_device_brand", Build.MANUFACTURER);
					Utils.param(postparams, "android_device_model", Build.MODEL);
					Utils.param(postparams, "phone_id", ClientLaunchActvity.this.getApp().getToestelCode());
					postparams.add("client_id=" + ClientLaunchActvity.this.getApp().getClientID());
					intent.putExtra(TaxiIDCommunicationService.EXTRA_POST_PARAMS, postparams);
					intent.putExtra(TaxiIDCommunicationService.EXTRA_PARAMS, params);
					startService(intent);
					// Set as soon as the update is started, not when it succeeds.
					forceHelpText = true;
				} else {
					sendEmptyMessage(CHECK_GPS);
				}

			} else if (msg.what == TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS) {
				// The stored values are refreshed only on success, so a failed update is tried
				// again on the next launch; the flow goes on to CHECK_GPS either way.
				if (msg.arg1 == 1) {
					String app_version = "0.0.0";
					try {
						app_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
					} catch (PackageManager.NameNotFoundException e) {
					}
					SharedPreferences.Editor edit = getApp().getPreferences().edit();
					edit.putString("android_device_model", Build.MODEL);
					edit.putString("os_version", Build.VERSION.RELEASE);
					edit.putString("app_version", app_version);
					edit.commit();
				}
				sendEmptyMessage(CHECK_GPS);

			} else if (msg.what == CHECK_GPS) {
				getApp().checkGPS(ClientLaunchActvity.this, new Runnable() {

					@Override
					public void run() {
						mHandler.sendEmptyMessageDelayed(LAUNCH_FREE_AREA_TAXIS, 100);

					}

				}, CHECK_GPS);
			} else if (msg.what == LAUNCH_FREE_AREA_TAXIS) {
				if (getApp().hasClientID()) {
					// Fetches the client's saved taxi companies through a separate one-off
					// handler, so the launch chain does not wait for the answer. A non-empty
					// result is turned into list items that use the company id as both their text
					// and their number, and these are stored in the app.
					Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, new Messenger(new Handler() {

						@Override
						public void handleMessage(Message msg) {
							if (msg.arg1 == 1) {
								@SuppressWarnings("unchecked")
								ArrayList<Bedrijf> mti = (ArrayList<Bedrijf>) msg.getData().getSerializable("mijntaxis");
								if (mti != null && mti.size() > 0) {
									ArrayList<MijnTaxisActivity.MijnTaxiItem> mijntaxis = new ArrayList<MijnTaxisActivity.MijnTaxiItem>(mti.size());
									for (Bedrijf b : mti) {
										MijnTaxisActivity.MijnTaxiItem nmti = new MijnTaxisActivity.MijnTaxiItem();
										nmti.title = b.name;
										nmti.data = Long.toString(b.id);
										nmti.id = b.id;
										mijntaxis.add(nmti);
									}
									getApp().setMijnTaxis(mijntaxis);
								}
							}
						}
					}), "client_id", (getApp().getClientID()));
				}
				LocationManager locMan = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				Location gpsLoc = locMan.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location wifiLoc = locMan.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				Location loc;
				if (wifiLoc == null && gpsLoc != null) {
					loc = gpsLoc;
				} else if (wifiLoc != null && gpsLoc == null) {
					loc = wifiLoc;
				} else if (wifiLoc == null && gpsLoc == null) {
					loc = null;
				} else {
					// netwerklocatie alleen als die meer dan 40 seconden recenter is dan de GPS-locatie
					long gpsTime = gpsLoc.getTime();
					long wifiTime = wifiLoc.getTime();
					// Worked example: a GPS fix at 100000 ms and a network fix at 150000 ms differ
					// by 50000, which is more than 40000, so the network fix is used; with the
					// network fix at 130000 the difference is 30000 and the GPS fix is kept.
					loc = ((wifiTime - gpsTime) > 40000L) ? wifiLoc : gpsLoc;
				}
				if (loc == null) {
					// geen locatie beschikbaar
					mHandler.sendEmptyMessageDelayed(LAUNCH_START_APP, 100);
				} else {
					double lat = loc.getLatitude();
					double lon = loc.getLongitude();
					if (getApp().hasClientID()) {
						// The position is sent as "lat,lon" text, for example "52.1,4.3", and the
						// client id is added only when one exists.
						Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GET_FREE_AREA_TAXI, mMessenger, "gps", lat + "," + lon, "client_id", getApp().getClientID(), "force_bedrijven", "true", "test", "show");
					} else {
						Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GET_FREE_AREA_TAXI, mMessenger, "gps", lat + "," + lon, "force_bedrijven", "true", "test", "show");

					}
				}

			} else if (msg.what == TaxiIDCommunicationService.ACTION_GET_FREE_AREA_TAXI) {
				// Forwards all of the reply's data to the start step. When a parsed result object
				// is attached, its companies and its car count are added as well, so the main
				// screen gets them as extras.
				Message launchMsg = new Message();
				launchMsg.what = LAUNCH_START_APP;
				launchMsg.getData().putAll(msg.getData());
				if (msg.obj instanceof FreeAreaTaxiParseHandler.FreeAreaTaxiResult) {
					FreeAreaTaxiParseHandler.FreeAreaTaxiResult result = (FreeAreaTaxiParseHandler.FreeAreaTaxiResult) msg.obj;
					launchMsg.getData().putSerializable("bedrijven", result.bedrijven);
					launchMsg.getData().putInt("taxiCount", result.cars.size());
				}
				mHandler.sendMessage(launchMsg);

			} else if (msg.what == LAUNCH_START_APP) {

				Intent intent;
				if (appStartupIntent != null) {
					intent = appStartupIntent;
				} else {
					intent = new Intent(ClientLaunchActvity.this, ClientMainActivity.class);
				}
				intent.putExtra("forceHelpText", forceHelpText);
				// Reply data becomes intent extras; on the free-taxi path these include
				// "bedrijven" and "taxiCount".
				intent.putExtras(msg.getData());
				startActivity(intent);
				overridePendingTransition(android.R.anim.fade_in, R.anim.stay);
				// Finishing takes the splash screen off the back stack, so Back from the main
				// screen does not return to it.
				finish();

			}

			else if (msg.what == LAUNCH_DOWNLOAD_LANGFILE) {
				TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				// Falls back to the build fingerprint when the telephony service returns no device
				// id; the value is only logged and sent as "test_pool_tel".
				String device_id = telManager.getDeviceId();
				if (device_id == null) {
					device_id = Build.FINGERPRINT;
				}
				Log.d("DEVICE_ID", device_id);
				// With no language chosen yet, the list is fetched first; that reply sets a
				// language and sends this message again.
				if (getApp().hasLang()) {
					if (getApp().hasClientID()) {
						Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GETLANG, mMessenger, "client_id", getApp().getClientID(), "lang", getApp().getLang().code, "test_pool_tel", device_id);
					} else {
						Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GETLANG, mMessenger, "lang", getApp().getLang().code, "test_pool_tel", device_id);
					}
				} else {
					Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GETLANGUAGES, mMessenger);
				}
			} else if (msg.what == TaxiIDCommunicationService.ACTION_GETLANGUAGES) {
				if (msg.arg1 == 1) {
					// Picks the list entry whose code matches the device locale's language,
					// ignoring case, and uses English when none matches; a failed list request
					// falls back to Dutch. Example: a device locale of "de" with no "de" entry
					// gets English.
					Lang lang = new Lang("en", "English");
					@SuppressWarnings("unchecked")
					ArrayList<Lang> languages = (ArrayList<Lang>) msg.getData().getSerializable("languages");
					if (languages != null && languages.size() > 0) {
						for (Lang l : languages) {
							if (Locale.getDefault().getLanguage().equalsIgnoreCase(l.code)) {
								lang = l;
								break;
							}
						}
					}
					getApp().setLang(lang);
				} else {
					Lang lang = new Lang("nl", "Nederlands");
					getApp().setLang(lang);
				}
				mHandler.sendEmptyMessage(LAUNCH_DOWNLOAD_LANGFILE);
			}

			else if (msg.what == TaxiIDCommunicationService.ACTION_GETLANG) {
				if (msg.arg1 == 1) {
					Bundle langbundle = msg.getData().getBundle("entries");
					getApp().setLangBundle(langbundle);

					// Clients without an id skip the version check, since that step posts the
					// client id.
					if (getApp().hasClientID()) {
						sendEmptyMessageDelayed(LAUNCH_CHECK_VERSION, 100);
					} else {
						sendEmptyMessageDelayed(CHECK_GPS, 100);
					}

				} else {
					String newstring = getApp().getString("error_message_connection");
					String title = getApp().getString("error_message_title");
					// A lookup result equal to its own key is treated as a missing string and
					// replaced with a built-in Dutch text.
					if ("error_message_connection".equals(newstring))
						newstring = "Er is geen verbinding mogelijk";
					if ("error_message_lang_file".equals(newstring))
						newstring = "Er is een fout opgetreden met het binnenhalen van de language file";
					if ("error_message_title".equals(title))
						title = "Foutmelding";

					// OK retries the language download and cancel closes the splash screen.
					// Showing the dialog throws BadTokenException once the activity window is
					// gone, and that exception is ignored here.
					try {
					new AlertDialog.Builder(ClientLaunchActvity.this).setTitle(title).setMessage(newstring).setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mHandler.sendEmptyMessage(LAUNCH_DOWNLOAD_LANGFILE);
						}
					}).setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					}).show();
					} catch(WindowManager.BadTokenException ignore) {
					}
				}
			} else if (msg.what == LAUNCH_UPDATE_RIDE_DB) {
				// Collects the ids of stored rides that have no boarding address, then fetches
				// them one at a time; when there is nothing to fetch it goes straight to the start
				// step.
				ArrayList<Ride> rides = getApp().getRidesDatabase().getRides();
				if (rides != null && rides.size() > 0) {
					ids = new Stack<Long>();
					for (Ride ride : rides) {
						if (ride.embark == null || ride.embark.address == null || ride.embark.address.equals("")) {
							ids.add(Long.valueOf(ride.id));
						}
					}
					if (ids.size() == 0) {
						sendEmptyMessageDelayed(LAUNCH_START_APP, 100);
						return;
					}
					Long id = ids.pop();
					Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", id.toString());
				} else {
					sendEmptyMessageDelayed(LAUNCH_START_APP, 100);
				}
			} else if (msg.what == TaxiIDCommunicationService.ACTION_GET_RIDE) {
				Ride ride = (Ride) msg.getData().getSerializable("rit");
				// A failed write is reported silently and the loop continues with the next id.
				if (ride != null) {
					try {
						getApp().getRidesDatabase().updateRide(ride);
					} catch (IOException e) {
						ErrorReporter.getInstance().handleSilentException(e);
					}
				}
				if (ids.size() > 0) {
					Long id = ids.pop();
					Utils.doRequest(ClientLaunchActvity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", id.toString());
				} else {
					sendEmptyMessageDelayed(LAUNCH_START_APP, 100);
				}

			}
		}
	};

	/**
	 * The reply address handed to the service; it wraps mHandler, so replies are handled by the
	 * same handler as the launch steps.
	 */
	Messenger mMessenger = new Messenger(mHandler);

	/**
	 * Laadt de standaard taalbundel uit R.raw.lang.
	 */
	public void loadDefaultLangBundle() {
		// Starts empty and stays empty when parsing throws or the handler reports no result, so a
		// failed parse still replaces the default bundle.
		Bundle defaultLang = new Bundle();
		LanguageParseHandler parseHandler = new LanguageParseHandler();
		InputStream inStream = null;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			inStream = this.getResources().openRawResource(R.raw.lang);
			parseHandler.url = "R.raw.lang";
			parser.parse(inStream, parseHandler);
			if (parseHandler.getResult()) {
				defaultLang = (Bundle) parseHandler.getBundle().get("entries");
			}
		} catch (SAXException e) {
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		} catch (IOException e) {
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			ErrorReporter.getInstance().handleSilentException(e);
			e.printStackTrace();
		} finally {
			// Closing the stream in finally also covers the paths where parsing failed.
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException ignore) {
				}
			}
		}
		getApp().setDefaultLangBundle(defaultLang);
	}

	private TaxiClientApplication getApp() {
		return (TaxiClientApplication) getApplication();
	}

	/**
	 * Fetches one ride over the network on the calling thread and parses it with the ride handler;
	 * any exception is logged and the method returns null.
	 */
	protected Ride downloadRide(int rit_id) {
		Ride ride = null;
		try {
			String urlString = String.format("https://webservice.ridehub.example/inspire/getdata.xml?action=getRit&client_id=%s&rit_id=%d", getApp().getClientID(), rit_id);
			URL url = new URL(urlString);
			BundleParseHandler parseHandler = new RideParseHandler();
			parseHandler.url = url.toString();

			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			InputStream inStream = url.openStream();
			parser.parse(inStream, parseHandler);
			inStream.close();
			ride = (Ride) parseHandler.getBundle().getSerializable("rit");

		} catch (Exception e) {
			Log.e("ClientLaunchActvity", "downLoadRide", e);
		}
		return ride;
	}

	BroadcastReceiver br = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("tmc.taxiid.client.PushMessage".equals(intent.getAction())) {
				// A missing count reads as -1 and opens nothing. A count of 1 reads a single
				// "pushMessage", and larger counts read the "pushMessages" list; each notification
				// is cancelled by its id cast to int.
				int count = intent.getIntExtra("count", -1);
				NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
				if (count == 1) {

					appStartupIntent = new Intent(context, ClientMainActivity.class);
					// The main screen opens at once, and the same intent is kept so that
					// LAUNCH_START_APP later reuses it; fillIn copies the broadcast's data into
					// it.
					appStartupIntent.fillIn(intent, Intent.FILL_IN_DATA);
					appStartupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(appStartupIntent);
					PushMessage pm = (PushMessage) intent.getSerializableExtra("pushMessage");
					if (pm != null) {

						nm.cancel((int) pm.id);
					}

				} else if (count > 1) {

					appStartupIntent = new Intent(context, ClientMainActivity.class);
					appStartupIntent.fillIn(intent, Intent.FILL_IN_DATA);
					appStartupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(appStartupIntent);

					@SuppressWarnings("unchecked")
					ArrayList<PushMessage> pms = (ArrayList<PushMessage>) intent.getSerializableExtra("pushMessages");
					for (PushMessage pm : pms) {
						if (pm != null) {

							nm.cancel((int) pm.id);
						}

					}

				}
			}
			// Aborting keeps lower-priority receivers from seeing any broadcast with this action
			// while this screen is registered.
			abortBroadcast();
		}

	};

}
