package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsWithTheApplicationAndTheDefaultTexts() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof TaxiClientApplication);
		ClientLaunchActvity launch = Robolectric.buildActivity(ClientLaunchActvity.class).setup().get();
		assertEquals("Annuleren", ((TaxiClientApplication) launch.getApplication()).getString("message_cancel"));
	}
}
