/*
 * Drives the ride overview screen through the test host and checks what it leaves on the stub
 * server, in the local rides database, in the host's list of request codes and in the intents that
 * go outside the app. Each test sets up a ride in one of three ways: made on the server
 * (overview), stored only locally, or ordered from the main screen's order panel (details). The
 * ride then appears in RitOverzichtActivity, where the test clicks, long-presses or rates it. The
 * helpers write the shared field id, which chosen, longPressAndConfirm and the assertions read, so
 * a helper, or a direct assignment, must come first. host.runUntil(() -> false, n) uses a
 * condition that never holds, so it serves only for the rounds it runs.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.maps.GeoPoint;

import tmc.taxiid.client.data.Ride;

/** The rides overview, rating a ride and sharing it. */
public class RidesOverviewTest extends AppTest {

	/**
	 * Id of the ride under test; chosen and longPressAndConfirm find the ride's row by comparing
	 * each row's item id with it.
	 */
	private long id;

	/**
	 * A ride that the customer ordered, which the server has moved on to the status, chosen in the
	 * overview that the main screen's list button opens.
	 */
	private RitOverzichtActivity overview(String status) throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		id = Host.serverRide(status);
		// The app may file the ride in the local database or show it as OrderTest's active ride,
		// depending on its status, so either one ends the wait; after 150 rounds the test fails.
		assertTrue(host.runUntil(() -> Host.app().getRidesDatabase().getRide(id) != null || OrderTest.active() != null, 150));
		host.runUntil(() -> false, 10);
		Host.okToMessages();
		return chosen(main);
	}

	/** The overview that the main screen's list button opens, with the ride chosen in its list. */
	private RitOverzichtActivity chosen(ClientMainActivity main) throws Exception {
		main.findViewById(R.id.mainbutton_list).performClick();
		assertTrue(host.runUntil(() -> host.activity instanceof RitOverzichtActivity, 10));
		RitOverzichtActivity overview = (RitOverzichtActivity) host.activity;
		ListView list = (ListView) overview.findViewById(R.id.ritoverzicht_history_list);
		// Clicks every row whose item id matches; if no row matches, nothing is clicked and the
		// overview comes back with no ride chosen.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItemId(i) == id)
				list.performItemClick(null, i, id);
		host.runUntil(() -> false, 10);
		return overview;
	}

	/** A long press on the ride in the overview's list, confirmed. */
	private void longPressAndConfirm(RitOverzichtActivity overview) {
		ListView list = (ListView) overview.findViewById(R.id.ritoverzicht_history_list);
		int position = 0;
		// Precondition: the ride must be listed, because this loop has no bound of its own.
		while (list.getAdapter().getItemId(position) != id)
			position++;
		// The long-click listener is called directly with a null view, and the newest alert's
		// positive button then confirms.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, id);
		OrderTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aFinishedRideShowsItsDetailsAndIsDeleted() throws Exception {
		RitOverzichtActivity overview = overview("completed");
		assertEquals("Amstel Taxi", ((TextView) overview.findViewById(R.id.ritoverzicht_bedrijf)).getText().toString());
		longPressAndConfirm(overview);
		// One step lets the confirmed deletion run before the screen is left.
		host.step();
		overview.onBackPressed();
		assertTrue(host.runUntil(() -> host.activity instanceof ClientMainActivity, 10));
		host.activity.findViewById(R.id.mainbutton_list).performClick();
		// It must be a new overview instance, so the list checked below is built afresh and is not
		// the old screen's list.
		assertTrue(host.runUntil(() -> host.activity instanceof RitOverzichtActivity && host.activity != overview, 10));
		host.runUntil(() -> false, 10);
		ListView list = (ListView) host.activity.findViewById(R.id.ritoverzicht_history_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertNotEquals(id, list.getAdapter().getItemId(i));
		// The ride must be gone from the local database as well as from the list.
		assertNull(Host.app().getRidesDatabase().getRide(id));
	}

	@Test
	public void aRideOpenedBeforeTheMainScreenShowsItsDetails() throws Exception {
		Host.registered();
		id = Host.serverRide("completed");
		// Opens the overview straight from an intent that carries the ride id, with no main screen
		// started before it.
		host.open(new Intent(Host.app(), RitOverzichtActivity.class).putExtra("ritDetails_id", id));
		TextView company = (TextView) host.activity.findViewById(R.id.ritoverzicht_bedrijf);
		// The company name arrives later, so the test polls for it for up to 30 rounds.
		assertTrue(host.runUntil(() -> "Amstel Taxi".equals(company.getText().toString()), 30));
	}

	@Test
	public void fiveStarsForARideWhoseTaxiHasNoCodeAddNoFavourite() throws Exception {
		// The ride is only put in local storage through storedRide; no server ride is made.
		id = Host.storedRide(77, "completed", "Rokin 12", "Amsterdam").id;
		RitOverzichtActivity overview = chosen(host.startAt(52.3702, 4.8952));
		overview.findViewById(R.id.ritoverzicht_rating).performClick();
		AlertDialog rating = OrderTest.latestAlert();
		RatingBar stars = (RatingBar) rating.findViewById(R.id.taxi_rit_rating);
		stars.setRating(5);
		// The listener is called by hand with fromUser true, the value a touch would pass;
		// setRating alone reports fromUser false.
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 5, true);
		// For this taxi the add-to-favourites control must be hidden.
		assertEquals(android.view.View.GONE, rating.findViewById(R.id.popup_voegtoe).getVisibility());
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Request 90 must be sent, but not 141, which the favourite test below expects when a
		// company is added.
		assertTrue(host.runUntil(() -> host.requests.contains(90), 10));
		assertTrue(!host.requests.contains(141));
	}

	/** The ride bar's details of a ride that the customer follows. */
	private RitOverzichtActivity details(boolean share) throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		// Opens the order panel by its header, then fills in city and street.
		main.findViewById(R.id.menuoverlay_header).performClick();
		host.runUntil(() -> false, 5);
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("Amsterdam");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText("Damrak 1");
		if (share)
			main.findViewById(R.id.menuoverlay_delen_knop).performClick();
		main.findViewById(R.id.menuoverlay_button_bestellen).performClick();
		// Confirms the order dialog that the order button opens.
		OrderTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> OrderTest.active() != null, 150));
		id = OrderTest.active().id;
		// A shared ride returns null once it is ordered, because the share test waits for the
		// share screen, not for the ride bar.
		if (share)
			return null;
		tmc.taxiid.client.widget.Ritbar bar = (tmc.taxiid.client.widget.Ritbar) main.findViewById(R.id.ritten_bar_container);
		// okToMessages is called on each round while the test waits for the ride bar to hold the
		// ride.
		assertTrue(host.runUntil(() -> {
			Host.okToMessages();
			return bar.getRide() != null;
		}, 50));
		main.findViewById(R.id.currentrit_details).performClick();
		assertTrue(host.runUntil(() -> host.activity instanceof RitOverzichtActivity, 10));
		return (RitOverzichtActivity) host.activity;
	}

	@Test
	public void anActiveRideCallsItsDriverAndIsCancelled() throws Exception {
		RitOverzichtActivity overview = details(false);
		overview.findViewById(R.id.ritoverzicht_chauffeur).performClick();
		assertTrue(host.runUntil(() -> !host.outside.isEmpty(), 30));
		// The call to the driver leaves the app as an intent whose data begins with tel:06.
		assertTrue(host.outside.get(0).getDataString().startsWith("tel:06"));
		overview.findViewById(R.id.ritoverzicht_annuleren).performClick();
		OrderTest.latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Element 0 of the server's ride record holds the status.
		assertTrue(host.runUntil(() -> "canceled".equals(Host.server().getRide(id)[0]), 50));
	}

	@Test
	public void anActiveRideIsCancelledByALongPress() throws Exception {
		RitOverzichtActivity overview = details(false);
		longPressAndConfirm(overview);
		assertTrue(host.runUntil(() -> "canceled".equals(Host.server().getRide(id)[0]), 50));
		// Cancelling by long press must also send request 111.
		assertTrue(host.requests.contains(111));
	}

	@Test
	public void anActiveRideIsShownOnTheMap() throws Exception {
		RitOverzichtActivity overview = details(false);
		// The show-on-map button is enabled only later, so the test waits up to 60 rounds.
		assertTrue(host.runUntil(() -> overview.findViewById(R.id.ritoverzicht_toonopkaart).isEnabled(), 60));
		overview.findViewById(R.id.ritoverzicht_toonopkaart).performClick();
		assertTrue(host.runUntil(() -> host.activity instanceof ClientMainActivity, 10));
		ClientMainActivity main = (ClientMainActivity) host.activity;
		Ride ride = tmc.taxiid.client.data.RidesManager.getInstance().getRide(id);
		// The map centre must equal the ride's position converted to microdegrees with the same
		// truncating int cast; the GeoPoint stub compares both ints exactly.
		assertTrue(host.runUntil(() -> main.mapView.getMapCenter().equals(new GeoPoint((int) (ride.latitude * 1E6), (int) (ride.longitude * 1E6))), 20));
	}

	@Test
	public void aRatingReachesTheServerAndItsStarAddsTheCompany() throws Exception {
		RitOverzichtActivity overview = overview("completed");
		overview.findViewById(R.id.ritoverzicht_rating).performClick();
		AlertDialog rating = OrderTest.latestAlert();
		RatingBar stars = (RatingBar) rating.findViewById(R.id.taxi_rit_rating);
		stars.setRating(4);
		stars.getOnRatingBarChangeListener().onRatingChanged(stars, 4, true);
		((TextView) rating.findViewById(R.id.taxi_rit_rating_opmerking)).setText("Vlot en vriendelijk");
		// Tapping the star control before confirming asks for the company to be added to the
		// favourites.
		rating.findViewById(R.id.popup_voegtoe).performClick();
		rating.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// In the server's ride record, element 1 is the rating and element 2 the remark.
		assertTrue(host.runUntil(() -> "4".equals(Host.server().getRide(id)[1]), 50));
		assertEquals("Vlot en vriendelijk", Host.server().getRide(id)[2]);
		assertTrue(host.requests.contains(141));
		// My taxis must end up holding exactly one company.
		assertTrue(host.runUntil(() -> Host.app().getMijnTaxis() != null && Host.app().getMijnTaxis().size() == 1, 50));
	}

	@Test
	public void aRideToShareIsSharedWithItsLinkWhenTheCustomerGetsIn() throws Exception {
		details(true);
		// The share screen does not open at order time; the test acknowledges messages on each
		// round for up to 600 rounds until it appears.
		assertTrue(host.runUntil(() -> {
			Host.okToMessages();
			return host.activity instanceof ShareRitActivity;
		}, 600));
		ShareRitActivity share = (ShareRitActivity) host.activity;
		TextView text = (TextView) share.findViewById(R.id.share_tekst);
		// The share text must contain /share/, then the ride id, then a dash.
		assertTrue(host.runUntil(() -> text.getText().toString().contains("/share/" + id + "-"), 30));
		share.findViewById(android.R.id.button1).performClick();
		host.step();
		// The newest outgoing intent must be the chooser, and the intent it wraps must carry the
		// same text as the screen.
		Intent chooser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(text.getText().toString(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
		// Feeding RESULT_OK back for the chooser must finish the share screen.
		shadowOf(share).receiveResult(chooser, android.app.Activity.RESULT_OK, null);
		assertTrue(share.isFinishing());
	}
}
