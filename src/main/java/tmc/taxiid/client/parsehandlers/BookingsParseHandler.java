/*
 * Builds a list of Ride objects from a reply in which a ritten element holds rit elements, each
 * with one child element per ride field. startElement tracks whether parsing is inside ritten,
 * inside a rit, and which field element is open. characters routes that field's text into the
 * current Ride. endElement fills missing dates, settles the status and clears the per-ride state
 * when a rit closes. The list is returned wrapped in a BookingsResult from getObject, and its size
 * from getIntegerParam.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.acra.ErrorReporter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Ride;

public class BookingsParseHandler extends BundleParseHandler {
	      
    /**
     * In document order. Each Ride is added as soon as its rit opens, so a rit missing some fields
     * still appears with those fields unset.
     */
    protected ArrayList<Ride> rides = new ArrayList<Ride>();
    /**
     * Non-null only between the start and end of a rit element.
     */
    protected Ride currentRide = null;
    protected boolean in_ritten = false;
    protected boolean in_rit = false;
    /**
     * Local name of the field element open inside the current rit, or null between fields.
     */
    protected String in_rit_veld = null;
    /**
     * Used for the timestamp fields. A SimpleDateFormat holds parse state, so each handler has its
     * own instance.
     */
    protected SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Text of the two status elements of the current rit, kept apart until endElement chooses
     * between them; both are reset after every rit.
     */
    String ritstatus;
    String status;
    
    /**
     * Runs from the base constructor, before this class's own field initializers. With
     * customBundle false, getBundle never calls onCreateBundle, so the ride list is read through
     * getObject instead.
     */
    @Override
    public void onCreate() {
	    	customBundle=false;
	    	customObject=true;
    }
    
    /**
     * Refers to the handler's own list rather than a copy.
     */
    public static class BookingsResult {
    		public BookingsResult(ArrayList<Ride> theRides) {
    			rides = theRides;
    		}
    		public ArrayList<Ride> rides;
    }
    
    @Override
	public void onCreateBundle(Bundle icicle) {
		icicle.putSerializable("ritten", rides);
	}
    
    @Override
    public int getIntegerParam() { return rides.size();}

	/**
	 * The base call first appends this chunk to text. Fields assigned from text therefore hold the
	 * whole text seen so far, while the other fields append chunk by chunk; both end up with the
	 * full value. Numeric fields are parsed on every chunk, and a non-numeric value makes valueOf
	 * throw NumberFormatException, which is not caught here.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		if (in_ritten && in_rit ) {
			if (in_rit_veld != null) {
				if ( in_rit_veld.equalsIgnoreCase("rit_id")) {
					this.currentRide.id = Long.valueOf(text);
				} else if ( in_rit_veld.equalsIgnoreCase("dep_city")) {
					if (this.currentRide.embark.city == null) {
						this.currentRide.embark.city = String.valueOf(ch, start, length);
					} else {
						this.currentRide.embark.city += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("dep_adress")) {
					if (this.currentRide.embark.address == null) {
						this.currentRide.embark.address = String.valueOf(ch, start, length);
					} else {
						this.currentRide.embark.address += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("arr_city")) {
					if (this.currentRide.disembark.city == null) {
						this.currentRide.disembark.city = String.valueOf(ch, start, length);
					} else {
						this.currentRide.disembark.city += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("arr_adress")) {
					this.currentRide.disembark.address = text;
				} else if ( in_rit_veld.equalsIgnoreCase("est_min_pickup")) {
					try {
						// A failed parse is reported through ErrorReporter without stopping the
						// parse, and the field keeps what it already held.
						this.currentRide.pickupTime = dfmt.parse(text);
					} catch (ParseException e) {
						ErrorReporter.getInstance().handleSilentException(e);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("aantal_personen")) {
					this.currentRide.persons = Integer.valueOf(text);
				} else if ( in_rit_veld.equalsIgnoreCase("klant_id")) {
					this.currentRide.person.id = text;
				} else if ( in_rit_veld.equalsIgnoreCase("contactpersoon")) {
					if (this.currentRide.person.fullname == null) {
						this.currentRide.person.fullname = String.valueOf(ch, start, length);
					} else {
						this.currentRide.person.fullname += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("telefoon")) {
					if (this.currentRide.person.phonenr == null) {
						this.currentRide.person.phonenr = String.valueOf(ch, start, length);					
					} else {
						this.currentRide.person.phonenr += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("status")) {
					if (this.status == null) {
						this.status = String.valueOf(ch, start, length);
					} else {
						this.status += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("ritstatus")) {
					if (this.ritstatus == null) {
						this.ritstatus = String.valueOf(ch, start, length);						
					} else {
						this.ritstatus += String.valueOf(ch, start, length);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("car_id")) {
					this.currentRide.carId = Long.valueOf(text);
				} else if ( in_rit_veld.equalsIgnoreCase("gps_id")) {
					this.currentRide.gpsId = text;
				} else if ( in_rit_veld.equalsIgnoreCase("latitude")) {
					currentRide.latitude = Double.valueOf(text);
				} else if ( in_rit_veld.equalsIgnoreCase("longitude")) {
					currentRide.longitude = Double.valueOf(text);
				} else if ( in_rit_veld.equalsIgnoreCase("opmerking")) {
					currentRide.comment = text;
				}else if ( in_rit_veld.equalsIgnoreCase("datum")) {
					try {
						currentRide.datum = dfmt.parse(text);
					} catch (ParseException e) {
						ErrorReporter.getInstance().handleSilentException(e);
					}
				} else if ( in_rit_veld.equalsIgnoreCase("time_accepted")) {
					currentRide.timeAccepted = text;
				} else if ( in_rit_veld.equalsIgnoreCase("time_client_pickup")) {
					currentRide.clientPickup = text;
				} else if ( in_rit_veld.equalsIgnoreCase("est_traveltime")) {
					currentRide.travelTime = text;
				} else if ( in_rit_veld.equals("share_facebook")) {
					if ( ch[start] == 'y') {
						currentRide.sharingOptions |= 8;
					}
				} else if ( in_rit_veld.equals("share_twitter")) {
					if ( ch[start] == 'y') {
						currentRide.sharingOptions |= 4;
					}
				} else if ( in_rit_veld.equals("share_email")) {
					if ( ch[start] == 'y') {
						currentRide.sharingOptions |= 2;
					}
				} else if ( in_rit_veld.equals("share_sms")) {
					if ( ch[start] == 'y') {
						currentRide.sharingOptions |= 1;
					}
				} else if (in_rit_veld.equalsIgnoreCase("rating")) {
					currentRide.rating = Integer.valueOf(text);
				} else if (in_rit_veld.equalsIgnoreCase("rating_text")) { 
					if (currentRide.rating_text == null) {
						currentRide.rating_text = String.valueOf(ch, start, length); 
					} else {
						currentRide.rating_text += String.valueOf(ch, start, length);
					}
				} else if (in_rit_veld.equalsIgnoreCase("current_speed")) { 
					currentRide.speed = Float.valueOf(text); 
				}
			}
		}
	}
	
	/**
	 * Inside a rit, any element that is not another rit start becomes the current field, including
	 * elements nested within a field.
	 */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes)
			throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("ritten")) {
			this.in_ritten = true;
		} else if (in_ritten && !in_rit && localName.equalsIgnoreCase("rit")) {
			currentRide = new Ride();
			rides.add(currentRide);
			in_rit = true;
		} else if (in_ritten && in_rit) {
			in_rit_veld = localName;
		}
	}

	/**
	 * A field closes only when its end tag equals the stored name exactly, case included. Closing
	 * a rit finalizes the current Ride.
	 */
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("ritten")) {
			this.in_ritten = false;
		} else if (in_ritten && in_rit &&localName.equalsIgnoreCase("rit")) {
			// A negative time, meaning a moment before the epoch, is treated as absent.
			if (currentRide.pickupTime != null && currentRide.pickupTime.getTime() < 0) {
				currentRide.pickupTime = null;
			}
			if (currentRide.datum != null && currentRide.datum.getTime() < 0) {
				currentRide.datum = null;
			}
			// When only one of the two dates is present, both fields end up pointing at the same
			// Date object.
			if (currentRide.pickupTime == null && currentRide.datum != null)
				currentRide.pickupTime = currentRide.datum;
			else if (currentRide.pickupTime != null && currentRide.datum == null)
				currentRide.datum = currentRide.pickupTime;
			
			// ritstatus takes precedence when both are present, either one is used when it is the
			// only one, and "unknown" is used when neither appears.
			if (status == null && ritstatus != null) {
				currentRide.status = ritstatus;				
			} else if (status != null && ritstatus == null) {
				currentRide.status = status;
			} else if (status != null && ritstatus != null) {
				currentRide.status = ritstatus;
			} else {
				currentRide.status = "unknown";
			}
			status = null;
			ritstatus = null;
			
			currentRide = null;
			in_rit=false;
		} else if (in_ritten && in_rit && localName.equals(in_rit_veld) ) {
			in_rit_veld = null;
		}
	}

	/**
	 * Returns a new wrapper on every call, always around the same list.
	 */
	@Override
	public Object getObject() {
		return new BookingsResult(rides);
	}
}
