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
	public Activity activity;
	/** What the app asked other apps to do: dial, send, open the settings. */
	public final List<Intent> outside = new ArrayList<Intent>();

	public static synchronized StubServer server() throws Exception {
		if (server == null) {
			server = new StubServer(PORT, new File("res/raw"));
			server.start();
		}
		return server;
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
		return id;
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

	/** A tap of the finger at x, y on the view. */
	public static void tap(View view, float x, float y) {
		long t = android.os.SystemClock.uptimeMillis();
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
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

	/** One step: starts what the app asked for, then 100 ms pass. */
	@SuppressWarnings("unchecked")
	public void step() throws InterruptedException {
		Intent started;
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			if (started.getComponent() == null)
				continue;
			String name = started.getComponent().getClassName();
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
		Intent next;
		while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName()))
				open(next);
			else
				outside.add(next);
		}
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The app is closed: its screens end, as when the user leaves it. */
	public void close() {
		for (ActivityController<? extends Activity> controller : activities)
			if (!controller.get().isDestroyed())
				controller.pause().stop().destroy();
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

	@SuppressWarnings("unchecked")
	public Activity open(Intent intent) {
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
			activities.add(controller);
			activity = controller.setup().get();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
