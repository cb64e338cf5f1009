package tmc.taxiid.client.data;

import java.io.Serializable;
import java.util.Date;

/**
 * A ride of the client: where it starts and ends, who orders it, the taxi and driver that take
 * it, and its status. Kept serialized in the rides database.
 */
public class Ride implements Serializable {

	private static final long serialVersionUID = 1L;

	/** A pickup or drop-off point. */
	public static class Point implements Serializable {
		private static final long serialVersionUID = 1L;

		public String address = "";
		public String city = "";
		public double latitude = Double.NaN;
		public double longitude = Double.NaN;
	}

	/** The client or the driver. */
	public static class Person implements Serializable {
		private static final long serialVersionUID = 1L;

		public String id = "";
		public String fullname = "";
		public String phonenr = "";
		public String email = "";
	}

	public long id;
	public String status;
	public Point embark = new Point();
	public Point disembark = new Point();
	public Person person = new Person();
	public Person driver = new Person();
	public Car car = new Car();
	public Long carId;
	public String gpsId;
	public double latitude = Double.NaN;
	public double longitude = Double.NaN;
	public float speed;
	public int persons = -1;
	public Date pickupTime;
	public Date datum;
	public String timeAccepted;
	public String clientPickup;
	public String travelTime;
	public String comment;
	/** Bits: 8 Facebook, 4 Twitter, 2 e-mail, 1 SMS. */
	public int sharingOptions;
	public int rating;
	public String rating_text;

	public Ride() {
	}

	public Ride(Ride ride) {
		fillIn(ride);
	}

	/** Takes over every field of the given ride. */
	public void fillIn(Ride ride) {
		id = ride.id;
		status = ride.status;
		embark = ride.embark;
		disembark = ride.disembark;
		person = ride.person;
		driver = ride.driver;
		car = ride.car;
		carId = ride.carId;
		gpsId = ride.gpsId;
		latitude = ride.latitude;
		longitude = ride.longitude;
		speed = ride.speed;
		persons = ride.persons;
		pickupTime = ride.pickupTime;
		datum = ride.datum;
		timeAccepted = ride.timeAccepted;
		clientPickup = ride.clientPickup;
		travelTime = ride.travelTime;
		comment = ride.comment;
		sharingOptions = ride.sharingOptions;
		rating = ride.rating;
		rating_text = ride.rating_text;
	}
}
