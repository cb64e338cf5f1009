package tmc.taxiid.client.data;

import java.io.Serializable;

import com.google.android.maps.GeoPoint;

/**
 * Something with a place on the map: a taxi, a stand or a company. entityName tells the kinds
 * apart in the map's overlay items.
 */
public class LocationEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	public long id;
	public long gpsid;
	public String name = "";
	public final String entityName;
	public double latitude;
	public double longitude;
	/** Distance to the pickup point, as the server gives it. */
	public double distance;

	/** Made from latitude and longitude when first needed; GeoPoint is not serializable. */
	public transient GeoPoint geopoint;

	public LocationEntity(String entityName) {
		this.entityName = entityName;
	}
}
