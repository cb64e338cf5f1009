/*
 * Robolectric tests of the main map screen, run through the host from AppTest. Each test starts
 * the screen at a point, clicks views or taps the map at a marker's pixel position, and then polls
 * with host.runUntil while the app's loads finish. They cover the help overlay of the first start,
 * reloading of the area's taxis after zoom and pan, centring on the own location with its geocoded
 * address, the popups of taxi and company markers, and the favourite star. tap and item find
 * overlay items of one marker type in freeAreaTaxisOverlay.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import com.google.android.maps.GeoPoint;

import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.map.BrandedTaxiMarkerPopup;
import tmc.taxiid.client.map.CompanyMarkerPopup;
import tmc.taxiid.client.map.MarkerPopup;
import tmc.taxiid.client.map.TaxiMarkerPopup;
import tmc.taxiid.client.map.TaxiMarkerOverlayItem;

/** The help, the map and its popups. */
public class MainScreenTest extends AppTest {
	@Test
	public void aTapHidesTheHelpOfTheFirstStart() throws Exception {
		// The position is set before launch, so the first start already has a location.
		Host.locate(52.3702, 4.8952);
		host.launch();
		host.runUntil(() -> host.activity instanceof ClientMainActivity, 100);
		View help = host.activity.findViewById(R.id.map_helpoverlay);
		// At a first start the help overlay is expected to be up until it is clicked.
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertEquals(View.GONE, help.getVisibility());
	}

	@Test
	public void zoomAndPanReloadTheVisibleArea() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		int zoom = main.mapView.getZoomLevel();
		main.findViewById(R.id.mainbutton_minus).performClick();
		// A condition that never holds lets runUntil go to its limit of 10, giving the zoom time
		// to take effect.
		host.runUntil(() -> false, 10);
		assertTrue(main.mapView.getZoomLevel() < zoom);
		host.runUntil(() -> main.freeAreaTaxisOverlay.getOverlayItems().size() > 0, 30);
		// The list reference is kept, so the later check waits for a new list object rather than
		// for a change in size.
		Object loaded = main.freeAreaTaxisOverlay.getOverlayItems();
		GeoPoint center = main.mapView.getMapCenter();
		// The drag moves the map from pixel (100, 200) to (120, 80), which should shift the centre
		// and cause a reload.
		Host.drag(main.mapView, 100, 200, 120, 80);
		assertNotEquals(center, main.mapView.getMapCenter());
		assertTrue(host.runUntil(() -> main.freeAreaTaxisOverlay.getOverlayItems() != loaded, 30));
	}

	@Test
	public void myLocationAndTheAddressOfThePickupPoint() throws Exception {
		HostGeocoder.add("Damrak", "1", "Amsterdam", 52.3760, 4.8970);
		ClientMainActivity main = host.startAt(52.3760, 4.8970);
		// GeoPoint takes microdegrees: 52300000, 4800000 is 52.3, 4.8, away from the located
		// point, so the button has to move the map back.
		main.mapView.getController().setCenter(new GeoPoint(52300000, 4800000));
		main.findViewById(R.id.current_location_button).performClick();
		// 52376000, 4897000 is the located point 52.3760, 4.8970.
		assertTrue(host.runUntil(() -> main.mapView.getMapCenter().equals(new GeoPoint(52376000, 4897000)), 20));
		// The fake geocoder finds Damrak 1 at distance zero from the centre, so the pickup field
		// should show it as "street number, city".
		assertTrue(host.runUntil(() -> ((TextView) main.findViewById(R.id.location_search_input_fake)).getText()
				.toString().equals("Damrak 1, Amsterdam"), 40));
	}

	@Test
	public void tappedTaxisShowTheirPopups() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.findViewById(R.id.mainbutton_minus).performClick();
		// Zooming out brings both marker types "0" and "1" into the area before any tap is tried.
		assertTrue(host.runUntil(() -> StartUpTest.types(main).contains("0") && StartUpTest.types(main).contains("1"), 40));
		Car taxi = tap(main, 0, TaxiMarkerPopup.class);
		// The popup's driver name has to be that of the car whose marker was tapped.
		assertEquals(taxi.drivername, ((TextView) main.popup.getContentView().findViewById(R.id.drivername)).getText());
		Car branded = tap(main, 1, BrandedTaxiMarkerPopup.class);
		assertEquals(branded.drivername, ((TextView) main.popup.getContentView().findViewById(R.id.drivername)).getText());
	}

	/** Taps the markers of the type until one, not hidden under another, shows its popup. */
	static Car tap(ClientMainActivity main, int type, Class<?> popup) {
		for (Object item : main.freeAreaTaxisOverlay.getOverlayItems())
			if (((TaxiMarkerOverlayItem) item).type == type) {
				// The item's point is projected to screen pixels, as it lies in the current view.
				Point p = main.mapView.getProjection().toPixels(((TaxiMarkerOverlayItem) item).getPoint(), null);
				Host.tap(main.mapView, p.x, p.y - 5);
				// When another marker lies on top of this one, the tap opens the other marker's
				// popup or none, so the loop goes on to the next item of the type.
				if (popup.isInstance(main.popup))
					return (Car) ((TaxiMarkerOverlayItem) item).entity;
			}
		// Failing here means that no item of the type opened a popup of the requested class.
		throw new AssertionError("no " + popup.getSimpleName());
	}

	@Test
	public void aPopupShowsACarWhoseValuesTheServerLeftOut() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		// Only the position is set, and every other field of the car keeps its default value, to
		// show that the popup copes with them.
		Car car = new Car();
		car.latitude = 52.3702;
		car.longitude = 4.8952;
		MarkerPopup popup = MarkerPopup.createPopup(main, new TaxiMarkerOverlayItem(new GeoPoint(52370200, 4895200), car));
		popup.showPopup(main.mapView);
		assertTrue(popup.isShowing());
	}

	/**
	 * Returns the first item of the marker type, or null while none has loaded.
	 */
	private static TaxiMarkerOverlayItem item(ClientMainActivity main, int type) {
		for (Object item : main.freeAreaTaxisOverlay.getOverlayItems())
			if (((TaxiMarkerOverlayItem) item).type == type)
				return (TaxiMarkerOverlayItem) item;
		return null;
	}

	@Test
	public void aTappedCompanyShowsItsPopupAndCanBeCalled() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.findViewById(R.id.mainbutton_minus).performClick();
		host.runUntil(() -> false, 10);
		// The tap further down expects a CompanyMarkerPopup for an item of type 3.
		assertTrue(host.runUntil(() -> item(main, 3) != null, 30));
		TaxiMarkerOverlayItem company = item(main, 3);
		Point p = main.mapView.getProjection().toPixels(company.getPoint(), null);
		Host.tap(main.mapView, p.x, p.y - 5);
		assertTrue(main.popup instanceof CompanyMarkerPopup);
		assertTrue(main.popup.isShowing());
		String phone = ((TextView) main.popup.getContentView().findViewById(R.id.popup_bedrijf_telefoon)).getText().toString();
		// The phone number shown is expected to start with "020".
		assertTrue(phone.startsWith("020"));
		main.popup.getContentView().findViewById(android.R.id.button1).performClick();
		host.step();
		// The call button should start a tel: intent with exactly the number the popup shows, as
		// the first intent in host.outside.
		assertEquals("tel:" + phone, host.outside.get(0).getDataString());
	}

	@Test
	public void theStarOfABrandedTaxiAddsAndRemovesItsCompany() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		main.findViewById(R.id.mainbutton_minus).performClick();
		assertTrue(host.runUntil(() -> StartUpTest.types(main).contains("1"), 40));
		Car taxi = tap(main, 1, BrandedTaxiMarkerPopup.class);
		View star = main.popup.getContentView().findViewById(R.id.popup_voegtoe);
		star.performClick();
		// The first click on the star should leave exactly one entry in the app's favourites, with
		// the id of the taxi's company_id.
		assertTrue(host.runUntil(() -> Host.app().getMijnTaxis().size() == 1, 30));
		assertEquals(Long.valueOf(taxi.company_id), Host.app().getMijnTaxis().get(0).id);
		// A second click on the same star should remove that entry again.
		star.performClick();
		assertTrue(host.runUntil(() -> Host.app().getMijnTaxis().isEmpty(), 30));
	}

	@Test
	public void theStarOfATaxiWithoutACodeStaysOff() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		// The car is branded but has no pin and no id, so it has none of the codes that the star
		// would need.
		Car car = new Car();
		car.branded = true;
		car.latitude = 52.3702;
		car.longitude = 4.8952;
		MarkerPopup popup = MarkerPopup.createPopup(main, new TaxiMarkerOverlayItem(new GeoPoint(52370200, 4895200), car));
		popup.showPopup(main.mapView);
		popup.getContentView().findViewById(R.id.popup_voegtoe).performClick();
		assertTrue(!car.is_favo);
		// Neither is the car marked favourite nor does request code 141 go out.
		assertTrue(!host.requests.contains(141));
	}
}
