/*
 * Collects the text of the client_id element through the SAX callbacks. It puts that text into the
 * bundle only when the parse result is true.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the answer to a registration: the client id that the server made for the customer goes
 * into the bundle as "client_id".
 */
public class ValidateCustomerLoginParseHandler extends BundleParseHandler {
	private boolean in_client_id = false;
	private String client_id = "";

	@Override
	public void onCreate() {
		customBundle = true;
	}

	@Override
	public void onCreateBundle(Bundle icicle) {
		// A failed result leaves client_id out of the bundle, even if the element was read.
		if (getResult()) {
			icicle.putString("client_id", client_id);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		// SAX may split one text over several calls, so the chunks are appended. A second
		// client_id element would be appended to the first.
		if (in_client_id)
			client_id = client_id + String.valueOf(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		// Only text between the start and end of client_id is kept.
		if ("client_id".equals(localName))
			in_client_id = true;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if ("client_id".equals(localName))
			in_client_id = false;
	}
}
