/*
 * Collects a list of Bedrijf objects from a SAX stream of company elements and stores it in a
 * Bundle under "mijntaxis". startElement opens the list when it sees bedrijven, companies or
 * companys, creates and appends a new Bedrijf for each company inside it, and records any other
 * child tag as the current field. characters routes text into the current Bedrijf by that field
 * name and buffers latitude and longitude as strings. endElement turns the buffered coordinates
 * into doubles on any closing tag and clears the field or the current company. A full parse must
 * run before onCreateBundle, since the bundle takes the list as it stands.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.LocationEntity;

/**
 * De handler voor het parsen van het mijn favoriete taxi's antwoord.
 * 
 */
public class MijnTaxisResultParseHandler extends BundleParseHandler {

	/**
	 * Each company is added here as soon as its start tag is seen, so the list already holds it
	 * while its fields are still being filled.
	 */
	private ArrayList<Bedrijf> bedrijven = new ArrayList<Bedrijf>();
	boolean in_bedrijven;
	boolean in_bedrijf;
	Bedrijf currentBedrijf;
	/**
	 * in_bedrijf_veld and veld are always set and cleared together; the first selects company
	 * fields, the second location fields.
	 */
	String in_bedrijf_veld;

	/**
	 * Coordinate text is buffered because SAX may deliver it over several characters calls;
	 * endElement parses and resets these buffers.
	 */
	String latitudeString;
	String longitudeString;
	String veld;

	public MijnTaxisResultParseHandler() {
	}

	@Override
	public void onCreateBundle(Bundle icicle) {
		icicle.putSerializable("mijntaxis", bedrijven);
	}

	@Override
	public void onCreate() {
		isDebug = false;
		customBundle = true;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		if (in_bedrijven && in_bedrijf && in_bedrijf_veld != null) {
			// entity is the same object as currentBedrijf seen as a LocationEntity, so gps and
			// coordinate values land on the company itself.
			LocationEntity entity = currentBedrijf;
			if (in_bedrijf_veld.equalsIgnoreCase("company_id")) {
				// Numeric fields read the base class's text rather than the current chunk.
				currentBedrijf.id = Long.valueOf(text);
			} else if (in_bedrijf_veld.equalsIgnoreCase("company_name")) {
				if (currentBedrijf.name == null) {
					// The name starts as null, so the first chunk replaces it and later chunks are
					// appended.
					currentBedrijf.name = String.valueOf(ch, start, length);
				} else {
					currentBedrijf.name = currentBedrijf.name
							+ String.valueOf(ch, start, length);
				}
			} else if (in_bedrijf_veld.equalsIgnoreCase("phone_number")) {
				currentBedrijf.phone = currentBedrijf.phone
						+ String.valueOf(ch, start, length);
			} else if (in_bedrijf_veld.equalsIgnoreCase("company_city")) {
				currentBedrijf.city = currentBedrijf.city
						+ String.valueOf(ch, start, length);
			} else if (in_bedrijf_veld.equalsIgnoreCase("eurosigns")) {				
				currentBedrijf.eurosigns = Integer.valueOf(text);
			} else if (in_bedrijf_veld.equalsIgnoreCase("rating")) {
				currentBedrijf.rating = Float.valueOf(text);
			} else if (in_bedrijf_veld.equalsIgnoreCase("catalogue_value_rating")) {
				currentBedrijf.voertuig = Integer.valueOf(text);
			} else if (in_bedrijf_veld.equalsIgnoreCase("green")) {
				currentBedrijf.milieu = Integer.valueOf(text);
			}
			
			if (entity != null) {
				if (veld.equalsIgnoreCase("gps_id")) {				
					entity.gpsid = Long.valueOf(text);
				} else if (veld.equalsIgnoreCase("latitude")) {
					if (latitudeString == null) {
						latitudeString = String.valueOf(ch, start, length);
					} else {
						latitudeString = latitudeString
								+ String.valueOf(ch, start, length);
					}
				} else if (veld.equalsIgnoreCase("longitude")) {
					if (longitudeString == null) {
						longitudeString = String.valueOf(ch, start, length);
					} else {
						longitudeString = longitudeString
								+ String.valueOf(ch, start, length);
					}
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		// Three spellings of the list element are accepted, compared case-insensitively.
		if (localName.equalsIgnoreCase("bedrijven")
				|| localName.equalsIgnoreCase("companies")
				|| localName.equalsIgnoreCase("companys")) {
			in_bedrijven = true;
		} else {
			if (in_bedrijven && localName.equalsIgnoreCase("company")) {
				in_bedrijf = true;
				currentBedrijf = new Bedrijf();
				bedrijven.add(currentBedrijf);
			} else if (in_bedrijven && in_bedrijf) {
				// Any child of a company, including a nested one, becomes the current field; its
				// closing tag clears it again.
				in_bedrijf_veld = localName;
				veld = localName;
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		// Coordinates are converted on every end tag, so a latitude delivered as "52." and "1" is
		// joined to "52.1" before Double.valueOf sees it.
		LocationEntity entity = currentBedrijf;

		if (entity != null) {
			if (latitudeString != null) {
				entity.latitude = Double.valueOf(latitudeString);
				latitudeString = null;
			}

			if (longitudeString != null) {
				entity.longitude = Double.valueOf(longitudeString);
				longitudeString = null;
			}
		}

		if (localName.equalsIgnoreCase("bedrijven")
				|| localName.equalsIgnoreCase("companies")
				|| localName.equalsIgnoreCase("companys")) {
			in_bedrijven = false;
		} else {
			if (in_bedrijven && in_bedrijf
					&& localName.equalsIgnoreCase("company")) {
				// With currentBedrijf null after a company closes, the coordinate step above is
				// skipped until the next company starts.
				currentBedrijf = null;
				in_bedrijf = false;
			} else if (in_bedrijven && in_bedrijf) {
				in_bedrijf_veld = null;
				veld = null;
			}
		}
	}
}
