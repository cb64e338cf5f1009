package tmc.taxiid.client.data;

public class Bedrijf extends LocationEntity {

	/**
	 * Fixed value keeps previously serialized Bedrijf objects readable as long as later field
	 * changes stay compatible.
	 */
	private static final long serialVersionUID = 8515869314656448353L;

	/* Rating, servicelevel, ... */
	public float rating;

	/* City */
	public String city = "";

	/* EuroSigns */
	public int eurosigns;

	/* Name of the company */
	public String name = "";

	/* Phone */
	public String phone = "";
	
	/* Milieu */
	public int milieu;
	
	/* Type Voertuig */
	public int voertuig;
	
	public Bedrijf(){
		super("Bedrijf");
	}
	
	
}
