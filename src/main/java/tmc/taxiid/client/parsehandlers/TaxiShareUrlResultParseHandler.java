/*
 * Reads rit_id, msg and taxishareUrl from a SAX result, but only taxishareUrl goes into the
 * bundle, and only when getResult reports success. rit_id and msg are matched case-sensitively,
 * while taxishareUrl is matched ignoring case. Flags set in startElement and cleared in endElement
 * tell characters which field the text belongs to. getIntegerParam returns rit_id cast to int,
 * keeping only its low 32 bits.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Deze parsehandler is voor info over resultaten die een taxishareUrl kunnen bevatten.
 * 
 * 
 */
public class TaxiShareUrlResultParseHandler extends BundleParseHandler {
	protected boolean in_nextinterval = false;
	protected boolean in_meter = false;
	protected boolean in_seconden = false;
	protected boolean in_taxishareUrl = false;

	public long meter;
	public long seconden;
	public long rit_id = 0;
	public String _message = "";
	/**
	 * Stays null when no taxishareUrl element arrives, so the bundle then holds null under that
	 * key.
	 */
	public String taxishareUrl;

	private boolean _in_rit_id;
	private boolean _in_message;

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);

		// The flags are checked in this order, so rit_id text takes precedence if several flags
		// are set at once.
		if (_in_rit_id)
			rit_id = Long.valueOf(text);

		else if (_in_message)
			_message = _message + String.valueOf(ch, start, length);
		else if (in_taxishareUrl){
			// The URL starts as null, so the first chunk replaces it and later chunks are
			// appended.
			if(taxishareUrl == null){
				taxishareUrl = String.valueOf(ch, start, length);
			}
			else {
				taxishareUrl = taxishareUrl + String.valueOf(ch, start, length);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if ("rit_id".equals(localName))
			_in_rit_id = false;
		else if ("msg".equals(localName))
			_in_message = false;
		else if ("taxishareUrl".equalsIgnoreCase(localName))
			in_taxishareUrl = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("rit_id".equals(localName))
			_in_rit_id = true;
		else if ("msg".equals(localName))
			_in_message = true;
		else if ("taxishareUrl".equalsIgnoreCase(localName))
			in_taxishareUrl= true;
	}

	@Override
	public void onCreate() {
		customBundle = true;
	}

	@Override
	public void onCreateBundle(Bundle icicle) {
		if (getResult()) {
			// msg and rit_id are kept only in the public fields and getIntegerParam; they are not
			// put into the bundle.
			icicle.putString("taxishareUrl", taxishareUrl);
		}
	}

	@Override
	public int getIntegerParam() {
		return (int) rit_id;
	}
}
