package tmc.taxiid.client;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartUpTest {
	@BeforeClass
	public static void server() throws Exception {
		Host.server();
	}

	@Test
	public void newUserReachesTheMainScreen() throws Exception {
		Host host = new Host();
		Host.locate(52.3702, 4.8952);
		host.launch();
		assertTrue(host.runUntil(() -> host.activity instanceof ClientMainActivity, 100));
	}
}
