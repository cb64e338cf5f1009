/*
 * Runs numbered requests against an XML web service and sends each result back to the caller
 * through a Messenger. Each intent carries an action code, optional query parameters, optional
 * POST parameters and the Messenger. getActionName turns the code into an ActionString that builds
 * the request URL, and parserClasses maps the same code to the SAX handler class that turns the
 * response into a result flag, an integer and a Bundle or object. handleIntent buffers the whole
 * response, parses it and replies with one Message whose what is the action code. Free-area-taxi
 * and client-poll requests each run on their own RetrieveTask, and a new request of either kind
 * first cancels the older task of that kind.
 */
package tmc.taxiid.clientservices;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import tmc.taxiid.client.parsehandlers.BookingsParseHandler;
import tmc.taxiid.client.parsehandlers.BundleParseHandler;
import tmc.taxiid.client.parsehandlers.ClientAppPollParseHandler;
import tmc.taxiid.client.parsehandlers.FourPPParseHandler;
import tmc.taxiid.client.parsehandlers.FreeAreaTaxiParseHandler;
import tmc.taxiid.client.parsehandlers.LanguageParseHandler;
import tmc.taxiid.client.parsehandlers.LanguagesParseHandler;
import tmc.taxiid.client.parsehandlers.MijnTaxisResultParseHandler;
import tmc.taxiid.client.parsehandlers.RideParseHandler;
import tmc.taxiid.client.parsehandlers.SimpleResultParseHandler;
import tmc.taxiid.client.parsehandlers.TaxiShareUrlResultParseHandler;
import tmc.taxiid.client.parsehandlers.ValidateCustomerLoginParseHandler;

/**
 * As an IntentService, onHandleIntent is called on a single worker thread for each queued intent
 * in turn, and onCreate runs before the first one.
 */
public class FreeAreaTaxiCommunicationService extends IntentService {

	/**
	 * URL voor het ophalen van gegevens. De action wordt als parameter in de URL geplakt.
	 * Voorbeeld:
	 * URL: "...inspire/getdata.xml?action="+"ACTION".....
	 */
	public static final String getURL = "https://webservice.ridehail.example/inspire/getdata.xml";
	
	/**
	 * URL voor het wijzigen van gegevens.
	 */
	public static final String changeURL = "https://webservice.ridehail.example/inspire/changeData.xml";
	
	/**
	 * Basis-URL van de webservice.
	 */
	public static final String baseURL = "https://webservice.ridehail.example/inspire/";
	
	/**
	 * Voor 4pp. Hierop dient de terug GET'te worden met paramaters.
	 */
	public static final String fourPP_baseUrl = "http://api.pro6pp.nl/v1/suggest";
	
	
	
	/**
	 * Unlike the other codes, the URL for this one is built by FourPPActionString and does not get
	 * an action parameter.
	 */
	public static final int ACTION_FOURPP = 200;
	public final String TAG = "CLIENT-TaxiIDCommService";
	
	/**
	 * EXTRA_KEY om de actie aan te geven
	 */
	public static final String EXTRA_ACTION = "TaxiIDCommunicationService.EXTRA_ACTION";
	
	/**
	 * Parameters die aan de URL worden toegevoegd.
	 */
	public static final String EXTRA_PARAMS = "TaxiIDCommunicationService.EXTRA_PARAMS";
	
	/**
	 * Optioneel: parameters die als POST-body worden verstuurd.
	 */
	public static final String EXTRA_POST_PARAMS = "TaxiIDCommunicationService.EXTRA_POST_PARAMS";
	
	/**
	 * Action codes read from EXTRA_ACTION. A new code needs both a case in getActionName and an
	 * entry in parserClasses, because handleIntent needs both to build and parse the request.
	 */
	public static final int ACTION_GET_MIJN_TAXIS = 140;
	public static final int ACTION_ADD_MIJN_TAXIS = 141;
	public static final int ACTION_DELETE_MIJN_TAXIS = 142;
	public static final int ACTION_GET_FREE_AREA_TAXI = 40;
	public static final int ACTION_GET_CLIENT_RIDES = 30;
	public static final int ACTION_GET_RIDE = 100;
	public static final int ACTION_GET_RIDE_STATUS = 101;
	public static final int ACTION_REQUEST_RIDE = 20;
	public static final int ACTION_PREMATCH = 21;
	public static final int ACTION_CANCEL_PREMATCH = 22;
	public static final int ACTION_RESEND_REQUEST_RIDE = 23;
	public static final int ACTION_BLOCK_RIDE = 111;
	public static final int ACTION_UPDATE_CUSTOMER_DETAILS = 50;
	public static final int ACTION_VALIDATE_CUSTOMER_LOGIN = 10;
	public static final int ACTION_REMOVE_RIDE = 110;
	public static final int ACTION_INSERT_RATING = 90;
	public static final int ACTION_PUBLISH_RIDE = 120;
	public static final int ACTION_GETTAXISHAREURL = 121;
	public static final int ACTION_GETLANGUAGES = 80;
	public static final int ACTION_GETLANG = 70;
	public static final int ACTION_GET_CATALOGUS_VALUE =  60;
	public static final int ACTION_CLIENT_APP_POLL = 130;
	
	/**
	 * XML-parser
	 */
	private SAXParser parser;
	
	/**
	 * Task for the client poll that is still running, kept so that the next poll intent can cancel
	 * it first.
	 */
	private RetrieveTask clientPollTask;
	
	/**
	 * Same role as clientPollTask, but for free-area-taxi requests.
	 */
	private AsyncTask<Intent, Void, Void> freeAreaTask;
	
	/**
	 * A fresh handler is created from this class for every request through newInstance. So each
	 * class needs an accessible no-argument constructor, and no handler state carries over between
	 * requests.
	 */
	private HashMap<Integer, Class<? extends BundleParseHandler>> parserClasses;

	/**
	 * Without this extra the request still runs, but no reply is sent.
	 */
	public static final String EXTRA_MESSENGER = "TaxiIDCommunicationService.EXTRA_MESSENGER";
	
	public FreeAreaTaxiCommunicationService() {
		super("TaxiIDCommunicationService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Errors here are only printed, which leaves parser null for the requests handled directly
		// on the worker thread.
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);
			parser = factory.newSAXParser();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
		
		// Filled once per service instance; handleIntent looks up the handler class here by action
		// code.
		parserClasses = new HashMap<Integer, Class<? extends BundleParseHandler>>();
		
		// Behorend bij de action uit de methode getActionName()...
		parserClasses.put(ACTION_GETLANG, LanguageParseHandler.class);
		parserClasses.put(ACTION_GETLANGUAGES, LanguagesParseHandler.class);
		parserClasses.put(ACTION_VALIDATE_CUSTOMER_LOGIN, ValidateCustomerLoginParseHandler.class);
		parserClasses.put(ACTION_REQUEST_RIDE, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_RESEND_REQUEST_RIDE, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_GET_CLIENT_RIDES, BookingsParseHandler.class);
		parserClasses.put(ACTION_GET_FREE_AREA_TAXI, FreeAreaTaxiParseHandler.class);
		parserClasses.put(ACTION_UPDATE_CUSTOMER_DETAILS, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_GET_CATALOGUS_VALUE, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_INSERT_RATING, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_GET_RIDE, RideParseHandler.class);
		parserClasses.put(ACTION_GET_RIDE_STATUS, RideParseHandler.class);
		parserClasses.put(ACTION_REMOVE_RIDE, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_PUBLISH_RIDE, SimpleResultParseHandler.class);
		
		parserClasses.put(ACTION_CLIENT_APP_POLL, ClientAppPollParseHandler.class);
		
		parserClasses.put(ACTION_PREMATCH, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_CANCEL_PREMATCH, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_BLOCK_RIDE, RideParseHandler.class);
		parserClasses.put(ACTION_GET_MIJN_TAXIS, MijnTaxisResultParseHandler.class);
		parserClasses.put(ACTION_ADD_MIJN_TAXIS, SimpleResultParseHandler.class);
		parserClasses.put(ACTION_DELETE_MIJN_TAXIS, SimpleResultParseHandler.class);
		
		parserClasses.put(ACTION_GETTAXISHAREURL, TaxiShareUrlResultParseHandler.class);
		
		parserClasses.put(ACTION_FOURPP, FourPPParseHandler.class);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing action gives 0, which matches no code. With extras present, handleIntent then
		// throws; with no extras it does nothing.
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		if( action == ACTION_GET_FREE_AREA_TAXI ) {
			// cancel(true) interrupts the old task's thread. handleIntent never checks for
			// cancellation, so a reply from the older task can still be sent if it gets that far.
			if( freeAreaTask != null ) {
				freeAreaTask.cancel(true);
				freeAreaTask = null;
			}
			freeAreaTask = new RetrieveTask();
			freeAreaTask.execute( intent );
		} else if( action == ACTION_CLIENT_APP_POLL ) {
			if( clientPollTask != null ) {
				clientPollTask.cancel(true);
				clientPollTask = null;
			}
			clientPollTask = new RetrieveTask();
			clientPollTask.execute( intent );
		} else {
			// Every other action runs synchronously on the worker thread with the service's
			// parser, so these requests are handled one at a time.
			handleIntent( intent, parser );
		}
	}
	
	/**
	 * The parser is passed in and shadows the field, so each RetrieveTask can parse with its own
	 * instance while the worker thread uses the service's one. One SAXParser is not meant to be
	 * used from several threads at once.
	 */
	protected void handleIntent(Intent intent, SAXParser parser) {
		
		Bundle extras 				= intent.getExtras();
		int action 					= intent.getIntExtra( EXTRA_ACTION, 0 );
		ActionString actionName 	= getActionName( action );
		
		// Without extras, nothing is requested and no reply is sent.
		if( extras != null )
		{
			// Query parameters are joined with & exactly as given; no encoding is applied here.
			ArrayList<String> params 		= extras.getStringArrayList( EXTRA_PARAMS );
			ArrayList<String> postparams	= extras.getStringArrayList( EXTRA_POST_PARAMS );
			
			if( actionName != null )
			{
				// Verstuur berichten hieronder...
				Messenger msgr = (Messenger) extras.get( EXTRA_MESSENGER );
				// The message is sent even after an error, as long as the messenger is live. On
				// every error path arg1 stays 0.
				Message msg = new Message();
				
				msg.what 	= actionName.actionCode;
				String urlString = null;
				InputStream inStream = null;
				// Holding the whole response in memory lets it be parsed afterwards and, on a
				// parse error, attached to the error report.
				ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
			
				// Ophalen van de URL...
				// Omdat 'params' null kan zijn...
				try
				{
					URL url;
					if( params == null )
					{
						urlString = actionName.getUrl();
						url = new URL( urlString );
					}
					else
					{
						urlString = actionName.getUrl( params );
						url = new URL( urlString );
					}
				
					// Parser instantieren...
					Class<? extends BundleParseHandler> parserClass = parserClasses.get( actionName.actionCode );
					// A code with no entry makes parserClass null. The resulting
					// NullPointerException is not caught here.
					BundleParseHandler parseHandler = parserClass.newInstance();
					parseHandler.isDebug = false;
					parseHandler.url = urlString;
					
					// Met POST-parameters versturen als die er zijn...
					if( postparams != null && postparams.size() > 0 )
					{
						// When POST parameters are present, they become a form body joined with &
						// in list order, so ["a=1","b=2"] is sent as a=1&b=2. For HTTP,
						// setDoOutput plus getOutputStream turns the request into a POST.
						URLConnection conn = url.openConnection();
						String content = postparams.get( 0 );
						for( int i = 1; i < postparams.size(); i++ )
							content += "&" + postparams.get(i);
						
						// getBytes uses the platform default charset. Content-Length is set from
						// this byte count, not from the string length, so the two stay in step.
						byte[] postbytes = content.getBytes();
						conn.setDoOutput(true);
						conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
						conn.setRequestProperty( "Content-Length", Long.toString(postbytes.length) );
						// A read that stalls longer than 2000 ms throws an IOException and is
						// reported as a connection error. No connect timeout is set.
						conn.setReadTimeout( 2000 );
						OutputStream output = conn.getOutputStream();
						output.write( postbytes );
						output.flush();
						output.close();
						inStream = conn.getInputStream();	
						
						
						// Bufferen van de xml... Hij is nu geheel op geslokt...
						int c			= 0;
						int allBytes 	= 0;
						byte[] buf 		= new byte[256];
						// Reads up to 256 bytes at a time until read returns -1. Only the c bytes
						// actually read are copied into bout.
						while( true )
						{
							c = inStream.read( buf );
							if( -1 == c ) {
								inStream.close();
								break;
							}
							allBytes += buf.length;
							bout.write( buf, 0, c );
						}
					}
					else
					{
						URLConnection conn = url.openConnection();
						conn.setReadTimeout( 2000 );
						inStream = conn.getInputStream();
						
						// Bufferen van de xml... Hij is nu geheel op geslokt...
						int c			= 0;
						int allBytes 	= 0;
						byte[] buf 		= new byte[256];
						while( true )
						{
							// Ris de 256 bytes, read it...
							c = inStream.read( buf );
							if( -1 == c ) { // Alles uitgelezen...
								inStream.close( );
								break;
							}
							
							allBytes += buf.length;
							bout.write( buf, 0, c );
						}
					}
				
					// Bundle vullen met waarden...
					ByteArrayInputStream bin = new ByteArrayInputStream( bout.toByteArray( ) );
					// Parsing from the in-memory copy keeps bout intact for the parse-error report
					// below.
					parser.parse( bin, parseHandler );
					bin.close( );
					bout.close( );
					
					// arg1 is 1 for success and 0 otherwise; arg2 is whatever integer the handler
					// produced.
					msg.arg1 = (parseHandler.getResult()) ? 1 : 0;
					msg.arg2 = parseHandler.getIntegerParam();
					
					// Zorg ook dat de bundle gezet wordt.
					if( parseHandler.customBundle || !parseHandler.getResult() ) {
						// A false result always sends the handler's bundle, even if customObject
						// is set. Otherwise the object is sent only when customObject is true.
						// With neither flag set, only arg1 and arg2 carry data.
						msg.setData( parseHandler.getBundle() );
					} else if( parseHandler.customObject ) {
						msg.obj = parseHandler.getObject();
					}
		        } catch ( MalformedURLException e ) {
					// Reported silently through ACRA with the URL as custom data. That data is
					// removed again so it does not attach to later reports. The reply then goes
					// out with arg1 0 and no error_msg.
					if( urlString == null ) {
						urlString = "unknown url";
					}
					// Add the error for the error-report...
					ErrorReporter.getInstance().putCustomData( "url", urlString );
					ErrorReporter.getInstance().handleSilentException( e );
					ErrorReporter.getInstance().removeCustomData( "url" );
		        } catch ( IOException e1 ) {
		        	// Covers connection failures and read timeouts. The client receives the fixed
		        	// value error_message_connection under error_msg, and nothing is sent to ACRA.
		        	msg.getData().putString("error_msg", "error_message_connection");
				} catch (SAXParseException e2) {
					// Onvolledige of afgebroken xml wordt als verbindingsfout gemeld.
					if( ("At line " + e2.getLineNumber() + ", column " + e2.getColumnNumber() + ": junk after document element").equals( e2.getMessage()) ||
						("At line " + e2.getLineNumber() + ", column " + e2.getColumnNumber() + ": no element found").equals( e2.getMessage() )) {
						msg.getData().putString("error_msg", "error_message_connection");
					}
					// Every parse error, including the two matched above, is also reported with
					// the URL.
					if( urlString == null ) {
						urlString = "unknown url";
					}
					// De hele xml staat nog in bout...
					String b = bout.toString();
					// Add the error for the error-report...
					ErrorReporter.getInstance().putCustomData( "url", urlString );
					// bout.toString decodes with the platform default charset. An empty response
					// adds no xml field.
					if( b.length() > 0 ) {
						ErrorReporter.getInstance().putCustomData( "xml", b );
					}
					ErrorReporter.getInstance().handleSilentException( e2 );
					ErrorReporter.getInstance().removeCustomData( "xml" );
					ErrorReporter.getInstance().removeCustomData( "url" );
		        } catch (SAXException e2) {
		        	// This catch must stay after the SAXParseException one, because that type is a
		        	// subclass and would otherwise be unreachable. It covers SAX errors raised
		        	// without position data, reported with the URL only.
		        	if( urlString == null ) {
						urlString = "unknown url";
					}
					// Add the error for the error-report...
					ErrorReporter.getInstance().putCustomData( "url", urlString );
					ErrorReporter.getInstance().handleSilentException( e2 );
					ErrorReporter.getInstance().removeCustomData( "url" );
				} catch (IllegalAccessException e2) {
					// This and the next catch cover handler creation through newInstance failing,
					// for example a class without an accessible no-argument constructor.
					if( urlString == null ) {
						urlString = "unknown url";
					}
					// Add the error for the error-report...
					ErrorReporter.getInstance().putCustomData( "url", urlString );
					ErrorReporter.getInstance().handleSilentException( e2 );
					ErrorReporter.getInstance().removeCustomData( "url" );
				} catch (InstantiationException e2) {
					if( urlString == null ) {
						urlString = "unknown url";
					}
					// Add the error for the error-report...
					ErrorReporter.getInstance().putCustomData( "url", urlString );
					ErrorReporter.getInstance().handleSilentException( e2 );
					ErrorReporter.getInstance().removeCustomData( "url" );
				} finally {
					// Closes the stream when an exception left it open; errors on close are
					// ignored.
					if( inStream != null ) {
						try {
							inStream.close();
						} catch (IOException e) { }
					}
				}
						
		        // The message is sent only when the client's binder is alive and answers a ping,
		        // so a client that has gone away is skipped. RemoteException is still caught,
		        // since the client can die between the ping and the send.
		        if(msgr != null && msgr.getBinder().isBinderAlive( ) && msgr.getBinder( ).pingBinder( ) ) {
		        	try {
						msgr.send(msg);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
		        }
			}
			else
			{
				// An unknown code with extras present ends the request with this exception instead
				// of a reply.
				throw new NullPointerException( "No 'action' given or found for actionCode <" + action + ">" );
			}
		}
	}
	
	/**
	 * Builds a new ActionString on each call, pairing the server-side action name with getURL or
	 * changeURL. For example, ACTION_GET_RIDE gives getURL followed by ?action=getRit. Unknown
	 * codes give null.
	 */
	private ActionString getActionName( int value ) {
		switch( value ) {
		case ACTION_ADD_MIJN_TAXIS:
			return new ActionString(value, "addFriendlyCompany", changeURL);
		case ACTION_DELETE_MIJN_TAXIS:
			return new ActionString(value, "deleteFriendlyCompany", changeURL);
		case ACTION_GET_MIJN_TAXIS:
			return new ActionString(value, "getFriendlyCompany", getURL);
		case ACTION_GET_FREE_AREA_TAXI:
			return new ActionString(value, "getFreeAreaTaxi", getURL);
		case ACTION_GET_CLIENT_RIDES:
			return new ActionString(value, "getClientRitten", getURL);
		case ACTION_GET_RIDE:
			return new ActionString(value, "getRit", getURL);
		case ACTION_GET_RIDE_STATUS:
			return new ActionString(value, "getRitStatus", getURL);
		case ACTION_REQUEST_RIDE:
			return new ActionString(value, "requestNieuweRitAanvraag", changeURL);
		case ACTION_PREMATCH:
			return new ActionString(value, "preMatchTaxi", changeURL);
		case ACTION_CANCEL_PREMATCH:
			return new ActionString(value, "freeFromPreMatch", changeURL);
		case ACTION_RESEND_REQUEST_RIDE:
			return new ActionString(value, "resendRitAanvraag", changeURL);
		case ACTION_BLOCK_RIDE:
			return new ActionString(value, "blockRitClient", changeURL);
		case ACTION_UPDATE_CUSTOMER_DETAILS:
			return new ActionString(value, "updateCostumerDetails", changeURL);
		case ACTION_VALIDATE_CUSTOMER_LOGIN:
			return new ActionString(value, "validateCostumer", changeURL);
		case ACTION_REMOVE_RIDE:
			return new ActionString(value, "ritClientRemoved", changeURL);
		case ACTION_INSERT_RATING:
			return new ActionString(value, "insertRitRating", changeURL);
		case ACTION_PUBLISH_RIDE:
			return new ActionString(value, "publishRitToFriend", changeURL);
		case ACTION_GETLANGUAGES:
			return new ActionString(value, "getLanguages", getURL);
		case ACTION_GETLANG:
			return new ActionString(value, "getLanguageFileCustomerApp", getURL);
		case ACTION_GET_CATALOGUS_VALUE:
			return new ActionString(value, "getCatalogusWaardes", getURL);
		case ACTION_CLIENT_APP_POLL:
			return new ActionString(value, "clientAppPoll", getURL);
		case ACTION_GETTAXISHAREURL:
			return new ActionString(value, "getTaxiSharUrl", getURL);
			
		// 4pp
		case ACTION_FOURPP:
			// The action name is ignored for this endpoint.
			return new FourPPActionString(value);
		default:
			return null;
		}
	}
	
	/**
	 * actionCode becomes Message.what and is the key into parserClasses; actionName and urlBase
	 * make up the request URL.
	 */
	private class ActionString {
		public String actionName;
		public String urlBase;
		public int actionCode;
		
		public ActionString( int actionCode, String name, String urlBase ) {
			actionName = name;
			this.urlBase = urlBase;
			this.actionCode = actionCode;
		}
		
		public String getUrl() {
			return urlBase + "?action=" + actionName;
		}
		
		/**
		 * Appends each parameter after the action. For example, params ["id=5","x=1"] with name
		 * getRit give urlBase?action=getRit&id=5&x=1. The full URL, parameters included, is
		 * written to the debug log.
		 */
		public String getUrl(ArrayList<String> params) {
			StringBuilder sb = new StringBuilder( urlBase );
			sb.append( "?action=" ).append( actionName );
			for( String str : params ) {
				sb.append( "&" ).append( str );
			}
			String ret = sb.toString();
			Log.d( "ActionString", ret );
			return ret;
		}
	}
	
	/**
	 * Only the parameter form is overridden. Without EXTRA_PARAMS, the inherited getUrl adds an
	 * empty action parameter to fourPP_baseUrl.
	 */
	private class FourPPActionString extends ActionString {

		public FourPPActionString( int actionCode ) {
			
			super( actionCode, "", fourPP_baseUrl );
		}
		
		@Override
		public String getUrl(ArrayList<String> params) {
			// Always asks for XML so that FourPPParseHandler can read the reply. For example,
			// ["a=1"] gives fourPP_baseUrl?format=xml&a=1.
			StringBuilder sb = new StringBuilder( fourPP_baseUrl );
			sb.append( "?format=xml" );
			for( String str : params ) {
				sb.append( "&" ).append( str );
			}
			String ret = sb.toString();
			Log.d( "ActionString", ret );
			return ret;
		}
		
	}
	
    /**
     * Runs handleIntent off the IntentService worker, so a new free-area or poll intent is not
     * queued behind an older one. Each task owns its own parser.
     */
    class RetrieveTask extends AsyncTask<Intent, Void, Void> {
    	
    	private SAXParser parser;

        /**
         * Runs on the thread that calls execute, before doInBackground. If parser creation fails,
         * parser stays null for this task.
         */
        protected void onPreExecute() {
        	try {
    			SAXParserFactory factory = SAXParserFactory.newInstance();
    			factory.setValidating(false);
    			parser = factory.newSAXParser();
    		} catch (ParserConfigurationException e) {
    			e.printStackTrace();
    		} catch (SAXException e) {
    			e.printStackTrace();
    		} catch (FactoryConfigurationError e) {
    			e.printStackTrace();
    		}
        }

        /**
         * Handles each given intent in order and resets the parser between them so it can be
         * reused. onHandleIntent always passes exactly one intent.
         */
        protected Void doInBackground( Intent... params ) {
        	for( Intent intent : params ) {
        		handleIntent(intent, parser);
        		parser.reset();
        	}
            return null;
        }
    }
}
