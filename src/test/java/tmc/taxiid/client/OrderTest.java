/*
 * Robolectric tests of an order placed from the panel on the main screen, and of the ride that
 * follows it. panel opens the panel at a start point and fills in the city and street. order
 * presses the order button, confirms the alert and polls until RidesManager holds an active ride,
 * which active returns. The tests then check the alerts shown, the ride's fields, or
 * host.requests, the list of request codes the app has sent.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.client.map.TaxiMarkerPopup;
import tmc.taxiid.client.widget.Ritbar;

/** An order in the panel, and the ride followed through its statuses. */
public class OrderTest extends AppTest {

	/**
	 * Returns null when the latest dialog is no AlertDialog, so callers can test for null while
	 * they poll.
	 */
	static AlertDialog latestAlert() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog ? (AlertDialog) d : null;
	}

	/** Opens the order panel and fills in the pickup. */
	private ClientMainActivity panel(String street) throws Exception {
		ClientMainActivity main = host.startAt(52.3760, 4.8970);
		main.findViewById(R.id.menuoverlay_header).performClick();
		// A condition that never holds runs the host to its limit of 5, so the panel can open
		// before its fields are filled in.
		host.runUntil(() -> false, 5);
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("Amsterdam");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText(street);
		return main;
	}

	private Ride order(ClientMainActivity main) throws Exception {
		main.findViewById(R.id.menuoverlay_button_bestellen).performClick();
		// The order button first asks for confirmation, and only the positive button goes on with
		// the order.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Up to 150 runs are allowed, because the ride counts only once its details have come
		// back.
		assertTrue(host.runUntil(() -> active() != null, 150));
		return active();
	}

	/** The ride that the app follows, once its details came. */
	static Ride active() {
		// Null both when no RidesManager exists yet and when it follows no ride; otherwise the
		// first of the active rides.
		return RidesManager.getInstance() == null || RidesManager.getInstance().getActiveRideCount() == 0 ? null
				: RidesManager.getInstance().getActiveRides().getFirst();
	}

	@Test
	public void theOrderPanelSendsAllItsChoices() throws Exception {
		ClientMainActivity main = panel("Damrak 1");
		AutoCompleteTextView city = (AutoCompleteTextView) main.findViewById(R.id.menuoverlay_city);
		city.setText("Amst");
		// Typing "Amst" should give two city suggestions, with "Amstelveen" first.
		assertTrue(host.runUntil(() -> city.getAdapter().getCount() == 2, 30));
		assertEquals("Amstelveen", city.getAdapter().getItem(0));
		// The city is then set back to the full name, so that the suggestion lookup does not
		// change what is ordered.
		city.setText("Amsterdam");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText("Damrak 1");
		main.findViewById(R.id.menuoverlay_personen_knop).performClick();
		AlertDialog persons = latestAlert();
		// The code of list item 1 is kept, to be compared, as an int, with the persons count of
		// the ride.
		String code = ((ListKeuze) persons.getListView().getAdapter().getItem(1)).code;
		persons.getListView().setItemChecked(1, true);
		persons.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		main.findViewById(R.id.menuoverlay_datum_knop).performClick();
		Dialog slider = ShadowDialog.getLatestDialog();
		Calendar later = Calendar.getInstance();
		// Two hours from now, e.g. 23:30 becomes 01:30 of the next day, which is why the date is
		// set from the same Calendar as the hour.
		later.add(Calendar.HOUR_OF_DAY, 2);
		Host.find(slider.getWindow().getDecorView(), DatePicker.class).updateDate(later.get(Calendar.YEAR),
				later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
		// Only the hour is set, so the check below compares the hour alone.
		Host.find(slider.getWindow().getDecorView(), TimePicker.class).setHour(later.get(Calendar.HOUR_OF_DAY));
		slider.findViewById(android.R.id.button1).performClick();
		main.findViewById(R.id.menuoverlay_delen_knop).performClick();
		((TextView) main.findViewById(R.id.menuoverlay_comment)).setText("Bel aan");
		Ride ride = order(main);
		assertEquals("Bel aan", ride.comment);
		assertEquals(Integer.parseInt(code), ride.persons);
		assertEquals(later.get(Calendar.HOUR_OF_DAY), ride.pickupTime.getHours());
		// Pressing the share button should leave a nonzero sharingOptions on the ride.
		assertTrue(ride.sharingOptions > 0);
	}

	@Test
	public void anEmptyStreetOrATimeInThePastIsNotOrdered() throws Exception {
		// City and street are both empty. The expected message names only the street, as the
		// required field missing.
		ClientMainActivity main = panel("");
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("");
		main.findViewById(R.id.menuoverlay_button_bestellen).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		// The expected text is message_velden_verplicht, a space, then scherm_home_straat.
		assertEquals(Host.app().getString("message_velden_verplicht") + " " + Host.app().getString("scherm_home_straat"),
				shadowOf(latestAlert()).getMessage().toString());
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("Amsterdam");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText("Damrak 1");
		// An hour back is 3600000 ms; with this Date as the date button's tag, the order is
		// expected to fail with message_tijd_toekomst.
		main.findViewById(R.id.menuoverlay_datum_knop).setTag(new java.util.Date(System.currentTimeMillis() - 3600000));
		main.findViewById(R.id.menuoverlay_button_bestellen).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals(Host.app().getString("message_tijd_toekomst"), shadowOf(latestAlert()).getMessage().toString());
		// Neither failed attempt may have sent request code 20.
		assertTrue(!host.requests.contains(20));
	}

	@Test
	public void aRideIsFollowedThroughItsStatusesToTheRating() throws Exception {
		ClientMainActivity main = panel("Damrak 1");
		order(main);
		Ritbar bar = (Ritbar) main.findViewById(R.id.ritten_bar_container);
		TextView status = (TextView) bar.findViewById(R.id.ritbar_status);
		List<String> seen = new ArrayList<String>();
		// Each distinct status text of the ride bar is recorded while the host runs, and messages
		// are answered with OK so that they do not block; polling ends once a dialog with the
		// taxi_rit_rating view is showing, within 600.
		assertTrue(host.runUntil(() -> {
			if (!seen.contains(status.getText().toString()))
				seen.add(status.getText().toString());
			Host.okToMessages();
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && d.findViewById(R.id.taxi_rit_rating) != null;
		}, 600));
		// On failure, the message lists every status that was seen.
		assertTrue(seen.toString(), seen.contains(Host.app().getString("ritstatus_active")));
	}

	@Test
	public void aTaxiChosenOnTheMapIsReservedReleasedAndOrdered() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.findViewById(R.id.mainbutton_minus).performClick();
		// Zooming out is needed before markers of type "0" can be tapped.
		assertTrue(host.runUntil(() -> StartUpTest.types(main).contains("0"), 40));
		Car taxi = MainScreenTest.tap(main, 0, TaxiMarkerPopup.class);
		main.popup.getContentView().findViewById(android.R.id.button1).performClick();
		host.step();
		// Pressing the popup's button should make 21 the last request code sent.
		assertEquals(21, (int) host.requests.get(host.requests.size() - 1));
		main.findViewById(R.id.menuoverlay_header).performClick();
		host.step();
		// Opening the panel after that should make 22 the last request code.
		assertEquals(22, (int) host.requests.get(host.requests.size() - 1));
		MainScreenTest.tap(main, 0, TaxiMarkerPopup.class);
		main.popup.getContentView().findViewById(android.R.id.button1).performClick();
		host.runUntil(() -> false, 5);
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("Amsterdam");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText("Damrak 1");
		// Only requests sent after this point are checked, so the 22 sent earlier does not count.
		int before = host.requests.size();
		order(main);
		assertTrue(host.runUntil(() -> active() != null && active().carId != null, 20));
		assertEquals(Long.valueOf(taxi.id), active().carId);
		// The ride is expected to carry the chosen taxi's id, and no 22 may be sent during the
		// order.
		assertTrue(!host.requests.subList(before, host.requests.size()).contains(22));
	}

	@Test
	public void aRefusedRideIsSentAgainOrRemoved() throws Exception {
		ClientMainActivity main = host.startAt(52.0907, 5.1214);
		main.findViewById(R.id.menuoverlay_header).performClick();
		// At this start point, opening the panel first shows an alert to be confirmed.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.runUntil(() -> false, 5);
		((TextView) main.findViewById(R.id.menuoverlay_city)).setText("Utrecht");
		((TextView) main.findViewById(R.id.menuoverlay_street)).setText("Neude 1");
		main.findViewById(R.id.menuoverlay_button_bestellen).performClick();
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String refused = Host.app().getString("rit_refused_specific_text");
		// Waits for the refusal message of this order, within 150.
		assertTrue(host.runUntil(() -> latestAlert() != null && latestAlert().isShowing()
				&& refused.equals(shadowOf(latestAlert()).getMessage().toString()), 150));
		// The positive answer should send request code 23.
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(host.runUntil(() -> host.requests.contains(23), 5));
		// The first alert is kept, so the next wait needs a new refusal alert, not this one.
		AlertDialog first = latestAlert();
		assertTrue(host.runUntil(() -> latestAlert() != first && latestAlert().isShowing()
				&& refused.equals(shadowOf(latestAlert()).getMessage().toString()), 150));
		// The negative answer to the second refusal should send request code 110.
		latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(host.runUntil(() -> host.requests.contains(110), 5));
	}

	@Test
	public void theFollowedRideComesBackWhenTheAppOpensAgain() throws Exception {
		Ride ride = order(panel("Damrak 1"));
		// After the close, the ride has to come from what the app stored, not from memory.
		host.close();
		Host.proxiesAt(1, 1, () -> {
			host.open(new android.content.Intent(Host.app(), ClientMainActivity.class));
			assertEquals("Damrak 1", RidesManager.getInstance().getRide(ride.id).embark.address);
			return null;
		});
	}
}
