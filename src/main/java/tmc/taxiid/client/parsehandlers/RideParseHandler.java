/*
 * Fills one Ride from the field elements of a SAX stream and stores it in the bundle under "rit".
 * startElement records each tag name as the current field while the base class's in_result flag is
 * false, and endElement clears it. characters maps the field name onto a property of the ride or
 * of its embark, disembark, person, driver or car object, parsing numbers and dates from the base
 * class's text and appending string chunks for several fields. onCreateBundle tidies the pickup
 * time and date before the ride is stored.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.acra.ErrorReporter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.Ride;

/**
 * Handlert de parsing van de gegeven rit.
 * 
 * 
 */
public class RideParseHandler extends BundleParseHandler {
	/**
	 * Nothing in this class adds to rides, so getIntegerParam returns 0 unless other code fills
	 * it.
	 */
	protected ArrayList<Ride> rides = new ArrayList<Ride>();
	/**
	 * A single Ride per handler; a second rit in the same stream writes over this same object's
	 * fields.
	 */
	protected Ride currentRide = new Ride();

	protected String currentRideTag = null;
	/**
	 * in_ritten and in_rit start true and nothing here changes them, so the guard in characters
	 * passes whenever a field is set.
	 */
	protected boolean in_ritten = true;
	protected boolean in_rit = true;
	protected String in_rit_veld = null;

	/**
	 * Used for est_min_pickup and datum; SimpleDateFormat keeps parse state, so one instance
	 * serves one parse at a time.
	 */
	protected SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	@Override
	public void onCreateBundle(Bundle icicle) {
		// Negative epoch times count as absent. If only one of pickupTime and datum remains, it is
		// copied into the other, so a ride with only datum gets that as its pickup time too.
		if (currentRide.pickupTime != null
				&& currentRide.pickupTime.getTime() < 0L) {
			currentRide.pickupTime = null;
		}

		if (currentRide.datum != null && currentRide.datum.getTime() < 0L) {
			currentRide.datum = null;
		}

		if (currentRide.pickupTime == null && currentRide.datum != null) {
			currentRide.pickupTime = currentRide.datum;
		} else if (currentRide.pickupTime != null && currentRide.datum == null) {
			currentRide.datum = currentRide.pickupTime;
		}

		icicle.putSerializable("rit", currentRide);
	}

	@Override
	public int getIntegerParam() {
		return this.rides.size();
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);

		if (in_ritten && in_rit) {
			if (in_rit_veld != null) {
				if (in_rit_veld.equalsIgnoreCase("rit_id")) {
					currentRide.id = Long.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("dep_city")) {
					currentRide.embark.city = text;
				} else if (in_rit_veld.equalsIgnoreCase("dep_adress")) {
					currentRide.embark.address = text;
				} else if (in_rit_veld.equalsIgnoreCase("arr_city")) {
					currentRide.disembark.city = text;
				} else if (in_rit_veld.equalsIgnoreCase("arr_adress")) {
					currentRide.disembark.address = text;
				} else if (in_rit_veld.equalsIgnoreCase("est_min_pickup")) {
					// Text that does not match the pattern leaves the previous value in place; the
					// error is reported silently through ACRA and logged, and parsing goes on.
					try {
						currentRide.pickupTime = dfmt.parse(text);
					} catch (ParseException e) {
						ErrorReporter.getInstance().handleSilentException(e);
						Log.e("BundleParseHandler", "rit.est_min_pickup", e);
					}
				} else if (in_rit_veld.equalsIgnoreCase("aantal_personen")) {
					currentRide.persons = Integer.valueOf(text);
				}

				else if (in_rit_veld.equalsIgnoreCase("klant_id")) {
					currentRide.person.id = text;
				} else if (in_rit_veld.equalsIgnoreCase("contactpersoon")) {
					currentRide.person.fullname = text;
				} else if (in_rit_veld.equalsIgnoreCase("telefoon")) {
					currentRide.person.phonenr = text;
				}

				else if (in_rit_veld.equalsIgnoreCase("ritstatus")
						|| in_rit_veld.equalsIgnoreCase("status")) {
					currentRide.status = text;
				}

				else if (in_rit_veld.equalsIgnoreCase("car_id")) {
					// The car id is written both to the car and to the ride's own carId.
					currentRide.car.id = currentRide.carId = Long.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("gps_id")) {
					currentRide.gpsId = text;
				} else if (in_rit_veld.equalsIgnoreCase("latitude")) {
					currentRide.latitude = Double.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("longitude")) {
					currentRide.longitude = Double.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("opmerking")) {
					currentRide.comment = text;
				}

				else if (in_rit_veld.equalsIgnoreCase("datum")) {
					try {
						currentRide.datum = dfmt.parse(text);
					} catch (ParseException e) {
						ErrorReporter.getInstance().handleSilentException(e);
						Log.e("BundleParseHandler", "rit.datum", e);
					}
				} else if (in_rit_veld.equalsIgnoreCase("time_accepted")) {
					// These time fields are kept as raw text, appended across chunks and never
					// parsed.
					if (currentRide.timeAccepted == null) {
						currentRide.timeAccepted = String.valueOf(ch, start,
								length);
					} else {
						currentRide.timeAccepted = currentRide.timeAccepted
								+ String.valueOf(ch, start, length);
					}
				} else if (in_rit_veld.equalsIgnoreCase("time_client_pickup")) {
					if (currentRide.clientPickup == null) {
						currentRide.clientPickup = String.valueOf(ch, start,
								length);
					} else {
						currentRide.clientPickup = currentRide.clientPickup
								+ String.valueOf(ch, start, length);
					}
				} else if (in_rit_veld.equalsIgnoreCase("est_traveltime")) {
					if (currentRide.travelTime == null) {
						currentRide.travelTime = String
								.valueOf(ch, start, length);
					} else {
						currentRide.travelTime = currentRide.travelTime
								+ String.valueOf(ch, start, length);
					}
				}

				else if (in_rit_veld.equalsIgnoreCase("driver_naam")) {
					// Driver fields are appended to whatever value the driver object already
					// holds.
					currentRide.driver.fullname = currentRide.driver.fullname
							+ String.valueOf(ch, start, length);
				} else if (in_rit_veld.equalsIgnoreCase("driver_email")) {
					currentRide.driver.email = currentRide.driver.email
							+ String.valueOf(ch, start, length);
				} else if (in_rit_veld.equalsIgnoreCase("driver_telefoon")) {
					currentRide.driver.phonenr = currentRide.driver.phonenr
							+ String.valueOf(ch, start, length);
				}

				else if (in_rit_veld.equalsIgnoreCase("license_plate")) {
					// Each licence plate chunk is upper-cased before it is appended.
					currentRide.car.licencePlate = currentRide.car.licencePlate
							+ String.valueOf(ch, start, length).toUpperCase();
				} else if (in_rit_veld.equalsIgnoreCase("person_capacity")) {
					currentRide.car.personsCapacity = Integer.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("color")) {
					currentRide.car.color = text;
				} else if (in_rit_veld.equalsIgnoreCase("construction_year")) {
					currentRide.car.constructionYear = Integer.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("brand")) {
					currentRide.car.brand = text;
				} else if (in_rit_veld.equalsIgnoreCase("type")) {
					currentRide.car.type = text;
				} else if (in_rit_veld.equalsIgnoreCase("co2")) {
					currentRide.car.co2 = text;
				} else if (in_rit_veld.equalsIgnoreCase("energy_label")) {
					currentRide.car.energyLabel = text;
				} else if (in_rit_veld.equalsIgnoreCase("catalogue_value")) {
					currentRide.car.catalogueValue = Long.valueOf(text).longValue();
				} else if (in_rit_veld.equalsIgnoreCase("wheelchair")) {
					// Only "y" or "Y" gives true; any other text gives false.
					currentRide.car.wheelchair = text.equalsIgnoreCase("y");
				}
				
				else if(in_rit_veld.equalsIgnoreCase("opmerking")){
					currentRide.comment = text;
				}
				
				else if (in_rit_veld.equals("share_facebook")) {
					// The share tags are matched case-sensitively and only the first character of
					// the chunk is tested. Bits are facebook 8, twitter 4, email 2 and sms 1, so
					// "y" for facebook and sms gives 9.
					if(ch[start] == 'y'){
						currentRide.sharingOptions |= 8;
					}
				}
				else if (in_rit_veld.equals("share_twitter")) {
					if(ch[start] == 'y'){
						currentRide.sharingOptions |= 4;
					}
				}
				else if (in_rit_veld.equals("share_email")) {
					if(ch[start] == 'y'){
						currentRide.sharingOptions |= 2;
					}
				}
				else if (in_rit_veld.equals("share_sms")) {
					if(ch[start] == 'y'){
						currentRide.sharingOptions |= 1;
					}
				}

				else if (in_rit_veld.equalsIgnoreCase("company_name")) {
					// Company name and partner code start as null, so the first chunk replaces
					// them and later chunks are appended.
					if (currentRide.car.companyName == null)
						currentRide.car.companyName = String.valueOf(ch,
								start, length);
					else
						currentRide.car.companyName = currentRide.car.companyName
								+ String.valueOf(ch, start, length);

				} else if (in_rit_veld.equalsIgnoreCase("partner_code")) {
					if (currentRide.car.pin == null)
						currentRide.car.pin = String.valueOf(ch, start, length);
					else
						currentRide.car.pin = currentRide.car.pin
								+ String.valueOf(ch, start, length);
				} else if (in_rit_veld.equalsIgnoreCase("rating")) {
					currentRide.rating = Integer.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("rating_text")) {
					if (currentRide.rating_text == null) {
						currentRide.rating_text = String.valueOf(ch, start,
								length);
					} else {
						currentRide.rating_text = currentRide.rating_text
								+ String.valueOf(ch, start, length);
					}
				} else if (in_rit_veld.equalsIgnoreCase("current_speed")) {
					currentRide.speed = Float.valueOf(text);
				}


			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Field names are tracked only while the base class's in_result is false, so tags inside a
		// result element are not mapped onto the ride.
		if(! in_result){
			in_rit_veld = localName;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if(! in_result){	
			// Any end tag clears the field, so text after a nested closing tag is not assigned to
			// the outer field.
			in_rit_veld = null;
		}
	}

	@Override
	public void onCreate() {
		customBundle = true;
	}
}
