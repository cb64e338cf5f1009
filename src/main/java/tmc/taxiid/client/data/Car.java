package tmc.taxiid.client.data;

public class Car extends LocationEntity {

	/**
	 * Fixed value keeps previously serialized Car objects readable as long as later field changes
	 * stay compatible.
	 */
	private static final long serialVersionUID = -1637379432739294847L;

	public long company_id;
	
	public boolean active;
	
	public String pin;
	public String brandname;
	public int brandcolor;

	/** * * Company... */
	public String companyName = "";
	public int eurosigns = -1;
	public float rating = -1f;

	public boolean branded;

	public long driver_id;
	public boolean is_favo;

	/**
	 * Boxed, so unlike the other ids this one can be null.
	 */
	public Long rit_id;
	public String drivername;

	public boolean centrale_direct;

	/** ... Company */

	/** * * Cartype ... */

	/* The colour of the car. */
	public String color = "";

	/* The brand of the car, e.g. Mercedes. */
	public String brand = "";

	/* The model of the car, e.g. Sprinter. */
	public String type = "";

	public String licencePlate = "";
	
	/* The year the car was constructed. */
	public int constructionYear;

	/* The Co2 emission of the car. */
	public String co2 = "";

	/* The energy label of the car. */
	public String energyLabel = "";

	/* The catalogue value of the car. */
	public double catalogueValue = -1;

	/* The number of persons (including driver) the car can transport. */
	public int personsCapacity = -1;

	public int energyRating = -1;

	public boolean wheelchair;

	public float speed;

	/** ... Cartype */
	
	public String lname = "";
	
	/*
	 * The status ...
	 */
	public String status = "";

	public int milieu = -1;

	public String vervoertuigtype = "";

	/* The phone of the company */
	public String phone = "";

	public Car() {
		super("Taxi");
	}

	@Override
	public String toString() {
		// Adapters and logs that rely on toString show the licence plate. The result is null when
		// the plate has been set to null.
		return licencePlate;
	}

}
