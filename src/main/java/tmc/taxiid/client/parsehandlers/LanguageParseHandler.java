package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads a language file: each entry element gives the text of the key in its key attribute. The
 * texts go into the Bundle "entries", key to text.
 */
public class LanguageParseHandler extends BundleParseHandler {
	private Bundle entries;
	private String entryKey;
	private StringBuilder entryText;

	@Override
	public void onCreate() {
		customBundle = true;
		entries = new Bundle();
	}

	@Override
	public void onCreateBundle(Bundle resultBundle) {
		resultBundle.putBundle("entries", entries);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		// SAX may split one text over several calls, so the chunks are appended.
		if (entryKey != null)
			entryText.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.equalsIgnoreCase("entry")) {
			entryKey = attributes.getValue("key");
			entryText = new StringBuilder();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if (localName.equalsIgnoreCase("entry") && entryKey != null) {
			entries.putString(entryKey, entryText.toString());
			entryKey = null;
		}
	}
}
