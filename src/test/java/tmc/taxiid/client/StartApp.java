package tmc.taxiid.client;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: the stub server, then the app from its launcher as a phone opens it, in
 * Amsterdam, with a picture of each screen it reaches in target/screens.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host.server();
		Host host = new Host();
		Host.locate(52.3702, 4.8952);
		host.launch();
		host.step();
		Host.picture(host.activity.getWindow().getDecorView(), "1-splash");
		host.runUntil(() -> host.activity instanceof ClientMainActivity, 100);
		host.runUntil(() -> false, 30);
		Host.picture(host.activity.getWindow().getDecorView(), "2-main");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing())
			Host.picture(dialog.getWindow().getDecorView(), "3-dialog");
		if (!"registered".equals(System.getProperty("user")))
			return;
		host.activity.finish();
		Host.registered();
		host.launch();
		host.runUntil(() -> host.activity instanceof ClientMainActivity, 100);
		host.runUntil(() -> false, 30);
		Host.picture(host.activity.getWindow().getDecorView(), "4-main-registered");
	}
}
