/*
 * Collects push messages from a polling reply on top of the bookings the superclass parses, and
 * only outside the superclass's result section (in_result false). startElement creates a
 * PushMessage for each message element inside a pushmessage block and records the child element
 * name in pm_veld. characters copies text into the matching field, and endElement clears that
 * state. getObject returns the superclass's rides together with the messages, and onCreateBundle
 * adds the messages to the bundle.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.client.data.Ride;

public class ClientAppPollParseHandler extends BookingsParseHandler
{
	private String pm_veld = null;
	private boolean in_pushmessages = false;
	private PushMessage currentPushMessage = null;
	private ArrayList <PushMessage> messages = new ArrayList <PushMessage> ();
	
	@Override
	public void characters(char ch[], int start, int length)
	{
		super.characters(ch, start, length);
		// The superclass still receives every chunk; only the push-message handling is skipped
		// inside the result section.
		if (!in_result)
		{
			if (in_pushmessages && currentPushMessage != null)
			{
				if ("message_id".equals(pm_veld))
				{
					// Long.valueOf throws NumberFormatException when text is not a decimal number,
					// and that ends the parse.
					currentPushMessage.id = Long.valueOf(text);
				}
				else if ("body".equals(pm_veld))
				{
					currentPushMessage.body = text;
				}
				else if ("loc-args".equals(pm_veld))
				{
					currentPushMessage.loc_args = text;
				}
				else if ("rit_id".equals(pm_veld))
				{
					currentPushMessage.rit_id = Long.valueOf(text);
				}
				else if ("title".equals(pm_veld))
				{
					// The title is built from raw chunks, so several calls join up; for example
					// "Ta" then "xi" gives "Taxi".
					if (currentPushMessage.title == null)
						currentPushMessage.title = String.valueOf(ch, start, length);
					else
						currentPushMessage.title += String.valueOf(ch, start, length);
				}
			}
		}
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, name, attributes);
		if (!in_result)
		{
			// Matched case-insensitively, while "message" must match exactly.
			if ("pushmessage".equalsIgnoreCase(localName))
			{
				in_pushmessages = true;
				return;
			}
			if (in_pushmessages)
			{
				if ("message".equals(localName))
				{
					currentPushMessage = new PushMessage();
					// The message is added when its element opens, so a message lacking some
					// fields still appears with those fields unset.
					messages.add(currentPushMessage);
					return;
				}
				if (currentPushMessage != null)
				{
					// Any other child becomes the current field; names that characters does not
					// recognise are ignored.
					pm_veld = localName;
				}
			}
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String name)
	throws SAXException 
	{
		super.endElement(uri, localName, name);
		if (!in_result)
		{
			if ("pushmessage".equalsIgnoreCase(localName))
			{
				in_pushmessages = false;
				return;
			}
			else if (in_pushmessages)
			{
				if ("message".equals(localName))
				{
					// Cleared so that nothing after this message's end is written into it.
					currentPushMessage = null;
					pm_veld = null;
					return;
				}
				// Text between the fields of a message belongs to none of them.
				pm_veld = null;
			}
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set after super.onCreate so these values override any the superclass assigns.
		customBundle = false;
		customObject = true;
	}
	
	@Override
	public Object getObject()
	{
		// Holds the same lists the handler filled, not copies.
		return new ClientAppPollResult(rides, messages);
	}
	
	@Override
	public void onCreateBundle(Bundle icicle)
	{
		super.onCreateBundle(icicle);
		icicle.putSerializable("messages", messages);
	}
	
	public static class ClientAppPollResult extends BookingsResult
	{
		public ArrayList<PushMessage> messages;

		public ClientAppPollResult(ArrayList<Ride> rides,
				ArrayList<PushMessage> messages)
		{
			super(rides);
			this.messages = messages;
		}
	}
	
}
