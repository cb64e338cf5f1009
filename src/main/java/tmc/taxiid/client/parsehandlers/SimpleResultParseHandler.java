/*
 * Reads a rit_id number and a msg text from a SAX result and, when the base class's getResult
 * reports success, stores them in the bundle as "msg" and "rit_id". startElement and endElement
 * toggle one flag per tag, matched case-sensitively, and characters fills the matching field.
 * getIntegerParam hands rit_id back as an int.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Deze parsehandler is een generieke dieper kan gebruikt worden voor diepe info
 * over resultaten
 * 
 * 
 */
public class SimpleResultParseHandler extends BundleParseHandler {
	protected boolean in_nextinterval = false;
	protected boolean in_meter = false;
	protected boolean in_seconden = false;

	public long meter;
	public long seconden;
	/**
	 * Stays 0 when the response has no rit_id element.
	 */
	public long rit_id = 0;
	/**
	 * Starts as an empty string, so chunks can be appended without a null check.
	 */
	public String _message = "";

	private boolean _in_rit_id;
	private boolean _in_message;

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);

		// rit_id is read from all its text so far, while the message text is appended.
		if (_in_rit_id)
			rit_id = Long.valueOf(text);

		else if (_in_message)
			_message = _message + String.valueOf(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		if ("rit_id".equals(localName))
			_in_rit_id = false;
		else if ("msg".equals(localName))
			_in_message = false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		if ("rit_id".equals(localName))
			_in_rit_id = true;
		else if ("msg".equals(localName))
			_in_message = true;
	}

	@Override
	public void onCreate() {
		customBundle = true;
	}

	@Override
	public void onCreateBundle(Bundle icicle) {
		if (getResult()) {
			icicle.putString("msg", _message);
			icicle.putLong("rit_id", rit_id);
		}
	}

	@Override
	public int getIntegerParam() {
		// The cast keeps only the low 32 bits, so a rit_id of 4294967297 becomes 1.
		return (int) rit_id;
	}
}
