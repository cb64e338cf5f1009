/*
 * A fake Geocoder for Robolectric. Tests add addresses to a static list, so every address added
 * stays there for all later lookups. getFromLocation returns the one nearest address, and only if
 * it lies within 0.01 degrees. getFromLocationName returns each address whose "street number" and
 * city both occur in the query.
 */
package tmc.taxiid.client;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's Geocoder: it knows the addresses that the run gives it, finds one by "street
 * number, city" and answers the nearest one for a point.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
	private static final List<Address> addresses = new ArrayList<Address>();

	public static void add(String street, String number, String city, double lat, double lon) {
		Address a = new Address(Locale.getDefault());
		a.setThoroughfare(street);
		a.setSubThoroughfare(number);
		a.setLocality(city);
		a.setLatitude(lat);
		a.setLongitude(lon);
		addresses.add(a);
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		Address nearest = null;
		for (Address a : addresses)
			if (nearest == null || distance(a, latitude, longitude) < distance(nearest, latitude, longitude))
				nearest = a;
		if (nearest != null && distance(nearest, latitude, longitude) < 0.01)
			found.add(nearest);
		return found;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults) {
		List<Address> found = new ArrayList<Address>();
		String name = locationName.toLowerCase(Locale.ROOT);
		for (Address a : addresses)
			if (found.size() < maxResults && name.contains((a.getThoroughfare() + " " + a.getSubThoroughfare()).toLowerCase(Locale.ROOT))
					&& name.contains(a.getLocality().toLowerCase(Locale.ROOT)))
				found.add(a);
		return found;
	}

	private static double distance(Address a, double lat, double lon) {
		// The distance is in raw degrees of latitude and longitude, not metres, which is the unit
		// the 0.01 limit uses.
		return Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon);
	}
}
