package tmc.taxiid.client;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the stub server, then the app from its launcher as a phone opens it, in
 * Amsterdam, with a picture of each screen it reaches in target/screens. A new customer sees the
 * help and the register dialog; with -Duser=registered a known customer starts, taps the help
 * away and zooms out to see the taxis.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Duser=registered]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		Host.server();
		HostGeocoder.add("Damrak", "1", "Amsterdam", 52.3760, 4.8970);
		if ("registered".equals(System.getProperty("user")))
			Host.registered();
		Host.locate(52.3760, 4.8970);
		host.launch();
		host.step();
		Host.picture(host.activity.getWindow().getDecorView(), "1-splash");
		host.runUntil(() -> host.activity instanceof ClientMainActivity, 100);
		host.runUntil(() -> false, 30);
		Host.picture(host.activity.getWindow().getDecorView(), "2-main");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			Host.picture(dialog.getWindow().getDecorView(), "3-dialog");
		if (!Host.app().hasClientID())
			return;
		host.activity.findViewById(R.id.map_helpoverlay).performClick();
		for (int i = 0; i < 2; i++) {
			host.activity.findViewById(R.id.mainbutton_minus).performClick();
			host.runUntil(() -> false, 20);
		}
		Host.picture(host.activity.getWindow().getDecorView(), "4-taxis");
	}
}
