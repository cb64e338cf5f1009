/*
 * Builds Car, Bedrijf and Standplaats objects from a SAX stream with taxis, bedrijven and
 * standplaatsen sections, and reads a beschikbaarheid flag. startElement opens an entity on its
 * item tag and records each child tag as the current field name. characters converts that field's
 * text onto the open entity. endElement turns any gathered latitude and longitude into numbers and
 * clears the state for that level. Each entity goes both into its own list and into the shared
 * entities list in document order, and onCreateBundle and getObject pass these lists on.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.Standplaats;

public class FreeAreaTaxiParseHandler extends BundleParseHandler{
	/**
	 * Nesting flags for the standplaatsen section and the standplaats item inside it; startElement
	 * sets them and endElement clears them.
	 */
	boolean in_standplaatsen;
	boolean in_standplaats;
	/**
	 * Result of the beschikbaarheid element: true only when its text is "true" in any case.
	 */
	private boolean beschikbaarheid;
	
	/**
	 * Holds every car, bedrijf and standplaats in the order their opening tags appear, next to the
	 * per-type lists below.
	 */
	private ArrayList<LocationEntity> entities = new ArrayList<LocationEntity>();
	private ArrayList<Bedrijf> bedrijven = new ArrayList<Bedrijf>();
	private ArrayList<Standplaats> standplaatsen = new ArrayList<Standplaats>();
	private ArrayList<Car> cars = new ArrayList<Car>();
	
	boolean in_car,
	        in_cars, in_bedrijven, in_bedrijf, in_beschikbaarheid; 
	/**
	 * Each *_veld is the open child tag of its entity kind. veld mirrors whichever one was set
	 * last, so the shared gps_id and coordinate fields can be handled once for all kinds.
	 */
	String in_car_veld, in_standplaats_veld, 
	       in_bedrijf_veld, veld;
	
	/**
	 * Only one of these is non-null while its item is open; endElement nulls each one at its
	 * closing tag.
	 */
	Car currentCar;
	Standplaats currentStandplaats;
	Bedrijf currentBedrijf;
	
	/**
	 * Coordinate text gathered across chunks, parsed into doubles at the next end tag and then
	 * reset to null.
	 */
	String latitudeString;
	String longitudeString;
	
	/**
	 * SAX may deliver one element's text in several chunks. Text fields therefore append, while
	 * the other fields read all the element's text so far.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		super.characters(ch, start, length);
		
		LocationEntity entity = null;
		// Only the first matching section runs, and cars are tested first. Numeric fields parse
		// the whole text so far with valueOf, so empty or non-numeric text throws
		// NumberFormatException.
		if( in_cars && in_car && in_car_veld != null )
		{
			entity = currentCar;
		    if( in_car_veld.equalsIgnoreCase("car_id") )
		    {
		    	currentCar.id = Long.valueOf(text);
		    }
		    else if( in_car_veld.equalsIgnoreCase("rit_id") )
		    {
		    	currentCar.rit_id = Long.valueOf(text);
		    }
		    else if( in_car_veld.equalsIgnoreCase("license_plate") )
		    {
		    	currentCar.licencePlate += String.valueOf(ch, start, length).toUpperCase();
		    }
		    else if(in_car_veld.equalsIgnoreCase("person_capacity"))
		    {
		    	currentCar.personsCapacity = Integer.valueOf(text);
		    }
		    else if(in_car_veld.equalsIgnoreCase("color"))
		    {
		    	currentCar.color += String.valueOf(ch, start, length);
		    }
		    else if(in_car_veld.equalsIgnoreCase("construction_year"))
		    {
		    	currentCar.constructionYear = Integer.valueOf(text);
		    }
		    else if(in_car_veld.equalsIgnoreCase("brand"))
	    	{
		    	currentCar.brand += String.valueOf(ch, start, length);
	    	}
		    else if(in_car_veld.equalsIgnoreCase("type"))
	    	{
		    	currentCar.type += String.valueOf(ch, start, length);
	    	}
		    else if(in_car_veld.equalsIgnoreCase("co2"))
	    	{
		    	currentCar.co2 += String.valueOf(ch, start, length);
	    	}
		    else if(in_car_veld.equalsIgnoreCase("energy_label"))
	    	{
		    	currentCar.energyLabel += String.valueOf(ch, start, length);
	    	}
		    else if(in_car_veld.equalsIgnoreCase("catalogue_value"))
	    	{
		    	currentCar.catalogueValue = Double.valueOf(text);
	    	}
		    else if(in_car_veld.equalsIgnoreCase("wheelchair"))
		    {
		    	// Only the first character of this chunk is checked, and only a lowercase 'y'
		    	// gives true; "Y" or "yes" in another case gives false.
		    	currentCar.wheelchair = ch[start] == 'y' ? true : false;
		    }
		    else if(in_car_veld.equalsIgnoreCase("company_name"))
		    {
		    	if( currentCar.companyName == null )
		    		currentCar.companyName = String.valueOf(ch, start, length);
		    	else
		    		currentCar.companyName += String.valueOf(ch, start, length);
		    }
		    else if(in_car_veld.equalsIgnoreCase("active"))
		    {
		    	currentCar.active = ch[start] == 'y' ? true : false;
		    }
		    else if(in_car_veld.equalsIgnoreCase("driver_id"))
		    {
		    	currentCar.driver_id = Long.valueOf(text);
		    }
		    else if(in_car_veld.equalsIgnoreCase("company_id"))
		    {
		    	currentCar.company_id = Long.valueOf(text);
		    }
		    else if(in_car_veld.equals("status") || in_car_veld.equals("ritstatus"))
		    {
		    	currentCar.active = false;
		    	// True only for the exact word "active" in any case. For example "inactive" or
		    	// "busy" gives false, while the raw text is still kept in status.
		    	currentCar.active = "active".equalsIgnoreCase(text);
		    	currentCar.status = text;
		    }
		    else if(in_car_veld.equals("rating"))
		    {
		    	currentCar.rating = Integer.valueOf(text);
		    }
		    else if(in_car_veld.equals("eurosigns"))
		    {
		    	currentCar.eurosigns = Integer.valueOf(text);
		    }
		    else if( in_car_veld.equals("voertuigtype"))
		    {
		    	currentCar.vervoertuigtype = text;
		    }
		    else if(in_car_veld.equalsIgnoreCase("telefoon") || in_car_veld.equalsIgnoreCase("phone_number") )
		    {
		    	currentCar.phone += String.valueOf(ch, start, length);
		    }
		    else if(in_car_veld.equalsIgnoreCase("name"))
		    {
		    	if( currentCar.name == null )
		    		currentCar.name = String.valueOf(ch, start, length);
		    	else
		    		currentCar.name += String.valueOf(ch, start, length);
		    }
		    else if(in_car_veld.equalsIgnoreCase("lname"))
		    {
		    	if( currentCar.lname == null )
		    		currentCar.lname = String.valueOf(ch, start, length);
		    	else
		    		currentCar.lname += String.valueOf(ch, start, length);
		    }
		    else if(in_car_veld.equalsIgnoreCase("current_speed"))
		    {
		    	currentCar.speed = Float.valueOf(text);
		    }
		    else if(in_car_veld.equalsIgnoreCase("catalogue_value_rating"))
			{
		    	// This writes the same field as catalogue_value, so whichever of the two elements
		    	// comes later in the taxi wins.
		    	currentCar.catalogueValue = Integer.valueOf(text);
			}
		    else if(in_car_veld.equalsIgnoreCase("green"))
			{
		    	currentCar.milieu =Integer.valueOf(text);
			}
		    else if( in_car_veld.equalsIgnoreCase("preferred_color") )
		    {
		    	// The hex text is read as RGB, and the OR sets the alpha byte. For example
		    	// "3366CC" gives 0x003366CC, which becomes 0xFF3366CC, fully opaque.
		    	currentCar.brandcolor = Integer.valueOf(text, 16);
		    	currentCar.brandcolor |= 0xFF000000;
		    }
		    else if( in_car_veld.equalsIgnoreCase("preferred_partner") )
		    {
		    	currentCar.brandname = text;
		    	// branded is only ever set to true here, never back to false; an empty partner
		    	// leaves it as it was.
		    	if( currentCar.brandname != null && currentCar.brandname.length() > 0 )
		    	{
		    		currentCar.branded = true;
		    	}		    	
		    }
		    else if( in_car_veld.equalsIgnoreCase("partner_code") )
		    {
		    	currentCar.pin = text;
		    }
		    else if( in_car_veld.equalsIgnoreCase("distance") )
		    {
		    	currentCar.distance = Double.valueOf(text);
		    }
		    else if( in_car_veld.equalsIgnoreCase("drivername") )
		    {
		    	currentCar.drivername = text;
		    }
		    else if( in_car_veld.equalsIgnoreCase("centrale_select") )
		    {
		    	// Any of y, true, ja, yes or 1, in any case, counts as true; every other value
		    	// gives false.
		    	currentCar.centrale_direct = text.equalsIgnoreCase("y") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("ja") || text.equalsIgnoreCase("yes") || text.equalsIgnoreCase("1") ? true : false;
		    }
		    else if( in_car_veld.equalsIgnoreCase("is_favo") )
		    {
		    	currentCar.is_favo = text.equalsIgnoreCase("y") ? true : false;
		    }
		    
		}
		else if( in_standplaatsen && in_standplaats && in_standplaats_veld != null )
		{
			entity = currentStandplaats;
			if(in_standplaats_veld.equalsIgnoreCase("standplaats_id"))
		    {	   
				currentStandplaats.id = Long.valueOf(text);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("station"))
		    {
		    	// Only "y", in any case, gives true. "n", an empty value or any other text gives
		    	// false, and the same holds for the two flags below.
		    	if(text.equalsIgnoreCase("y"))
		    	{
		    		currentStandplaats.isStation = true;
		    	}
		    	else
		    	{
		    		currentStandplaats.isStation = false;
		    	}
		    	
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("standplaats_markering"))
		    {
		    	if(text.equalsIgnoreCase("y"))
		    	{
		    		currentStandplaats.hasMarker = true;
		    	}
		    	else
		    	{
		    		currentStandplaats.hasMarker = false;
		    	}
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("gepubliceerd"))
		    {
		    	if(text.equalsIgnoreCase("y"))
		    	{
		    		currentStandplaats.isPublished = true;
		    	}
		    	else
		    	{
		    		currentStandplaats.isPublished = false;
		    	}
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("company_id"))
            {
		    	currentStandplaats.companyId = Long.valueOf(text);
            }
		    else if(in_standplaats_veld.equalsIgnoreCase("standplaats_name"))
		    {
		    	currentStandplaats.name += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("straatnaam"))
		    {
		    	currentStandplaats.streetName += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("huisnummer"))
		    {
		    	currentStandplaats.houseNumber += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("postcode"))
		    {
		    	currentStandplaats.postalCode += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("plaats"))
		    {
		    	currentStandplaats.city += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("status"))
		    {
		    	currentStandplaats.status += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("opmerking"))
		    {
		    	currentStandplaats.remark += String.valueOf(ch, start, length);
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("lang_id"))
		    {
		    	// ignored
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("sort"))
		    {
		    	// ignored
		    }
		    else if(in_standplaats_veld.equalsIgnoreCase("eurosigns"))
			{
		    	currentStandplaats.eurosigns = Integer.valueOf(text);
			}
		    else if(in_standplaats_veld.equalsIgnoreCase("rating"))
			{
		    	currentStandplaats.rating = Float.valueOf(text);
			}
		    
		}
		else if( in_bedrijven && in_bedrijf && in_bedrijf_veld != null )
		{
			entity = currentBedrijf;
			
			if(in_bedrijf_veld.equalsIgnoreCase("company_id"))
		    {
		    	currentBedrijf.id = Long.valueOf(text);
		    }
		    else if(in_bedrijf_veld.equalsIgnoreCase("company_name"))
		    {
		    	if( currentBedrijf.name == null )
		    		currentBedrijf.name = String.valueOf(ch, start, length);
		    	else
		    		currentBedrijf.name += String.valueOf(ch, start, length);
		    }
		    else if(in_bedrijf_veld.equalsIgnoreCase("phone_number"))
		    {
		    	currentBedrijf.phone += String.valueOf(ch, start, length);
		    }
		    else if(in_bedrijf_veld.equalsIgnoreCase("company_city"))
		    {
		    	currentBedrijf.city += String.valueOf(ch, start, length);
		    }
		    else if(in_bedrijf_veld.equalsIgnoreCase("eurosigns"))
			{
		    	currentBedrijf.eurosigns = Integer.valueOf(text);
			}
		    else if(in_bedrijf_veld.equalsIgnoreCase("rating"))
			{
		    	currentBedrijf.rating = Float.valueOf(text);
			}
		    else if(in_bedrijf_veld.equalsIgnoreCase("catalogue_value_rating"))
			{
		    	currentBedrijf.voertuig = Integer.valueOf(text);
			}
		    else if(in_bedrijf_veld.equalsIgnoreCase("green"))
			{
		    	currentBedrijf.milieu =Integer.valueOf(text);
			}		    
		}
		else if(in_beschikbaarheid)
		{
			if( "true".equalsIgnoreCase(text) )
			{
				beschikbaarheid = true;
			}
			else
			{
				beschikbaarheid = false;
			}
		}
		// entity is set only in the three branches above, so gps_id and the coordinates are taken
		// only inside an open taxi, bedrijf or standplaats field.
		if( entity != null )
		{
			if( veld.equalsIgnoreCase("gps_id") )
		    {
		    	entity.gpsid = Long.valueOf(text);
		    }
		    else if( veld.equalsIgnoreCase("latitude") )
		    {
		    	// The coordinate text is only joined here across chunks; it is parsed to a double
		    	// in endElement, once the whole number is in.
		    	if( latitudeString == null )
		    	{
		    		latitudeString = String.valueOf(ch, start, length);
		    	}
		    	else
		    	{
		    		latitudeString += String.valueOf(ch, start, length);
		    	}      
		    }
		    else if( veld.equalsIgnoreCase("longitude") )
		    {
		    	if( longitudeString == null )
		    	{
		    		longitudeString = String.valueOf(ch, start, length);
		    	}
		    	else
		    	{
		    		longitudeString += String.valueOf(ch, start, length);
		    	}      
		    }
		}
	}
	
	/**
	 * Branch order matters. While a taxi is open, every child start tag, whatever its name,
	 * becomes a field name, so no bedrijf or standplaats can start inside a taxi. A bedrijf start
	 * is also refused while a standplaats is open.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
		
		if (localName.equalsIgnoreCase("taxis"))
		{
			in_cars = true;
		}
		else if (in_cars && !in_car && localName.equalsIgnoreCase("taxi"))
		{
			// The car is added to both lists when its tag opens, before any of its fields are
			// read, so list order follows document order.
			currentCar = new Car();
	    	cars.add(currentCar);
	    	entities.add(currentCar);
			in_car = true;
		}
		else if (in_cars && in_car)
		{
			in_car_veld = localName;
			veld = in_car_veld;
		}
		else if (localName.equalsIgnoreCase("bedrijven"))
		{
			in_bedrijven = true;
		}
		else if (!in_standplaats && in_bedrijven && !in_bedrijf && localName.equalsIgnoreCase("bedrijf"))
		{
			currentBedrijf = new Bedrijf();
	    	bedrijven.add(currentBedrijf);
	    	entities.add(currentBedrijf);
	    	in_bedrijf = true;
		}
		else if( in_bedrijven && in_bedrijf)
		{
			in_bedrijf_veld = localName;
			veld = in_bedrijf_veld;
		}
		else if (localName.equalsIgnoreCase("standplaatsen"))
		{
			in_standplaatsen = true;
		}
		else if (in_standplaatsen && !in_standplaats && localName.equalsIgnoreCase("standplaats"))
		{
			currentStandplaats = new Standplaats();
	    	standplaatsen.add(currentStandplaats);
	    	entities.add(currentStandplaats);
			in_standplaats = true;
		}
		else if( in_standplaatsen && in_standplaats )
		{
			in_standplaats_veld = localName;
			veld = in_standplaats_veld;
		}
		else if( "beschikbaarheid".equalsIgnoreCase(localName) )
		{
			in_beschikbaarheid = true;
		}
	}
	
	/**
	 * Before updating the nesting state, this applies the gathered coordinates to the open entity.
	 * Because it runs on every end tag, the coordinates are parsed when the latitude or longitude
	 * element itself closes.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		super.endElement(uri, localName, qName);
		LocationEntity entity;
		// When more than one is open, the car is chosen first, then the standplaats, then the
		// bedrijf.
		if( currentCar == null )
		{
			if( currentStandplaats == null )
			{
				entity = currentBedrijf;
			}
			else
				entity = currentStandplaats;
		}
		else
			entity = currentCar;
		
		if( entity != null )
		{
			// Chunks "52.3" and "71" make "52.371", which parses to 52.371. Resetting the string
			// to null keeps the next entity from appending to this value.
			if( latitudeString != null )
			{
				entity.latitude = Double.valueOf(latitudeString);
				latitudeString = null;
			}
			if( longitudeString != null )
			{
				entity.longitude = Double.valueOf(longitudeString);
				longitudeString = null;
			}
		}
		
		if (localName.equalsIgnoreCase("taxis"))
		{
			in_cars = false;
		}
		else if (in_cars && in_car && localName.equalsIgnoreCase("taxi"))
		{
			// Nulling the current car lets the entity choice above fall through to a standplaats
			// or bedrijf for later tags.
			currentCar = null;
			in_car = false;
		}
		else if (in_cars && in_car)
		{
			// Clearing the field at each child's end tag makes characters ignore whitespace or
			// text between fields.
			in_car_veld = null;
			veld = null;
		}
		else if (localName.equalsIgnoreCase("bedrijven"))
		{
			in_bedrijven = false;
		}
		else if( in_bedrijven && in_bedrijf && localName.equalsIgnoreCase("bedrijf") )
		{
			currentBedrijf = null;
			in_bedrijf = false;
		}
		else if( in_bedrijven && in_bedrijf)
		{
			in_bedrijf_veld = null;
			veld = null;
		}
		else if (localName.equalsIgnoreCase("standplaatsen"))
		{
			in_standplaatsen = false;
		}
		else if (in_standplaatsen && in_standplaats && localName.equalsIgnoreCase("standplaats"))
		{
			currentStandplaats = null;
			in_standplaats = false;
		}
		else if( in_standplaatsen && in_standplaats )
		{
			in_standplaats_veld = null;
			veld = null;
		}
		else if( "beschikbaarheid".equalsIgnoreCase(localName) )
		{
			in_beschikbaarheid = false;
		}
	}
	
	/**
	 * The Standplaats and Car objects are passed only inside entities; for those two types only
	 * their counts go into the bundle.
	 */
	@Override
	public void onCreateBundle(final Bundle bundle) {
		bundle.putSerializable("entities", entities);
		bundle.putInt("taxiCount", cars.size());
		bundle.putSerializable("bedrijven", bedrijven);
		bundle.putInt("standplaatsCount", standplaatsen.size());
		bundle.putInt("bedrijvenCount", bedrijven.size());
  	}
	
	/**
	 * The result takes the lists from this handler rather than copies, so it should be built after
	 * parsing ends.
	 */
	public Object getObject()
	{
		return new FreeAreaTaxiResult(this);
	}

	/**
	 * Sets flags the base class reads; here customObject is on and customBundle is off.
	 */
	@Override
	public void onCreate() {
		isDebug = false;
		customBundle = false;
		customObject = true;
	}
	
	/**
	 * The constructor replaces the field lists with the handler's own list references, so changes
	 * through either are seen by both. beschikbaarheid is copied as a value when the result is
	 * built.
	 */
	public static class FreeAreaTaxiResult
	{
		public ArrayList<LocationEntity> entities = new ArrayList<LocationEntity>();
		public ArrayList<Bedrijf> bedrijven = new ArrayList<Bedrijf>();
		public ArrayList<Standplaats> standplaatsen = new ArrayList<Standplaats>();
		public ArrayList<Car> cars = new ArrayList<Car>();
		public boolean beschikbaarheid;
		
		public FreeAreaTaxiResult( FreeAreaTaxiParseHandler handler )
		{
			entities = handler.entities;
			bedrijven = handler.bedrijven;
			standplaatsen = handler.standplaatsen;
			cars = handler.cars;
			beschikbaarheid = handler.beschikbaarheid;
		}
	}
}
