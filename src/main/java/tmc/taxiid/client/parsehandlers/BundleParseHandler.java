/*
 * Base SAX handler for server replies. It gathers the text of the current element and reads
 * result, error and error_msg elements into a success flag and messages. getBundle turns those
 * into a cached Bundle. Subclasses set themselves up in onCreate, which runs from the constructor,
 * and add entries in onCreateBundle when customBundle is set. When isDebug is set, it logs an
 * indented copy of the XML.
 */
package tmc.taxiid.client.parsehandlers;

import android.os.Bundle;
import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public abstract class BundleParseHandler extends DefaultHandler {
	   protected final String TAG = "BundleParseHandler";

	    /**
	     * Starts true, so a reply without a result element counts as a failure; only result text
	     * that is exactly "true" clears it.
	     */
	    protected boolean has_error = true;
	    protected boolean in_error = false;
	    protected boolean in_error_msg = false;
	    protected boolean in_result =false;

	    protected String error;
	    protected String error_msg;
	    /**
	     * The text of the current element so far, as SAX may deliver one text in several chunks.
	     */
	    protected String text = "";

	    protected Bundle theBundle = null;
	    public boolean customBundle = false;
	    public boolean customObject = false;
	    
	    private Object object;
	    
	    /**
	     * Changes only while isDebug is set, so switching isDebug in the middle of a parse
	     * unbalances the indentation.
	     */
	    private int depth = 0;
	    public boolean isDebug = true;
	    public String url = "";
	    
	    /**
	     * Subclass field initializers have not yet run when onCreate is called.
	     */
	    protected BundleParseHandler() {
	    		onCreate();
	    }
	    
	    public abstract void onCreate();
	    public abstract void onCreateBundle(Bundle theBundle);
	    
	    @Override
		public void characters(char[] ch, int start, int length) {
	    		// text is reset in startElement, so it holds every chunk of the current element so
	    		// far. has_error is recomputed on that whole text each time.
	    		text += String.valueOf(ch, start, length);
	    		if (in_result) {
	    			has_error = !text.equals("true");
	    		} else if (in_error_msg) {
	    			error_msg = text;
	    			Log.e(TAG, error_msg);
	    		} else if (in_error) {
	    			error = text;
	    			Log.e(TAG, error);
	    		}
	    		if (isDebug) {
		    		String output = "";
		        	for (int i=0; i<depth; i++) output+="\t";
		        	output+=String.valueOf(ch, start, length);
		        	Log.v("XML client", output);
	    		}
		}

	    public boolean getResult() { return !has_error; }
	    
	    public int getIntegerParam() {return 0;};
	    public Object getObject() { return object;}
	    
	    /**
	     * Built on the first call and cached, so later calls return the same Bundle even if
	     * parsing continued. error_msg is added only on failure and may be null.
	     */
	    public Bundle getBundle() { 
	    		if (theBundle == null) {
	    			theBundle = new Bundle();
		    		theBundle.putBoolean("result", !has_error);
		    		if (has_error) {
		    			theBundle.putString("error_msg", error_msg);
		    		}
		    		if (customBundle) {
		    			onCreateBundle(theBundle);
		    		}
	    		}
	    		
	    		return theBundle;
	    }
	    
	    @Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Clearing text here keeps one element's text from carrying into the next.
			text = "";
			if (localName.equalsIgnoreCase("result")) {
				in_result = true;
			} else if (localName.equalsIgnoreCase("error")) {
				in_error = true;
			} else if (localName.equalsIgnoreCase("error_msg")) {
				in_error_msg = true;
			}
			if (isDebug) {
				if (depth == 0) {
					Log.i("XML client", this.url);
				}
				depth++;
				String output = "";
            	for (int i=0; i<depth-1; i++) output+="\t";
            	output+="<"+localName+">";
            	Log.v("XML client", output);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (localName.equalsIgnoreCase("result")) {
				in_result = false;
			} else if (localName.equalsIgnoreCase("error")) {
				in_error = false;
			} else if (localName.equalsIgnoreCase("error_msg")) {
				in_error_msg = false;
			}
			if (isDebug) {
				depth--;
				String output = "";
            	for (int i=0; i<depth; i++) output+="\t";
            	output+="</"+localName+">";
            	Log.v("XML client", output);
			}
		}
}
