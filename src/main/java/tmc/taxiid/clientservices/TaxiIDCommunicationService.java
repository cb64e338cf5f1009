/*
 * Runs a started Android service that turns intents carrying an action code, query parameters and
 * optional form fields into HTTP requests to an XML web service, parses each reply with a
 * per-action SAX handler and posts the outcome back to the caller's Messenger. onStartCommand
 * passes each intent to onHandleIntent, which starts a RetrieveTask; the task builds a SAXParser
 * in onPreExecute and calls handleIntent off the main thread in doInBackground. handleIntent
 * resolves the code through getActionName to an ActionString that builds the URL, and through
 * parserClasses to the handler class. The free-area and client-poll actions each keep a single
 * task slot, so a new request of that kind cancels the previous one, while all other actions run
 * without cancelling each other.
 */
package tmc.taxiid.clientservices;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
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
 * Callers start it with startService; nothing binds to it. Each reply carries what as the action
 * code, arg1 as 1 on success and 0 otherwise, and arg2 as the handler's integer parameter, plus
 * either a data Bundle or obj.
 */
public class TaxiIDCommunicationService extends Service {
	
	/**
	 * Intent extra holding the int action code; a missing value reads as 0, which matches no
	 * action.
	 */
	public static final String EXTRA_ACTION = "TaxiIDCommunicationService.EXTRA_ACTION";
	/**
	 * String list appended to the query string, each entry joined with '&' exactly as given.
	 */
	public static final String EXTRA_PARAMS = "TaxiIDCommunicationService.EXTRA_PARAMS";
	/**
	 * A non-empty string list switches the request to a form POST; the entries are joined with '&'
	 * into the body, with no encoding applied here.
	 */
	public static final String EXTRA_POST_PARAMS = "TaxiIDCommunicationService.EXTRA_POST_PARAMS";
	/**
	 * Messenger that receives the reply Message; without it the request still runs but nothing is
	 * delivered.
	 */
	public static final String EXTRA_MESSENGER = "TaxiIDCommunicationService.EXTRA_MESSENGER";

	
	public static final String baseURL = "https://webservice.booking.example/inspire/";
    public static final String changeURL = "https://webservice.booking.example/inspire/changeData.xml";
	public static final String getURL = "https://webservice.booking.example/inspire/getdata.xml";
	
	/**
	 * Maps action code to parse-handler class, filled once in onCreate; a fresh handler is
	 * instantiated for each request because handleIntent sets the url and reads the result on that
	 * instance.
	 */
	private HashMap<Integer, Class<? extends BundleParseHandler>> parserClasses;
	
	/**
	 * Latest poll task, kept so that a newer poll can cancel it.
	 */
	private RetrieveTask clientPollTask;
	/**
	 * Only the most recent general task is referenced; earlier ones keep running and are not
	 * cancelled.
	 */
	private RetrieveTask otherTask;
	/**
	 * Latest free-area task; declared as a plain AsyncTask but always assigned a RetrieveTask.
	 */
	private AsyncTask<Intent, Void, Void> freeAreaTask;
	public final String TAG = "CLIENT-TaxiIDCommService";
	
	public static final int ACTION_VALIDATE_CUSTOMER_LOGIN = 10;
	public static final int ACTION_REQUEST_RIDE = 20;
	public static final int ACTION_PREMATCH = 21;
	public static final int ACTION_CANCEL_PREMATCH = 22;
	public static final int ACTION_RESEND_REQUEST_RIDE = 23;
	public static final int ACTION_GET_CLIENT_RIDES = 30;
	public static final int ACTION_GET_FREE_AREA_TAXI = 40;
	public static final int ACTION_UPDATE_CUSTOMER_DETAILS = 50;
	public static final int ACTION_GET_CATALOGUS_VALUE = 60;
    public static final int ACTION_GETLANG = 70;
	public static final int ACTION_GETLANGUAGES = 80;
	public static final int ACTION_INSERT_RATING = 90;
	public static final int ACTION_GET_RIDE = 100;
    public static final int ACTION_GET_RIDE_STATUS = 101;
	public static final int ACTION_REMOVE_RIDE = 110;
	public static final int ACTION_BLOCK_RIDE = 111;
	public static final int ACTION_PUBLISH_RIDE = 120;
	public static final int ACTION_GETTAXISHAREURL = 121;
	public static final int ACTION_CLIENT_APP_POLL = 130;
	public static final int ACTION_GET_MIJN_TAXIS = 140;
	public static final int ACTION_ADD_MIJN_TAXIS = 141;
	public static final int ACTION_DELETE_MIJN_TAXIS = 142;
	public static final int ACTION_FOURPP = 200;
	
	public TaxiIDCommunicationService() {
		super();
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Every code that getActionName resolves has an entry here. A new action needs both a
		// switch case and an entry, otherwise parserClasses.get returns null and cl.newInstance()
		// throws a NullPointerException inside the task.
		parserClasses = new HashMap<Integer, Class<? extends BundleParseHandler>>();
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
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, so null is skipped
		// rather than dispatched.
		if (intent != null) {
			onHandleIntent(intent);
		}
		
		return START_STICKY;
	}


	/**
	 * Runs on the main thread and only schedules work; the network calls and parsing happen in
	 * RetrieveTask.doInBackground.
	 */
	protected void onHandleIntent(Intent intent) {
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		
		if (action == ACTION_GET_FREE_AREA_TAXI) {
			if (freeAreaTask != null) {
				// Cancelling with interruption means only the newest free-area request is tracked;
				// at most one is held at a time.
				freeAreaTask.cancel(true);
				freeAreaTask = null;
			}
			freeAreaTask = new RetrieveTask();
			freeAreaTask.execute(intent);
		}
		else if (action == ACTION_CLIENT_APP_POLL) {
			if (clientPollTask != null) {
				clientPollTask.cancel(true);
				clientPollTask = null;
			}
			clientPollTask = new RetrieveTask();
			clientPollTask.execute(intent);
		}
		else {
			// Other actions are not deduplicated: two quick requests for the same action both run
			// and both reply.
			otherTask = new RetrieveTask();
			otherTask.execute(intent);
		}
	}
	
	/**
	 * Called on the task's background thread with that task's own parser. It resolves the action,
	 * builds the URL, picks and instantiates a handler, sends a GET or POST, buffers the whole
	 * body, parses it, fills the Message and then delivers it. Every caught failure still sends
	 * the Message, with arg1 left at 0.
	 */
	protected void handleIntent(Intent intent, SAXParser parser) {
		Bundle b = intent.getExtras();
		int action = intent.getIntExtra(EXTRA_ACTION, 0);
		ActionString actionString = getActionName(action);
		
		// Without extras there is no Messenger to answer, so the intent is dropped silently.
		if (b != null) {
			ArrayList<String> params = b.getStringArrayList(EXTRA_PARAMS);
			ArrayList<String> postparams = b.getStringArrayList(EXTRA_POST_PARAMS);
			// Unknown codes, including the default 0, fail here before any request is made; the
			// exception escapes doInBackground.
			if (actionString == null) {
				throw new NullPointerException("No 'action' given or found for actionCode <" + action + ">");
			}
			
			Messenger msgr = (Messenger)b.get(EXTRA_MESSENGER);
			
			// arg1 and arg2 start at 0, so failure paths that never reach the fill-in step report
			// arg1 == 0 to the caller.
			Message msg = new Message();
			msg.what = actionString.actionCode;
			
			InputStream stream = null;
			String urlString = null;
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
			try {
				
				URL url = null;
				// Example: ACTION_GET_RIDE with params ["id=5"] gives getURL +
				// "?action=getRit&id=5"; with no params the query holds only the action name.
				if (params == null) {
					urlString = actionString.getUrl();
					url = new URL(urlString);
				}
				else {
					urlString = actionString.getUrl(params);
					url = new URL(urlString);
				}
				
				Class<? extends BundleParseHandler> cl = parserClasses.get(actionString.actionCode);
				
				BundleParseHandler parserInstance = cl.newInstance();
				
				parserInstance.isDebug = false;
				parserInstance.url = urlString;
				
				// An empty post list is treated like no list and falls through to a plain GET.
				if (postparams != null && postparams.size() > 0){
					URLConnection conn = url.openConnection();
					// Example: ["a=1", "b=2"] becomes the body "a=1&b=2".
					String postdata = postparams.get(0);
					for (int i = 1; i < postparams.size(); i++) {
						postdata = postdata + "&" + postparams.get(i);
					}
					
					// Content-Length is the byte count of the encoded body, which can exceed the
					// character count for non-ASCII text; getBytes uses the platform default
					// charset.
					byte[] postbytes = postdata.getBytes();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");    
					conn.setRequestProperty("Content-Length", Long.toString(postbytes.length));
					// Two-second limit between reads; a stall raises a SocketTimeoutException,
					// which is handled as an IOException below. No connect timeout is set here.
					conn.setReadTimeout(2000);
					// The body is written and closed before getInputStream, which then reads the
					// reply to this request.
					OutputStream output = conn.getOutputStream();
					output.write(postbytes);
					output.flush();
					output.close();
					
					// The body is copied fully into bout before parsing, so the raw text is still
					// available for the error report if parsing fails.
					stream = conn.getInputStream();
                    int length = 0;
                    byte[] buffer = new byte[256];
                                        
                    while (true) {
                        int readCount = stream.read(buffer);
                        if (-1 == readCount)
                           break;
                            
                        length += buffer.length;
                        // Only readCount bytes are copied, since the last read may fill only part
                        // of the 256-byte buffer.
                        bout.write(buffer, 0, readCount);
                    }
                    
                    // The finally block closes the stream as well, which covers reads that throw
                    // midway.
                    stream.close();
				}
				else {
					// GET path: same buffering as the POST branch, without a request body.
					URLConnection conn = url.openConnection();
					conn.setReadTimeout(2000);
					stream = conn.getInputStream();
					int length = 0;
					byte[] buffer = new byte[256];
										
					while (true) {
						int readCount = stream.read(buffer);
						if (-1 == readCount)
						   break;
							
						length += buffer.length;
						bout.write(buffer, 0, readCount);
					}
					
					stream.close();
				}
				
				ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
				
				// Handler callbacks build up the result, bundle, object and integer parameter that
				// are read below.
				parser.parse(bin, parserInstance);
				
				bin.close();
				bout.close();
				
				msg.arg1 = parserInstance.getResult() ? 1 : 0;
				msg.arg2 = parserInstance.getIntegerParam();
				
				// A failed result always ships the handler's Bundle, so error details reach the
				// caller; on success the customBundle and customObject flags choose between data
				// and obj, with customBundle taking precedence.
				if (parserInstance.customBundle || !parserInstance.getResult()) {
					msg.setData(parserInstance.getBundle());
				}
				else if (parserInstance.customObject){
					msg.obj = parserInstance.getObject();
				}
			}
			catch (MalformedURLException e) {
				// MalformedURLException is a subclass of IOException, so it must be caught first;
				// it is reported silently through ACRA and the caller gets arg1 0 with no
				// error_msg.
				if (urlString == null) {
					urlString = "unknown url";
				}
				// The url custom field is removed right after reporting so it does not attach to
				// unrelated later reports.
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (final IOException e) {
				// Covers connection failures, read timeouts and HTTP error statuses thrown by
				// getInputStream; getData() creates the Bundle if none exists. Only the caller is
				// told, and no report is sent.
				msg.getData().putString("error_msg", "error_message_connection");
			} catch (SAXParseException e) {		
				// truncated or garbled responses are reported to the caller as connection errors
				if (("At line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": junk after document element").equals(e.getMessage()) ||
						("At line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": no element found").equals(e.getMessage())) {
					// Any other parse error leaves error_msg unset, so the caller only sees arg1
					// 0.
					msg.getData().putString("error_msg", "error_message_connection");
				}
				
				if (urlString == null) {
					urlString = "unknown url";
				}
				
				// the whole reply is still in bout
				String xml = bout.toString();
				// Both url and xml are attached for this single report and removed afterwards; an
				// empty body is not attached.
				ErrorReporter.getInstance().putCustomData("url", urlString);
				if (xml.length() > 0) { ErrorReporter.getInstance().putCustomData("xml", xml); }
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("xml");
				ErrorReporter.getInstance().removeCustomData("url");
				
			} catch (SAXException e) {
				// Must follow the SAXParseException clause because SAXParseException extends
				// SAXException.
				if (urlString == null) {
					urlString = "unknown url";
				}
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (IllegalAccessException e) {
				// Reflection failures mean the handler class could not be built with newInstance,
				// which needs an accessible no-argument constructor.
				if (urlString == null) {
					urlString = "unknown url";
				}
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (InstantiationException e) {
				if (urlString == null) {
					urlString = "unknown url";
				}
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} finally {
				// Runs on every path, including reads that threw before the explicit close.
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException ignore) {
					}
				}
			}
			try {
				// The reply is dropped if the caller's side is gone: the binder must be alive and
				// answer a ping.
				if (msgr != null) {
					if (msgr.getBinder().isBinderAlive()) {
						if (msgr.getBinder().pingBinder()){
							msgr.send(msg);
						}
					}
				}
			} catch (RemoteException e) {
				// A delivery failure is only printed; nothing retries.
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Maps an action code to its action name and base URL: calls that change server data use
	 * changeURL, reads use getURL. Returns null for codes not listed, which handleIntent turns
	 * into an exception.
	 */
	private ActionString getActionName(int action) {
		ActionString actionString = null;
		
		switch (action) {
			case ACTION_VALIDATE_CUSTOMER_LOGIN:
				actionString = new ActionString(action, "validateCostumer", changeURL);
				break;
			case ACTION_REQUEST_RIDE:
				actionString = new ActionString(action, "requestNieuweRitAanvraag", changeURL);
				break;
			case ACTION_RESEND_REQUEST_RIDE:
				actionString = new ActionString(action, "resendRitAanvraag", changeURL);
				break;
			case ACTION_GET_CLIENT_RIDES:
				actionString = new ActionString(action, "getClientRitten", getURL);
				break;
			case ACTION_GET_RIDE:
				actionString = new ActionString(action, "getRit", getURL);
				break;
            case ACTION_GET_RIDE_STATUS:
                actionString = new ActionString(action, "getRitStatus", getURL);
                break;
			case ACTION_GET_FREE_AREA_TAXI:
				actionString = new ActionString(action, "getFreeAreaTaxi", getURL);
				break;
			case ACTION_UPDATE_CUSTOMER_DETAILS:
				actionString = new ActionString(action, "updateCostumerDetails", changeURL);
				break;
			case ACTION_GETLANG:
				actionString = new ActionString(action, "getLanguageFileCustomerApp", getURL);
				break;
			case ACTION_GETLANGUAGES:
				actionString = new ActionString(action, "getLanguages", getURL);
				break;
			case ACTION_GET_CATALOGUS_VALUE:
				actionString = new ActionString(action, "getCatalogusWaardes", getURL);
				break;
			case ACTION_INSERT_RATING:
				actionString = new ActionString(action, "insertRitRating", changeURL);
				break;
			case ACTION_REMOVE_RIDE:
				actionString = new ActionString(action, "ritClientRemoved", changeURL);
				break;
			case ACTION_BLOCK_RIDE:
				actionString = new ActionString(action, "blockRitClient", changeURL);
				break;
			case ACTION_PUBLISH_RIDE:
				actionString = new ActionString(action, "publishRitToFriend", changeURL);
				break;
            case ACTION_GETTAXISHAREURL:
                actionString = new ActionString(action, "getTaxiSharUrl", getURL);
                break;
			case ACTION_CLIENT_APP_POLL:
				actionString = new ActionString(action, "clientAppPoll", getURL);
				break;
			case ACTION_PREMATCH:
				actionString = new ActionString(action, "preMatchTaxi", changeURL);
				break;
			case ACTION_CANCEL_PREMATCH:
				actionString = new ActionString(action, "freeFromPreMatch", changeURL);
				break;
			case ACTION_GET_MIJN_TAXIS:
				actionString = new ActionString(action, "getFriendlyCompany", getURL);
				break;
			case ACTION_ADD_MIJN_TAXIS:
				actionString = new ActionString(action, "addFriendlyCompany", changeURL);
				break;
			case ACTION_DELETE_MIJN_TAXIS:
				actionString = new ActionString(action, "deleteFriendlyCompany", changeURL);
				break;
            case ACTION_FOURPP:
                // Uses its own URL format; see FourPPActionString.
                actionString = new FourPPActionString(action);
                break;
		}
		
		return actionString;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Holds the code, action name and base URL for one request and builds its query string; a new
	 * instance is made per request.
	 */
	private class ActionString {
		public String actionName;
		public String urlBase;
		public int actionCode;
		
		public ActionString(int actionCode, String actionName, String urlBase) {
			this.actionName = actionName;
			this.urlBase = urlBase;
			this.actionCode = actionCode;
		}
		
		public String getUrl() {
			// Example: changeURL with "insertRitRating" yields changeURL +
			// "?action=insertRitRating".
			return (urlBase + "?action=" + actionName);
		}
		
		public String getUrl(ArrayList<String> params) {
			StringBuilder sb = new StringBuilder(urlBase);
			sb.append("?action=");
			sb.append(actionName);
			
			// Parameters are appended verbatim, so callers must supply already formatted and
			// encoded "key=value" pairs.
			for (String paramsString : params) {
				sb.append("&");
				sb.append(paramsString);
			}
			
			String ret = sb.toString();
			Log.d("ActionString", ret);
			return ret;
		}
	}
	
	/** only to override the getUrl method (for the 4PP webservice) **/
    private class FourPPActionString extends ActionString {

        /**
         * Passes an empty action name, since this URL form has no action parameter.
         */
        public FourPPActionString(int actionCode) {
            super(actionCode, "", fourPP_baseUrl);
        }
        
        /**
         * Builds the base plus "?format=xml" followed by each parameter; for example, ["q=1234"]
         * gives fourPP_baseUrl + "?format=xml&q=1234".
         */
        @Override
        public String getUrl(ArrayList<String> params) {
            StringBuilder sb = new StringBuilder(urlBase);
            sb.append("?format=xml");
            
            for (String paramsString : params) {
                sb.append("&");
                sb.append(paramsString);
            }
            
            String ret = sb.toString();
            Log.d("ActionString", ret);
            return ret;
        }
        
    }
	
	/**
	 * Static, so the inner class constructor can pass it to super before any instance field is
	 * available.
	 */
	public final static String fourPP_baseUrl = "http://api.pro6pp.nl/v1/suggest";

    /**
     * An AsyncTask instance can execute only once, so onHandleIntent creates a new task for every
     * intent.
     */
    class RetrieveTask extends AsyncTask<Intent, Void, Void> {
		
		/**
		 * Each task owns its parser, so tasks running in parallel never share one SAXParser
		 * instance.
		 */
		private SAXParser parser;

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before doInBackground.
			try {
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setValidating(false);
				// do not resolve external entities in server responses
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException fe) {
					fe.printStackTrace();
				} catch (SAXException fe) {
					fe.printStackTrace();
				}
				// Created after the feature settings so the parser uses them; if setFeature fails,
				// the parser is still built with default features.
				parser = factory.newSAXParser();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Intent... params) {
			// Handles the intents in order with this task's parser; onHandleIntent always passes
			// exactly one.
			for (Intent intent : params) {
				handleIntent(intent, parser);
			}
			return null;
		}
		
	}
}
