package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * No callback here calls the superclass, so only cities and street names are collected.
 */
public class FourPPParseHandler extends BookingsParseHandler
{
	public ArrayList <String> cities = new ArrayList<String>();
	public ArrayList <String> streetnames = new ArrayList<String>();
	
	private boolean in_city  = false;
	private boolean in_street = false;
	
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (in_city)
			cities.add(String.valueOf(ch, start, length));
		else if (in_street)
			streetnames.add(String.valueOf(ch, start, length));
	}
	
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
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
		// Success needs at least one city. The street names may still be empty.
		return (cities.size() > 0);
	}
	
	@Override
	public void onCreateBundle(Bundle icicle)
	{
		// These keys and the result flag are what readers of the bundle look up.
		icicle.putBoolean("result", getResult());
		icicle.putSerializable("streetnames", streetnames);
		icicle.putSerializable("cities", cities);
	}
}
