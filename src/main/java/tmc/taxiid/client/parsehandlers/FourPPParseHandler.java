/*
 * Gathers the text of city and street elements into two lists. The result counts as successful
 * when at least one city was found. The bundle carries that flag and both lists.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FourPPParseHandler extends BookingsParseHandler
{
	public ArrayList <String> cities = new ArrayList<String>();
	public ArrayList <String> streetnames = new ArrayList<String>();
	
	private boolean in_city  = false;
	private boolean in_street = false;
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		// SAX may deliver one name in several chunks: a later chunk completes the name begun in
		// this element.
		text += String.valueOf(ch, start, length);
		// For example, chunks "Ams" then "terdam": the first leaves text at 3 characters, so it is
		// added; the second makes text 9 characters, more than 6, so the last entry becomes
		// "Amsterdam".
		boolean more = text.length() > length;
		if (in_city && more)
			cities.set(cities.size() - 1, text);
		else if (in_city)
			cities.add(text);
		else if (in_street && more)
			streetnames.set(streetnames.size() - 1, text);
		else if (in_street)
			streetnames.add(text);
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		// Only element starts reset text, so each name begins empty.
		text = "";
		if ("city".equalsIgnoreCase(localName))
			in_city = true;
		else if ("street".equalsIgnoreCase(localName))
			in_street = true;
	}
	
	@Override
	public void endElement(String uri, String localName, String name) throws SAXException 
	{
		if ("city".equalsIgnoreCase(localName))
			in_city = false;
		else if ("street".equalsIgnoreCase(localName))
			in_street = false;
	}

	@Override
	public void onCreate()
	{
		customBundle = true;
	}

	@Override
	public boolean getResult()
	{
		return (cities.size() > 0);
	}
	
	@Override
	public void onCreateBundle(Bundle icicle)
	{
		// The flag is recomputed when the bundle is built, from the cities collected so far.
		icicle.putBoolean("result", getResult());
		icicle.putSerializable("streetnames", streetnames);
		icicle.putSerializable("cities", cities);
	}
}
