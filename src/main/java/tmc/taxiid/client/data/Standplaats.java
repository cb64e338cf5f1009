/*
 * A taxi stand: its address, company, status and rating on top of a place on the map.
 */
package tmc.taxiid.client.data;

/**
 * A taxi stand.
 */
public class Standplaats extends LocationEntity {

	private static final long serialVersionUID = 1L;

	public boolean isStation;
	public boolean hasMarker;
	public boolean isPublished;
	public long companyId;
	public String streetName = "";
	public String houseNumber = "";
	public String postalCode = "";
	public String city = "";
	public String status = "";
	public String remark = "";
	public int eurosigns;
	public float rating;

	public Standplaats() {
		// Marks stands among the map's overlay items.
		super("Standplaats");
	}
}
