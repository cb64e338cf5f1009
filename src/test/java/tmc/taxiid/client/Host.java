package tmc.taxiid.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * Plays Android's part for the app under Robolectric: the device's location, starting the
 * services and activities that the app asks for, and the passing of time. The stub server stands
 * for the web service; the JVM's http.proxyPort points the app's hosts at it.
 */
public class Host {
	public static final int PORT = Integer.getInteger("http.proxyPort", 18080);
	private static StubServer server;

	private final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	public Activity activity;
	/** What the app asked other apps to do: dial, send, open the settings. */
	public final List<Intent> outside = new ArrayList<Intent>();
	/** The actions of the web service requests that the app made, in order. */
	public final List<Integer> requests = new ArrayList<Integer>();

	public static synchronized StubServer server() {
		if (server != null)
			return server;
		// The port of a server just stopped may take a moment to be free again.
		for (int tries = 0; server == null; tries++) {
			try {
				server = new StubServer(PORT, new File("res/raw"), new File("stubs/lang"));
			} catch (IOException e) {
				if (tries == 50)
					throw new IllegalStateException(e);
				try {
					Thread.sleep(100);
				} catch (InterruptedException stop) {
					throw new IllegalStateException(stop);
				}
			}
		}
		server.start();
		return server;
	}

	/** A new stub server, with its fleet as at its start. */
	public static synchronized void freshServer() {
		if (server != null)
			server.stop();
		server = null;
		server();
	}

	public static TaxiClientApplication app() {
		return (TaxiClientApplication) RuntimeEnvironment.getApplication();
	}

	/** A customer that registered on an earlier start: the server knows it and the app keeps its id. */
	public static String registered() throws Exception {
		server();
		String answer = new String(new java.net.URL("http://webservice.booking.example/inspire/changeData.xml"
				+ "?action=validateCostumer&contactpersoon=Anna&tel=0612345678&email=anna%40mail.example&lang=nl")
				.openStream().readAllBytes(), "UTF-8");
		String id = answer.replaceAll(".*<client_id>(\\d+)</client_id>.*", "$1");
		app().setClientID(id);
		app().setClientData("Anna", "0612345678", "anna@mail.example");
		return id;
	}

	/** A ride that the registered customer ordered before, moved on by the server to the status. */
	public static long serverRide(String status) throws Exception {
		String ask = "http://webservice.booking.example/inspire/%s?action=%s&client_id=" + app().getClientID();
		String answer = new String(new java.net.URL(String.format(ask, "changeData.xml", "requestNieuweRitAanvraag")
				+ "&dep_adress=Damrak+1&dep_city=Amsterdam&gps=52.3702,4.8952&aantal_personen=1&datum=01-01-2030&tijd=12:00")
				.openStream().readAllBytes(), "UTF-8");
		long id = Long.parseLong(answer.replaceAll(".*<rit_id>(\\d+)</rit_id>.*", "$1"));
		while (!status.equals(server().getRide(id)[0])) {
			Thread.sleep(100);
			new java.net.URL(String.format(ask, "getdata.xml", "clientAppPoll")).openStream().readAllBytes();
		}
		return id;
	}

	/** A ride that the customer took before, as the app keeps it in its rides database. */
	public static tmc.taxiid.client.data.Ride storedRide(long id, String status, String address, String city) throws IOException {
		tmc.taxiid.client.data.Ride ride = new tmc.taxiid.client.data.Ride();
		ride.id = id;
		ride.status = status;
		ride.embark.address = address;
		ride.embark.city = city;
		ride.pickupTime = new java.util.Date();
		app().getRidesDatabase().addRide(ride);
		return ride;
	}

	/**
	 * Runs the steps with the JVM's http and https proxies at other ports, as when the stub server
	 * can't be reached; a null port stays as it is.
	 */
	public static void proxiesAt(Integer http, Integer https, java.util.concurrent.Callable<?> steps) throws Exception {
		String httpPort = System.getProperty("http.proxyPort"), httpsPort = System.getProperty("https.proxyPort");
		if (http != null)
			System.setProperty("http.proxyPort", "" + http);
		if (https != null)
			System.setProperty("https.proxyPort", "" + https);
		try {
			steps.call();
		} finally {
			System.setProperty("http.proxyPort", httpPort);
			System.setProperty("https.proxyPort", httpsPort);
		}
	}

	/** The device is at the given place, with GPS and network location on. */
	public static void locate(double lat, double lon) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			shadowOf(lm).setProviderEnabled(provider, true);
			Location l = new Location(provider);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Opens the app from the launcher, as a phone does. */
	public Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app(), ClientLaunchActvity.class.getName());
		return open(intent);
	}

	/** A registered customer at the given place opens the app and taps the help away. */
	public ClientMainActivity startAt(double lat, double lon) throws Exception {
		if (!app().hasClientID())
			registered();
		locate(lat, lon);
		launch();
		if (!runUntil(() -> activity instanceof ClientMainActivity, 100))
			throw new AssertionError("the main screen did not open");
		activity.findViewById(R.id.map_helpoverlay).performClick();
		ClientMainActivity main = (ClientMainActivity) activity;
		runUntil(() -> main.mapView.getZoomLevel() == tmc.taxiid.client.map.ZoomController.ZOOM_PRECISION, 40);
		return main;
	}

	/** The first view of the class in the tree. */
	public static <T extends View> T find(View root, Class<T> cls) {
		if (cls.isInstance(root))
			return cls.cast(root);
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				T found = find(((android.view.ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A tap of the finger at x, y on the view. */
	public static void tap(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
	}

	/** C2DM, Google's push service, sends the app an intent: REGISTRATION or RECEIVE. */
	public static void c2dm(String action, String... extras) {
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app().getPackageName())
				.setPackage(app().getPackageName());
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		app().sendBroadcast(intent);
	}

	/** The user taps OK on each message that shows. */
	public static void okToMessages() {
		for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
			if (d instanceof android.app.AlertDialog && d.isShowing()
					&& ((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEUTRAL) != null)
				((android.app.AlertDialog) d).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
	}

	/** The finger drags from x, y by dx, dy over the view. */
	public static void drag(View view, float x, float y, float dx, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 220, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	/** Lets the app run, step by step, until the condition holds; false when it never did. */
	public boolean runUntil(BooleanSupplier condition, int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++) {
			step();
			if (condition.getAsBoolean())
				return true;
		}
		return false;
	}

	/** One step: starts what the app asked for, returns from finished screens, then 100 ms pass. */
	@SuppressWarnings("unchecked")
	public void step() throws InterruptedException {
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent() == null)
				continue;
			String name = started.getComponent().getClassName();
			requests.add(started.getIntExtra("TaxiIDCommunicationService.EXTRA_ACTION", 0));
			ServiceController<? extends Service> service = services.get(name);
			try {
				if (service == null) {
					service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), started).create();
					services.put(name, service);
				}
				service.withIntent(started).startCommand(0, 1);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowActivity.IntentForResult next;
		while (activity != null && (next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			shadowOf(app()).getNextStartedActivity();
			if (next.intent.getComponent() != null && next.intent.getComponent().getPackageName().equals(app().getPackageName()))
				open(next.intent, next.requestCode);
			else
				outside.add(next.intent);
		}
		for (int i = activities.size() - 2; i >= 0; i--)
			if (activities.get(i).get().isFinishing())
				leave(activities.remove(i), true);
		while (!activities.isEmpty() && activity.isFinishing()) {
			ActivityController<? extends Activity> done = activities.remove(activities.size() - 1);
			leave(done, true);
			activity = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
			if (activity != null) {
				Integer requestCode = requestCodes.remove(done.get());
				HostContext.registering = activity;
				if (requestCode != null && requestCode >= 0)
					shadowOf(activity).receiveResult(done.getIntent(), shadowOf(done.get()).getResultCode(),
							shadowOf(done.get()).getResultIntent());
				activities.get(activities.size() - 1).restart().resume().postResume().windowFocusChanged(true);
				HostContext.registering = null;
			}
		}
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	public Activity open(Intent intent) {
		return open(intent, -1);
	}

	/**
	 * Opens the screen as Android does: a screen already open takes the intent when it is singleTop
	 * on top, or with CLEAR_TOP, which closes the screens above it.
	 */
	@SuppressWarnings("unchecked")
	public Activity open(Intent intent, int requestCode) {
		String name = intent.getComponent().getClassName();
		for (int i = activities.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> controller = activities.get(i);
			boolean top = i == activities.size() - 1;
			boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
					|| controller.get().getPackageManager().resolveActivity(intent, 0).activityInfo.launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
			if (controller.get().getClass().getName().equals(name) && !controller.get().isFinishing()
					&& (top && singleTop || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
				while (activities.size() > i + 1)
					leave(activities.remove(activities.size() - 1), true);
				HostContext.registering = controller.get();
				if (!top)
					controller.restart().resume();
				controller.pause().newIntent(intent).resume();
				HostContext.registering = null;
				activity = controller.get();
				return activity;
			}
		}
		try {
			if (activity != null && !activity.isFinishing())
				leave(activities.get(activities.size() - 1), false);
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			activities.add(controller);
			HostContext.registering = controller.get();
			activity = controller.setup().windowFocusChanged(true).get();
			HostContext.registering = null;
			requestCodes.put(activity, requestCode);
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen goes to the background, or ends: it is paused and stopped once. */
	private static void leave(ActivityController<? extends Activity> controller, boolean destroy) {
		Activity screen = controller.get();
		HostContext.registering = screen;
		if (screen.isResumed())
			controller.pause();
		if (!(Boolean) org.robolectric.util.ReflectionHelpers.getField(screen, "mStopped"))
			controller.stop();
		if (destroy && !screen.isDestroyed())
			controller.destroy();
		HostContext.registering = null;
	}

	/** The app is closed: its screens end, as when the user leaves it. */
	public void close() {
		for (int i = activities.size() - 1; i >= 0; i--)
			leave(activities.get(i), true);
		activities.clear();
		activity = null;
		shadowOf(Looper.getMainLooper()).idle();
		// The process ends with the app: a rides manager that a late callback started ends too.
		if (tmc.taxiid.client.data.RidesManager.getInstance() != null)
			tmc.taxiid.client.data.RidesManager.getInstance().quit();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Saves what the view shows as target/screens/NAME.png. */
	public static void picture(View view, String name) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

}
