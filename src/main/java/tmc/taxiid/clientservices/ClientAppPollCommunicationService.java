/*
 * Performs the app's network requests in the background. Each incoming Intent carries an integer
 * action code, optional GET parameters, optional POST parameters and a Messenger. getActionName
 * turns the code into a request URL, and the parserClasses table built in onCreate turns it into a
 * SAX handler class. The whole response is read into memory, parsed, and the result goes back
 * through the Messenger as a Message. Free-area-taxi and client-app-poll requests run in a
 * RetrieveTask with its own parser, and a new request of either kind cancels the previous task of
 * that kind. All other codes run directly on the service's worker thread with the shared parser,
 * and failures go silently to ACRA's ErrorReporter with the URL attached.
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

public class ClientAppPollCommunicationService extends IntentService {
	/**
	 * Shared parser created in onCreate and used for every intent handled directly on the worker
	 * thread. It stays null if factory setup throws.
	 */
	private SAXParser parser;

	/**
	 * Extra keys callers must use. PARAMS and POST_PARAMS are ArrayList<String> extras of
	 * ready-made "key=value" pieces, and MESSENGER is where the reply Message is sent.
	 */
	public static final String EXTRA_ACTION = "TaxiIDCommunicationService.EXTRA_ACTION", EXTRA_PARAMS = "TaxiIDCommunicationService.EXTRA_PARAMS", EXTRA_POST_PARAMS = "TaxiIDCommunicationService.EXTRA_POST_PARAMS", EXTRA_MESSENGER = "TaxiIDCommunicationService.EXTRA_MESSENGER";

	public static final String baseURL = "https://webservice.backend.example/inspire/";

	/**
	 * getActionName gives each action one of changeURL or getURL as its base. Only
	 * FourPPActionString uses fourPP_baseUrl.
	 */
	public static final String changeURL = baseURL + "changeData.xml", getURL = baseURL + "getdata.xml", fourPP_baseUrl = "http://api.pro6pp.nl/v1/suggest";

	/**
	 * Each code becomes Message.what of its reply, so a receiver can tell replies apart. A code
	 * works only if it has both a case in getActionName and an entry in parserClasses. No code is
	 * 0, the default when the extra is missing.
	 */
	public static final int ACTION_VALIDATE_CUSTOMER_LOGIN = 10,
	ACTION_REQUEST_RIDE = 20,
	ACTION_PREMATCH = 21,
	ACTION_CANCEL_PREMATCH = 22,
	ACTION_RESEND_REQUEST_RIDE = 23,
	ACTION_GET_CLIENT_RIDES = 30,
	ACTION_GET_FREE_AREA_TAXI = 40,
	ACTION_UPDATE_CUSTOMER_DETAILS = 50,
	ACTION_GET_CATALOGUS_VALUE = 60,
	ACTION_GETLANG = 70,
	ACTION_GETLANGUAGES = 80,
	ACTION_INSERT_RATING = 90,
	ACTION_GET_RIDE = 100,
	ACTION_GET_RIDE_STATUS = 101,
	ACTION_REMOVE_RIDE = 110,
	ACTION_BLOCK_RIDE = 111,
	ACTION_PUBLISH_RIDE = 120,
	ACTION_GETTAXISHAREURL = 121,
	ACTION_CLIENT_APP_POLL = 130,
	ACTION_GET_MIJN_TAXIS = 140,
	ACTION_ADD_MIJN_TAXIS = 141,
	ACTION_DELETE_MIJN_TAXIS = 142,
	
	ACTION_FOURPP = 200;
	public final String TAG = "CLIENT-TaxiIDCommService";

	/**
	 * Maps an action code to the handler class. A fresh handler is created per request with
	 * newInstance, so every class here needs an accessible no-argument constructor.
	 */
	private HashMap<Integer, Class<? extends BundleParseHandler>> parserClasses;
	/**
	 * Latest free-area request task, kept only so the next such request can cancel it.
	 */
	private AsyncTask<Intent, Void, Void> freeAreaTask;
	/**
	 * Latest client-poll task, kept for the same cancel-and-replace step.
	 */
	private RetrieveTask clientPollTask;

	public ClientAppPollCommunicationService() {
		// Name given to the IntentService worker thread.
		super("TaxiIDCommunicationService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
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
		// The table is filled whether or not parser creation succeeded.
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
	protected void onHandleIntent(Intent intent) {
		int actionCode = intent.getIntExtra(EXTRA_ACTION, 0);

		// For these two codes onHandleIntent returns at once and the request runs on an AsyncTask.
		// cancel(true) asks the earlier task to stop and may interrupt its thread before the field
		// is replaced.
		if (actionCode == ACTION_GET_FREE_AREA_TAXI) {
				if(freeAreaTask!=null){
					freeAreaTask.cancel(true);
					freeAreaTask=null;
				}
				freeAreaTask=new RetrieveTask();
				freeAreaTask.execute(intent);
		} else
		if (actionCode == ACTION_CLIENT_APP_POLL) {
			if(clientPollTask!=null){
				clientPollTask.cancel(true);
				clientPollTask=null;
			}
			clientPollTask=new RetrieveTask();
			clientPollTask.execute(intent);
		}else {
			handleIntent(intent, parser);
		}
	}

	/**
	 * The parser is passed in so RetrieveTask can supply its own instance. An intent with no
	 * extras does nothing and sends no reply. With extras but an unknown code, it throws before
	 * any network work.
	 */
	protected void handleIntent(Intent intent, SAXParser parser) {
		Bundle extras = intent.getExtras();
		int actionCode = intent.getIntExtra(EXTRA_ACTION, 0);

		ActionString action = getActionName(actionCode);
		ArrayList<String> params;
		ArrayList<String> postparams;
		Messenger msgr;
		if (extras != null) {
			params = extras.getStringArrayList(EXTRA_PARAMS);
			postparams = extras.getStringArrayList(EXTRA_POST_PARAMS);

			if (action == null)
				throw new NullPointerException("No 'action' given or found for actionCode <" + actionCode + ">");

			// With no Messenger the request still runs, but nobody receives the result.
			msgr = (Messenger) extras.get(EXTRA_MESSENGER);

			// Until the try block succeeds, arg1 and arg2 stay 0 and the data bundle is empty, so
			// any failure reaches the receiver as a result of 0.
			Message msg = new Message();
			msg.what = action.actionCode;

			BundleParseHandler parseHandler;
			String urlString = null;
			URL url;
			InputStream inStream = null;
			// Kept outside the try so the SAXParseException handler can attach the raw response.
			ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
			try {

				// Example: GET_RIDE with params ["a=1"] yields getURL + "?action=getRit&a=1".
				// Without params only the action name is sent.
				if (params == null) {
					urlString = action.getUrl();
					url = new URL(urlString);

				} else {
					urlString = action.getUrl(params);
					url = new URL(urlString);

				}
				Class<? extends BundleParseHandler> parserClass = parserClasses.get(action.actionCode);
				parseHandler = parserClass.newInstance();
				parseHandler.isDebug = false;
				parseHandler.url = urlString;

				// POST path: pieces are joined with "&", so ["a=1","b=2"] becomes the form body
				// "a=1&b=2".
				if (postparams != null && postparams.size() > 0) {
					// als er post parameters zijn.
					URLConnection conn = url.openConnection();

					String content = postparams.get(0);
					for (int i = 1; i < postparams.size(); i++) {
						content += "&" + postparams.get(i);
					}
					// Content-Length is taken from the encoded byte count, not the character
					// count, so it matches what is written.
					byte[] postbytes = content.getBytes();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Length", Long.toString(postbytes.length));
					// Read timeout of 2000 ms. No connect timeout is set here.
					conn.setReadTimeout(2000);
					OutputStream output = conn.getOutputStream();
					output.write(postbytes);
					output.flush();
					output.close();

					// The response is read only after the body is fully written and the output
					// stream closed.
					inStream = conn.getInputStream();

					int read = 0;
					byte[] data = new byte[256];
					// Copies only the chunk bytes actually returned by each read, until end of
					// stream (-1).
					while (true) {
						int chunk = inStream.read(data);
						if (-1 == chunk) {
							break;
						} else {
							read += data.length;
							bout.write(data, 0, chunk);
						}
					}
					inStream.close();
				} else {

					URLConnection conn = url.openConnection();
					conn.setReadTimeout(2000);
					inStream = conn.getInputStream();

					int read = 0;
					byte[] data = new byte[256];
					while (true) {
						int chunk = inStream.read(data);
						if (-1 == chunk) {
							break;
						} else {
							read += data.length;
							bout.write(data, 0, chunk);
						}
					}
					inStream.close();

				}
				
				// Parsing runs from memory after the connection is done. If parsing fails, bout
				// still holds the full text for the error report.
				ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
				parser.parse(bin, parseHandler);
				bin.close();
				bout.close();

				// arg1 is 1 on success and 0 otherwise. arg2 is the handler's integer result.
				msg.arg1 = parseHandler.getResult() ? 1 : 0;
				msg.arg2 = parseHandler.getIntegerParam();
				// als custom bundle true is of het resultaat false, dan...
				if (parseHandler.customBundle || !parseHandler.getResult()) {
					msg.setData(parseHandler.getBundle());
				} else if (parseHandler.customObject) {
					msg.obj = parseHandler.getObject();
				}
			} catch (MalformedURLException e) {
				if (urlString == null)
					urlString = "unknown url";
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (IOException e) {
				// Connection problems set the fixed "error_msg" value the receiver checks. They
				// are not sent to the error reporter.
				msg.getData().putString("error_msg", "error_message_connection");
			} catch (SAXParseException e) {
				if (("At line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": junk after document element").equals(e.getMessage())
						|| ("At line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": no element found").equals(e.getMessage())) {
					msg.getData().putString("error_msg", "error_message_connection");
				}
				if (urlString == null)
					urlString = "unknown url";
				
				// de hele xml staat nog in bout.
				String b=bout.toString();
				ErrorReporter.getInstance().putCustomData("url", urlString);
				// Raw XML is attached only when something was received. Both custom keys are
				// removed after reporting so later reports don't carry them.
				if(b.length()>0)ErrorReporter.getInstance().putCustomData("xml", b);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("xml");
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (SAXException e) {
				if (urlString == null)
					urlString = "unknown url";
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (IllegalAccessException e) {
				if (urlString == null)
					urlString = "unknown url";
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} catch (InstantiationException e) {
				if (urlString == null)
					urlString = "unknown url";
				ErrorReporter.getInstance().putCustomData("url", urlString);
				ErrorReporter.getInstance().handleSilentException(e);
				ErrorReporter.getInstance().removeCustomData("url");
			} finally {
				// Closes the stream if an exception skipped the normal close.
				if(inStream!=null)
					try{ inStream.close(); }catch(IOException ignore){}
			}

			try {
				// The reply is sent only when a Messenger exists and its binder is alive and
				// answers a ping. Otherwise it is dropped without notice.
				if (msgr != null && msgr.getBinder().isBinderAlive() && msgr.getBinder().pingBinder())
					msgr.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns a new ActionString for each known code and null for any other. The caller throws on
	 * null.
	 */
	private ActionString getActionName(int actionCode) {
		ActionString out;
		switch (actionCode) {
		case ACTION_VALIDATE_CUSTOMER_LOGIN:
			out = new ActionString(actionCode, "validateCostumer", changeURL);
			break;
		case ACTION_REQUEST_RIDE:
			out = new ActionString(actionCode, "requestNieuweRitAanvraag", changeURL);
			break;
		case ACTION_RESEND_REQUEST_RIDE:
			out = new ActionString(actionCode, "resendRitAanvraag", changeURL);
			break;
		case ACTION_GET_CLIENT_RIDES:
			out = new ActionString(actionCode, "getClientRitten", getURL);
			break;
		case ACTION_GET_FREE_AREA_TAXI:
			out = new ActionString(actionCode, "getFreeAreaTaxi", getURL);
			break;
		case ACTION_UPDATE_CUSTOMER_DETAILS:
			out = new ActionString(actionCode, "updateCostumerDetails", changeURL);
			break;
		case ACTION_GET_CATALOGUS_VALUE:
			out = new ActionString(actionCode, "getCatalogusWaardes", getURL);
			break;
		case ACTION_GETLANG:
			out = new ActionString(actionCode, "getLanguageFileCustomerApp", getURL);
			break;
		case ACTION_GETLANGUAGES:
			out = new ActionString(actionCode, "getLanguages", getURL);
			break;
		case ACTION_INSERT_RATING:
			out = new ActionString(actionCode, "insertRitRating", changeURL);
			break;
		case ACTION_GET_RIDE:
			out = new ActionString(actionCode, "getRit", getURL);
			break;
		case ACTION_GET_RIDE_STATUS:
			out = new ActionString(actionCode, "getRitStatus", getURL);
			break;
		case ACTION_REMOVE_RIDE:
			out = new ActionString(actionCode, "ritClientRemoved", changeURL);
			break;
		case ACTION_BLOCK_RIDE:
			out = new ActionString(actionCode, "blockRitClient", changeURL);
			break;
		case ACTION_PUBLISH_RIDE:
			out = new ActionString(actionCode, "publishRitToFriend", changeURL);
			break;
		case ACTION_CLIENT_APP_POLL:
			out = new ActionString(actionCode, "clientAppPoll", getURL);
			break;
		case ACTION_PREMATCH:
			out = new ActionString(actionCode, "preMatchTaxi", changeURL);
			break;
		case ACTION_CANCEL_PREMATCH:
			out = new ActionString(actionCode, "freeFromPreMatch", changeURL);
			break;
		case ACTION_GET_MIJN_TAXIS:
			out = new ActionString(actionCode, "getFriendlyCompany", getURL);
			break;
		case ACTION_ADD_MIJN_TAXIS:
			out = new ActionString(actionCode, "addFriendlyCompany", changeURL);
			break;
		case ACTION_DELETE_MIJN_TAXIS:
			out = new ActionString(actionCode, "deleteFriendlyCompany", changeURL);
			break;
		case ACTION_GETTAXISHAREURL:
			out = new ActionString(actionCode, "getTaxiSharUrl", getURL);
			break;	
		case ACTION_FOURPP:
			out = new FourPPActionString(actionCode);
			break;
		default:
			out = null;
		}
		return out;
	}

	/**
	 * Holds an action code with the action name and base URL used to build its request URL.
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

		/**
		 * Example: getRit on getURL becomes getURL + "?action=getRit".
		 */
		public String getUrl() {
			return urlBase + "?action=" + actionName;
		}

		/**
		 * Params are appended as given, with no encoding, so each must already be an encoded
		 * "key=value" piece.
		 */
		public String getUrl(ArrayList<String> params) {
			StringBuilder sb = new StringBuilder(urlBase);
			sb.append("?action=");
			sb.append(actionName);
			for (String param : params) {
				sb.append("&");
				sb.append(param);
			}
			String ret = sb.toString();
			Log.d("ActionString", ret);
			return ret;
		}
	}

	/**
	 * Subclass van het hierboven aangemaakte ActionString object. Gebruikt onder andere een andere op te slagen url voor het opvragen van de gegevens.
	 */
	private class FourPPActionString extends ActionString {

		/**
		 * The action name is empty. Only the list form of getUrl is overridden, so with no params
		 * the inherited form still appends "?action=" and the empty name.
		 */
		public FourPPActionString(int actionCode) {
			super(actionCode, "", fourPP_baseUrl);
		}

		@Override
		public String getUrl(ArrayList<String> params) {
			// Example: params ["a=1"] give fourPP_baseUrl + "?format=xml&a=1". No action name is
			// sent.
			StringBuilder sb = new StringBuilder(fourPP_baseUrl);
			sb.append("?format=xml");
			for (String param : params) {
				sb.append("&");
				sb.append(param);
			}
			String ret = sb.toString();
			Log.d("ActionString", ret);
			return ret;
		}
	}

	/**
	 * Runs handleIntent off the service worker thread with its own parser, so tasks running at the
	 * same time don't share a SAXParser.
	 */
	class RetrieveTask extends AsyncTask<Intent, Void, Void> {

		/**
		 * Set in onPreExecute. It stays null if factory setup throws.
		 */
		private SAXParser parser;

		@Override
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

		@Override
		protected Void doInBackground(Intent... params) {
			// The service passes one intent per execute, but each given intent would be handled in
			// turn.
			for (Intent param : params) {
				handleIntent(param, parser);
			}
			return null;
		}

	}

}
