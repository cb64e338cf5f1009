/*
 * Starts the app from its launcher in the test host at a fixed location, then checks three cases:
 * what a new customer sees on the main screen, what a registered one sees, and what the launcher
 * does when the server accepts connections but never answers. The types helper reads the marker
 * overlay's items and joins their distinct type numbers in ascending order.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import tmc.taxiid.client.map.TaxiMarkerOverlayItem;

/** From the launcher to the main screen. */
public class StartUpTest extends AppTest {
	@Test
	public void newUserGetsTheMainScreenWithHelpAndRegistration() throws Exception {
		// The location is set before launch, so the app has a fix when it starts.
		Host.locate(52.3702, 4.8952);
		host.launch();
		assertTrue(host.runUntil(() -> host.activity instanceof ClientMainActivity, 100));
		assertEquals(View.VISIBLE, host.activity.findViewById(R.id.map_helpoverlay).getVisibility());
		assertTrue(ShadowDialog.getLatestDialog() instanceof RegisterDialog);
	}

	@Test
	public void registeredUserSeesTaxisStandsAndCompaniesNearby() throws Exception {
		Host.registered();
		Host.locate(52.3702, 4.8952);
		host.launch();
		assertTrue(host.runUntil(() -> host.activity instanceof ClientMainActivity, 100));
		ClientMainActivity main = (ClientMainActivity) host.activity;
		assertNotNull(main.getIntent().getSerializableExtra("bedrijven"));
		assertTrue(ClientMainActivity.taxiCount > 0);
		assertTrue(ClientMainActivity.bedrijfAdapter.getCount() > 0);
		// Closes the help overlay and zooms out twice, then waits until all four marker types are
		// on the map.
		main.findViewById(R.id.map_helpoverlay).performClick();
		main.findViewById(R.id.mainbutton_minus).performClick();
		main.findViewById(R.id.mainbutton_minus).performClick();
		assertTrue(host.runUntil(() -> types(main).equals("0123"), 50));
	}

	/** The kinds of marker on the map, e.g. "0123" for taxis, branded taxis, stands and companies. */
	static String types(ClientMainActivity main) {
		// A TreeSet sorts the types and drops repeats, so [0, 1, 2, 3] becomes "0123" once the
		// non-digits are stripped.
		java.util.TreeSet<Integer> types = new java.util.TreeSet<Integer>();
		for (Object item : main.freeAreaTaxisOverlay.getOverlayItems())
			types.add(((TaxiMarkerOverlayItem) item).type);
		return types.toString().replaceAll("\\D", "");
	}

	@Test
	public void withAServerThatNeverAnswersTheLauncherOffersRetryAndClose() throws Exception {
		// it takes the connection and says nothing
		try (java.net.ServerSocket silent = new java.net.ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))) {
			// Both proxy ports lead to a socket that accepts connections but never replies. The
			// launcher must then offer a positive button, and its negative button must finish the
			// activity.
			Host.proxiesAt(silent.getLocalPort(), silent.getLocalPort(), () -> {
				Host.locate(52.3702, 4.8952);
				host.launch();
				assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 300));
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				assertNotNull(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
				host.step();
				assertTrue(host.activity.isFinishing());
				return null;
			});
		}
	}
}
