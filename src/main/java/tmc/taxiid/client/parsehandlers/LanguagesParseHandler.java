/*
 * Collects each lang element into a Lang with a code and a description, and puts the list into the
 * bundle under "languages". startElement opens a Lang on each lang tag and records the child tag
 * name. characters stores that tag's text, and endElement falls back to the code when no
 * description arrived.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import tmc.taxiid.client.data.Lang;

public class LanguagesParseHandler extends BundleParseHandler {
    protected boolean in_languages = false;
    protected boolean in_lang = false;
    ArrayList< Lang > languages;
    private Lang currentLang;
    private String entryTag;
    private boolean in_language;

	/**
	 * The list is created here and not at its declaration, so onCreate must run before any parse
	 * callback adds to it.
	 */
	@Override
	public void onCreate() {
		customBundle = true;
        languages = new ArrayList< Lang >();
	}
    
    @Override
    public void onCreateBundle(final Bundle resultBundle)
    {
    	resultBundle.putSerializable("languages", languages);
    }

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		
		// Each field takes all its text so far, as SAX may split it in chunks.
		if( in_language && entryTag != null)
        {
            if( entryTag.equals("lang_short") )
            {
                // lang_full and lang_long both write description, so whichever appears later in
                // the lang element wins.
                currentLang.code = text;
            }
            else if( entryTag.equals("lang_full") )
            {
                currentLang.description = text;
            }   
            else if( entryTag.equals("lang_long") )
            {
                currentLang.description = text;
            }       
        }
	}
	
	/**
	 * lang is matched before the field branch, so it never becomes entryTag. A child tag is only
	 * recorded when the base class's in_result flag is false.
	 */
	@Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        
        if( localName.equalsIgnoreCase("languages") )
        {
            in_languages = true;
        }
        else if( localName.equalsIgnoreCase("lang") )
        {
            in_language = true;
            currentLang = new Lang();
            languages.add(currentLang);
        }
        else if( in_languages && !in_result )
        {
            entryTag = localName;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        
        if( localName.equalsIgnoreCase("lang") )
        {
            in_language = false;
            // A Lang with only lang_short, for example "nl", gets "nl" as its description as well.
            if( currentLang.description == null )
                  currentLang.description = currentLang.code;
            currentLang = null;
        }
        else if( localName.equalsIgnoreCase("languages") )
        {
            in_languages = false;
        }        
        else if( in_language && !in_result )
        {
            // entryTag is cleared only when the closing tag matches it, so text after that tag is
            // no longer stored in the field.
            if( entryTag != null && entryTag.equals(localName) )
            {
                entryTag = null;
            }
        }        
    }
}
