/*
 * Each test starts the app at a place in Amsterdam and drives the pickup address as a user would.
 * The first searches an address that the Geocoder stub knows, and checks the map centre and the
 * search bar. The others seed the rides database, open the history dialog and pick its first row.
 * They then check the order panel's street and city.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.AsyncTask;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.maps.GeoPoint;

/** A pickup address found by the Geocoder, or picked from the ride history. */
public class AddressSearchTest extends AppTest {
	@Test
	public void aSearchedAddressMovesTheMapAndFillsTheSearchBar() throws Exception {
		// The Geocoder stub must know the address before the search, or the map does not move.
		HostGeocoder.add("Keizersgracht", "100", "Amsterdam", 52.3770, 4.8870);
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.findViewById(R.id.location_search_input_fake).performClick();
		((TextView) main.findViewById(R.id.location_search_input)).setText("Amsterdam");
		((TextView) main.findViewById(R.id.location_search_input2)).setText("Keizersgracht 100");
		main.findViewById(R.id.current_location_search).performClick();
		// GeoPoint is in microdegrees: 52.3770 × 1 000 000 = 52377000. Twenty steps give up to 2 s
		// of main-looper time.
		assertTrue(host.runUntil(() -> main.mapView.getMapCenter().equals(new GeoPoint(52377000, 4887000)), 20));
		assertEquals("Keizersgracht 100, Amsterdam", ((TextView) main.findViewById(R.id.location_search_input_fake)).getText().toString());
	}

	@Test
	public void aPickupFromTheRideHistoryFillsTheOrderPanel() throws Exception {
		HostGeocoder.add("Rokin", "12", "Amsterdam", 52.3690, 4.8930);
		Host.storedRide(77, "completed", "Rokin 12", "Amsterdam");
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.onFavorites(null);
		// The history dialog is read only after the favorites task has finished.
		assertTrue(host.runUntil(() -> main.fetchFavorites.getStatus() == AsyncTask.Status.FINISHED, 20));
		AlertDialog history = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(history.getListView().getAdapter().getCount() >= 1);
		// The first row is the stored ride 77.
		org.robolectric.Shadows.shadowOf(history).clickOnItem(0);
		assertTrue(host.runUntil(() -> main.mapView.getMapCenter().equals(new GeoPoint(52369000, 4893000)), 20));
		assertEquals("Rokin 12", ((TextView) main.findViewById(R.id.menuoverlay_street)).getText().toString());
		assertEquals("Amsterdam", ((TextView) main.findViewById(R.id.menuoverlay_city)).getText().toString());
	}

	@Test
	public void aPickupWithoutAStreetFromTheHistoryFillsItsCity() throws Exception {
		// A null street with only a city.
		Host.storedRide(78, "completed", null, "Haarlem");
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.onFavorites(null);
		assertTrue(host.runUntil(() -> main.fetchFavorites.getStatus() == AsyncTask.Status.FINISHED, 20));
		org.robolectric.Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// One step lets the click's posted work run before the fields are read.
		host.step();
		assertEquals("Haarlem", ((TextView) main.findViewById(R.id.menuoverlay_city)).getText().toString());
		// With no street, the street field is left empty rather than showing null.
		assertEquals("", ((TextView) main.findViewById(R.id.menuoverlay_street)).getText().toString());
	}
}
