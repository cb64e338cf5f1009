/*
 * Runs the map screen of a taxi-ordering client. It shows the pickup point and nearby taxis on a
 * Google map, lets the user search an address, and slides up an order panel that sends ride
 * requests to TaxiIDCommunicationService. Service replies come back through mMessenger to
 * mHandler, which closes the progress dialog and refreshes the rides button, ride bar and zoom.
 * Ride state lives in a RidesManager that is restored from the saved bundle or a private file,
 * written back to that file in onPause, and polled while the activity is resumed. Push-message
 * extras go through checkForPendingEvents into processRideChange, which adjusts the zoom and opens
 * the ride overview.
 */
package tmc.taxiid.client;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateSlider.OnDateSetListener;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayGestureDetector.OnOverlayGestureListener;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.OverlayManager;
import de.android1.overlaymanager.ZoomEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.acra.ErrorReporter;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.BedrijfAdapter;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.FetchFavoritesTask;
import tmc.taxiid.client.data.FourPPAdapter;
import tmc.taxiid.client.data.Lang;
import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.client.map.LocatorOverlay;
import tmc.taxiid.client.map.MarkerPopup;
import tmc.taxiid.client.map.TaxiMarkerLazyLoader;
import tmc.taxiid.client.map.TaxiMarkerOverlayItem;
import tmc.taxiid.client.map.TaxiMarkerRenderer;
import tmc.taxiid.client.map.ZoomController;
import tmc.taxiid.client.widget.MenuOverlayHeader;
import tmc.taxiid.client.widget.Ritbar;
import tmc.taxiid.client.widget.TaxiToast;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

/**
 * 
 * The main window activity
 *  
 */
public class ClientMainActivity extends MapActivity {
	public static final boolean DEBUG = false;

	public static final boolean DEMO = false;

	/**
	 * Pixel height of the collapsed map header, read in onCreate. It is static, so every instance
	 * shares it. It is passed to locator.setToCenter and setGeoPointWithOffset as the vertical
	 * offset of the pickup point.
	 */
	public static int Y_OFFSET;
	
	private static final String TAG = "ClientMainActivity";

	public MapView         mapView;
	private RelativeLayout       topBar;
	private AutoCompleteTextView searchInput;
	private AutoCompleteTextView searchInput2;
	private TextView             searchInputFake;
	/**
	 * Overlay whose geo point is the pickup position. getCurrentLatitude and getCurrentLongitude
	 * read it, so reverse geocoding, the order's gps parameter and prematch requests all use this
	 * point rather than the raw device fix.
	 */
	public LocatorOverlay locator;
	/**
	 * Managed overlay of taxi markers, created late in onCreate. Many paths call invokeLazyLoad on
	 * it with a delay argument, which makes TaxiMarkerLazyLoader reload the markers.
	 */
	public ManagedOverlay freeAreaTaxisOverlay;
	private ImageButton searchCloseButton;
	private ImageButton searchCloseButton2;
	
	/**
	 * Shared ride store. It is taken from RidesManager.getInstance() when one exists and created
	 * otherwise. startUpdates starts it as a thread, and onDestroy tells it to quit and then sets
	 * this field to null.
	 */
	private RidesManager ridesManager;
	
    /**
     * Receiver for the ActiveRideUpdate broadcast. It is registered in onResume through
     * setActiveRideUpdateReceiver and unregistered in onPause. The object is kept, so the same
     * receiver is registered again on the next resume.
     */
    private BroadcastReceiver activeRideUpdateReceiver;

	
    /**
     * activity request codes 
     */
	protected static final int SETTING_REQUEST_CODE = 10;
	/**
	 * A RESULT_FIRST_USER answer to this request carries a Ride in the "rit" extra, and the map is
	 * centred on it.
	 */
	protected static final int RITOVERZICHT_REQUEST_CODE = 20;
	
	/**
	 * Device location source. In the shown code it is not added to the map's overlays; it only
	 * supplies getMyLocation and runOnFirstFix, and location updates are switched on and off
	 * through it.
	 */
	MyLocationOverlay myloc;
	private OverlayManager overlayManager;
	
	
	public ImageButton searchbarActionButton;
	private ImageButton zoomPlusButton;
	private ImageButton zoomMinusButton;
	private ImageButton listButton;
	private ImageButton searchInputActionButton;
	
	private FrameLayout menuOverlay;
	
	/**
	 * True while the top bar is extended with the two autocomplete inputs. Most click and touch
	 * handlers first collapse the bar through openCloseSearch.
	 */
	private boolean searchBarOpen;
	private ZoomController  zoomController;
	/**
	 * True while the order panel is slid up. openTaxiIDMenu keeps it equal to
	 * menuOverlayHeader.open. While it is true, map touches are consumed.
	 */
	private boolean isMenuOpen;
	protected RegisterDialog registerDialog; 

	/**
	 * When true, a prematch was requested for bestelDirectTaxi, and ACTION_CANCEL_PREMATCH must be
	 * sent when the panel closes, the order switches to automatic, or the activity pauses.
	 */
	private boolean bestelModeDirect;
	/**
	 * When true, bestelDirectTaxi is ordered through its central without a prematch. With both
	 * mode flags false, any taxi is ordered.
	 */
	private boolean bestelModeCentrale;
	/**
	 * Taxi chosen on the map. mkRequest adds its driver, car and company ids while either mode
	 * flag is set.
	 */
	private Car bestelDirectTaxi;
	
	private View    helpOverlay;
	public  View    zoomOverlay;
    
	/**
	 * Static list of companies shown when no taxi is free. It is filled from the launch intent's
	 * "bedrijven" extra and sorted with bedrijvenComperator when the preference changes and each
	 * time the list opens.
	 */
	public static BedrijfAdapter bedrijfAdapter;
	/**
	 * Free-taxi count taken from the launch intent. When it is 0, onTaxiIDClick warns the user
	 * before opening the panel and offers the company list.
	 */
	public static int taxiCount = 0;
	
	private AutoCompleteTextView menuOverlayDepStreet;
	private AutoCompleteTextView menuOverlayDepCity;
	private Button   personenAantal;	
	private Button   datumButton;
	/**
	 * Set by the first onCurrentLocation call that finds no fix. lastWeWantCurrentLocation stores
	 * that moment, so later calls can tell how many seconds have passed without a position.
	 */
	private boolean weWantCurrentLocation;

	private long lastWeWantCurrentLocation;
	
	/**
	 * Contact details sent with the last ACTION_UPDATE_CUSTOMER_DETAILS request. They are filled
	 * in onActivityResult, and mHandler saves them into the application only when the service
	 * reports success.
	 */
	private String registeringEmail;
	private String registeringPhone;
	private String registeringName;
    
	private BroadcastReceiver lazyloaderBroadcastReceiver;

	/**
	 * Set when the user picks a ride in the overview. After that, onStart and onResume no longer
	 * recentre the map on an active ride.
	 */
	private boolean userHasDeliberatelyMoved;
	/**
	 * Taxi marker popup now on screen. Its dismiss listener resets this field to null, and
	 * onSingleTap also resets it before creating a new popup.
	 */
	public  MarkerPopup                popup;
	/**
	 * Running favorites task. startFavorites cancels it before starting another one.
	 */
	public FetchFavoritesTask fetchFavorites;
	
	// Constant to store our state in 
	private static final String RIDE_MANAGER_STATE = "RideManagerState";
	
	private static final boolean DO_CLEAN_ON_STARTUP = false;

    /**
     * Receives the replies from TaxiIDCommunicationService through mMessenger. msg.what names the
     * action, arg1 == 1 means success, and the data bundle carries the result. Each service branch
     * first dismisses pd, so the progress dialog does not outlive its request. The handler also
     * takes the local ACTION_UPDATE_SEARCHBOX message posted after a map drag. It is created with
     * the activity, so it runs on the thread that builds the activity.
     */
    private Handler mHandler = new Handler() {
            @Override
			public void handleMessage(Message msg) {
            	// Language file reply. On success the new string bundle is installed and the rides
            	// button, the texts and the ride bar are refreshed. On failure a toast appears
            	// only if the window has focus, and the language is reset to the one named by the
            	// current strings.
            	if ( msg.what == TaxiIDCommunicationService.ACTION_GETLANG ) {
            		if ( pd != null  ) {
            			pd.dismiss();
            			pd = null;
            		}
            		
            		if ( msg.arg1 == 1 ) {
            			Bundle langbundle = msg.getData().getBundle("entries");
            			getApp().setLangBundle(langbundle);
            			
            			updateListButton();
            			updateText();
            			updateRitbar();
            		} else {
            			if ( getWindow() != null && getWindow().isActive() )
            				TaxiToast.makeText(ClientMainActivity.this, "error", getApp().getString("error_message_lang_file"), Toast.LENGTH_LONG).show();
						getApp().setLang(new Lang(getApp().getString("language_short"), getApp().getString("language_long")));
						
            		}
            	} else if ( msg.what == TaxiIDCommunicationService.ACTION_REQUEST_RIDE ) {  
            		if ( pd != null  ) {
            			pd.dismiss();
            			pd = null;
            		}
            		
            		// Successful order: the panel is closed if open, a confirmation is built, the
            		// ride is registered and the view zooms to the active-ride level.
            		if ( msg.arg1 == 1 ) {
            			// The ordered taxi is not released when the panel closes, and the next order
            			// is for any taxi again.
            			bestelModeDirect = bestelModeCentrale = false;
            			bestelDirectTaxi = null;
            			if ( isMenuOpen ) {
            				onTaxiIDClick(null);
            			}
            		
            			// The localized text is a format string filled with the ride id. If the
            			// key or the formatting throws, the service's own "msg" is used instead,
            			// and an empty message is replaced by a fixed text.
            			Formatter fmt = new Formatter();
            			String bericht = null;
            			try {
            				bericht = fmt.format(getApp().getString("klant_rit_ingeschoten"), Long.valueOf(msg.getData().getLong("rit_id"))).toString();
            			} catch ( Exception e ) { /* ignore */ }
            			if ( bericht == null ) {
                			bericht = msg.getData().getString("msg");
            			}
            			if ( "".equals(bericht) ) {
            				bericht = "uw rit is geplaatst";
            			}
            				
                        // Bundle.getLong returns 0 when the key is absent.
                        long rit_id = msg.getData().getLong("rit_id");
                        
                        // A value of 0 does not register a ride.
                        if ( ridesManager != null && rit_id != 0 ) {
                            ridesManager.newRide(rit_id);
                        }
                        
                        // Zooms to the active-ride level after every successful order, whether or
                        // not a ride id came back.
                        zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
            			if ( getWindow() != null && getWindow().isActive() )
                            TaxiToast.makeSharedText(ClientMainActivity.this, bericht, Toast.LENGTH_SHORT).show();
                        updateListButton();
                        updateRitbar();
            		} else {
            			// The service reports a cancelled matching with a fixed lang key. That
            			// case gets its own toast, and any other error goes through toastError. In
            			// both cases the zoom is set to level 0 afterwards.
            			String error_msg = msg.getData().getString("error_msg");
            			if ( error_msg != null && 
            				 error_msg.equalsIgnoreCase("lang:error_message_matchingproces_canceld") ) {
    						if ( getWindow() != null && getWindow().isActive() )
    							TaxiToast.makeText(ClientMainActivity.this, "error_user", getApp().getString("error_message_matchingproces_canceled"), Toast.LENGTH_LONG).show();
            			} else {
            				toastError(msg.getData());
            			}
                		zoomController.setZoom( 0 );
            		}
            	} else if ( msg.what == TaxiIDCommunicationService.ACTION_VALIDATE_CUSTOMER_LOGIN ) {
            		if ( pd != null  ) {
            			pd.dismiss();
            			pd = null;
            		}
            		
            		// The client id from the server is stored before startUp, so polling and
            		// location start-up run for a registered client. The register dialog kept by
            		// mRegisterListener is dismissed only here, on success.
            		if ( msg.arg1 == 1 ) {
            			Bundle bundle = msg.getData();
            			getApp().setClientID(bundle.getString("client_id"));
            			if ( registerDialog != null )
            				registerDialog.dismiss();
            			registerDialog = null;
            			
            			startUp();
            		} else {
            			toastError(msg.getData());
            		}
            	} else if ( msg.what == TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS ) {
            		if ( pd != null  ) {
            			pd.dismiss();
            			pd = null;
            		}
            		
            		// The client id is replaced only when the reply carries one. The name, phone
            		// and email captured in onActivityResult are saved locally only after success.
            		if ( msg.arg1 == 1 ) {
            			Bundle bundle = msg.getData();
            			if ( bundle.getString("client_id") != null )
            				getApp().setClientID(bundle.getString("client_id"));
            			getApp().setClientData(registeringName, registeringPhone, registeringEmail);
            		} else {
            			toastError(msg.getData());
            		}
            	} else if ( msg.what == ACTION_UPDATE_SEARCHBOX ) {
            		removeMessages(ACTION_UPDATE_SEARCHBOX);
            		updateSearchBoxLocation();
            	}
            }
    };
    
    /**
     * Put into each request intent so that the service's replies reach mHandler.
     */
    final Messenger mMessenger = new Messenger(mHandler);
    
    /**
     * Throws ClassCastException if the application object is not a TaxiClientApplication.
     */
    public TaxiClientApplication getApp() {
    	return (TaxiClientApplication)getApplication();
    }

	/**
	 * Turns a service error bundle into user feedback. The text comes from "error", else from
	 * "error_msg". A "lang:" prefix is stripped, so the rest is used as a string key; for example
	 * "lang:error_x" becomes the key "error_x" for getApp().getString. With no text at all, the
	 * whole bundle is reported silently as "onbekende fout" and nothing is shown. A connection
	 * error goes to networkProblem instead of a toast.
	 */
	public void toastError(Bundle bundle) {
		// A finishing activity shows nothing.
		if ( isFinishing() )
			return;
		
		String error = null;
		if ( bundle != null ) {
			error = bundle.getString("error");
			if ( error == null ) {
				error = bundle.getString("error_msg");
			}
		}
		if ( error == null ) {
			error = "onbekende fout";
			String bundleString = "empty bundle";
			// Every key and value is written out, with nulls shown as "null", so the silent report
			// shows exactly what the service sent.
			if ( bundle != null && bundle.size() > 0 ) {
				bundleString = "bundle: ";
				for ( String key : bundle.keySet() ) {
					Object val = bundle.get(key);
					if ( val == null )
						val = "null";
					bundleString += "{ "+key+" => "+val.toString()+"}, ";
				}
			}
			ErrorReporter.getInstance().handleSilentException(new Exception("onbekende fout: "+bundleString));
		} else if ( error.startsWith("lang:"))  {
			error = error.substring(5);
		}
		
		if ( "error_message_connection".equals(error)) {
			getApp().networkProblem(ClientMainActivity.this, null);
		} else if ( ! "onbekende fout".equals(error)){
			final String toastError = error;
			// Posted 50 ms later so the toast appears after the current handler work. It is shown
			// only while the window has focus, and any exception while showing it is reported
			// silently instead of propagating.
			mHandler.postDelayed(new Runnable(){
				@Override
				public void run() {
					try {
						if ( getWindow() != null && getWindow().isActive() ) {
							TaxiToast.makeSharedText(ClientMainActivity.this, getApp().getString(toastError), Toast.LENGTH_LONG).show();
						}
					} catch ( Exception e ) {
						ErrorReporter.getInstance().handleSilentException(new Exception("toastError (showing toast)",e));
					}
				}
			}, 50);
		}
	}
	
	
    /**
     * Company list orderings, chosen from the "settings_voorkeur" preference. This one sorts by
     * distance, nearest first.
     */
    public static final Comparator<Bedrijf> bedrijvenDistanceComperator = new Comparator<Bedrijf>() {
        @Override
        public int compare(Bedrijf lhs, Bedrijf rhs) {
            return Double.compare(lhs.distance, rhs.distance);
        }
    };
    
    /**
     * Negated so the highest rating comes first. With ratings 4.5 and 3.0, Float.compare gives 1
     * and the negation gives -1, so 4.5 sorts before 3.0.
     */
    public static final Comparator<Bedrijf> bedrijvenServiceComperator = new Comparator<Bedrijf>() {
        @Override
        public int compare(Bedrijf lhs, Bedrijf rhs) {
            return  Float.compare(lhs.rating, rhs.rating) * -1;
        }
    };
    
    /**
     * Ascending: companies with fewer euro signs come first.
     */
    public static final Comparator<Bedrijf> bedrijvenPrijsComperator = new Comparator<Bedrijf>() {
        @Override
        public int compare(Bedrijf lhs, Bedrijf rhs) {
            return Float.compare(lhs.eurosigns, rhs.eurosigns);
        }
    };
    
    /**
     * Negated, so the highest voertuig value comes first.
     */
    public static final Comparator<Bedrijf> bedrijvenVoertuigComperator = new Comparator<Bedrijf>() {
        @Override
        public int compare(Bedrijf lhs, Bedrijf rhs) {
            return  Float.compare(lhs.voertuig, rhs.voertuig) * -1;
        }
    };
    
    /**
     * Negated, so the highest milieu value comes first.
     */
    public static final Comparator<Bedrijf> bedrijvenMilieuComperator = new Comparator<Bedrijf>() {
        @Override
        public int compare(Bedrijf lhs, Bedrijf rhs) {
            return Float.compare(lhs.milieu, rhs.milieu) * -1;
        }
    };
    
	/**
	 * Current ordering. onCreate and onActivityResult set it from the preference. An unknown
	 * preference value keeps whatever was set before, which is distance at the start.
	 */
	public Comparator<Bedrijf> bedrijvenComperator = bedrijvenDistanceComperator;

    /**
     * Local message code for the delayed reverse geocode. mHandler tests the service actions
     * first, so this code must differ from all of them or its branch is never reached.
     */
    protected int ACTION_UPDATE_SEARCHBOX = 1001;
    /**
     * Shared by both zoom buttons. Haptic feedback is given only when zoomIn or zoomOut returns
     * true.
     */
    private OnClickListener zoomClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( searchBarOpen ) {
				openCloseSearch();
			}
			if ( v == zoomPlusButton ) {
				if ( zoomController.zoomIn() ) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
			} else if ( v == zoomMinusButton ) {
				if ( zoomController.zoomOut() ) {
					v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
			}
		}
	};
	/**
	 * Opens settings and passes mMessenger along. The result comes back to onActivityResult under
	 * SETTING_REQUEST_CODE.
	 */
	private OnClickListener settingsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( searchBarOpen ) {
				openCloseSearch();
			}
			Intent intent = new Intent(ClientMainActivity.this, SettingActivity.class);
            intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, mMessenger);
			startActivityForResult( intent , SETTING_REQUEST_CODE );
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	};
	/**
	 * Passes the active rides to the overview. ridesManager is used without a null check here, so
	 * it must be set.
	 */
	private OnClickListener listClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if ( searchBarOpen ) {
				openCloseSearch();
			}
			Intent intent = new Intent(ClientMainActivity.this, RitOverzichtActivity.class);
			intent.putExtra("ritten", ridesManager.getActiveRides());
			startActivityForResult( intent , RITOVERZICHT_REQUEST_CODE );
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		}
	};
	
	/**
	 * Checks name, phone and email in that order and shows a dialog naming the first field that
	 * fails. Only when all three pass does it send ACTION_VALIDATE_CUSTOMER_LOGIN, with the
	 * profile as GET params and the device description as POST params; the reply arrives in
	 * mHandler. It returns false in every case.
	 */
	private RegisterDialog.OnRegisterListener mRegisterListener = new RegisterDialog.OnRegisterListener() {
		@Override
		public boolean onRegister(RegisterDialog dialog, String name, String phoneNumber, String email, boolean wantUpdates) {
			// Closes any earlier progress dialog before a new one may be opened below.
			if ( pd != null && pd.isShowing() ) {
				try {
					pd.dismiss();
				} catch ( Exception ignore ) {}
			}
            Intent intent = new Intent(ClientMainActivity.this,  TaxiIDCommunicationService.class);
            intent.putExtra(TaxiIDCommunicationService.EXTRA_ACTION, TaxiIDCommunicationService.ACTION_VALIDATE_CUSTOMER_LOGIN);
            intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, mMessenger);
            ArrayList<String> params = new ArrayList<String>();
            String lang = getApp().getLang().code;

            if ( ! Utils.isNameValid(name) ) {
            	getApp().showPersonalMessageDialog(ClientMainActivity.this, 
            									   getApp().getString("scherm_aanmelden_naam"), 
            									   getApp().getString("message_check_velden")+"\n\n"+getApp().getString("scherm_aanmelden_naam"));
            } else if ( ! Utils.isPhoneValid(phoneNumber)) {
            	getApp().showPersonalMessageDialog(ClientMainActivity.this, 
            									   getApp().getString("scherm_aanmelden_mobiel"), 
           									       getApp().getString("message_check_velden")+"\n\n"+getApp().getString("scherm_aanmelden_mobiel"));
            } else if ( ! Utils.isEmailValid(email)) {
            	getApp().showPersonalMessageDialog(ClientMainActivity.this, 
            									   getApp().getString("scherm_aanmelden_mail"), 
        									       getApp().getString("message_check_velden")+"\n\n"+getApp().getString("scherm_aanmelden_mail"));
            } else {
            	Utils.param(params,"contactpersoon", name);
            	Utils.param(params,"tel",           phoneNumber);
            	Utils.param(params,"email",         email);
            	Utils.param(params,"lang",          lang);
            	// The mailing status follows the updates checkbox: aangemeld when checked,
            	// afgemeld otherwise.
            	if ( wantUpdates )
            		params.add("status=aangemeld");
            	else		
            		params.add("status=afgemeld");
            	
                ArrayList<String> postparams = new ArrayList<String>();
        		postparams.add("os=android");
        		postparams.add("currentphone=android");
        		Utils.param(postparams, "os_version",       Build.VERSION.RELEASE);
        		try {
        			Utils.param(postparams, "app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        		} catch (NameNotFoundException e) { /* ignore */ } 
        		Utils.param(postparams, "android_device_brand",Build.MANUFACTURER);
        		Utils.param(postparams, "android_device_model",Build.MODEL);
        		Utils.param(postparams, "phone_id",            getApp().getToestelCode());
        		
        		postparams.add("client_id="+getApp().getClientID());
        		
        		intent.putExtra(TaxiIDCommunicationService.EXTRA_POST_PARAMS, postparams);
            	// The details are stored locally before the server answers, so they stay even if
            	// validation then fails.
            	getApp().setClientData(name, phoneNumber, email);
                intent.putExtra(TaxiIDCommunicationService.EXTRA_PARAMS, params);
    			pd = ProgressDialog.show(ClientMainActivity.this, null, getApp().getString("message_laden"));
            	startService(intent);            	
            	// Kept so the success branch in mHandler can dismiss this dialog.
            	registerDialog = dialog;
            }
			return false;
		}
	};
	/**
	 * Stores the chosen pickup time as the tag of datumButton. A time within two minutes of now,
	 * before or after, counts as now: the label shows the "now" text and the tag becomes now plus
	 * 119 seconds, so mkRequest's future-time check still passes. Example: picking one minute ago
	 * gives |-60000| < 120000, so the tag is set to now + 119000.
	 */
	private OnDateSetListener bestelDatumTijdListener = new OnDateSetListener() {
		@Override
		public void onDateSet(DateSlider view, Calendar selectedDate) {
			Date date = selectedDate.getTime();
			String txt = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM , DateFormat.SHORT ).format(date);
			if ( Math.abs(date.getTime()-System.currentTimeMillis()) < 120000 ) {
				txt = getApp().getString("scherm_bestel_datum_nu");
				date = new Date(System.currentTimeMillis()+119000);
			}
			datumButton.setText(txt);
			datumButton.setTag(date);
		}
	};
	/**
	 * Cached vehicle-type adapter. updateText sets it to null, so the next getVervoersTypeAdapter
	 * call rebuilds the choices in the current language.
	 */
	ListKeuzeAdapter adapter = null;
    /**
     * Last reverse-geocode task. It is cancelled when a newer one starts, and a cancelled
     * AsyncTask skips onPostExecute, so an older answer cannot overwrite the search box.
     */
    AsyncTask<Void, Void, Address> lastUpdateSearchoBoxLocation = null;
	
	/**
	 * For a settings result where the language, a setting or a contact field changed, it sends
	 * ACTION_UPDATE_CUSTOMER_DETAILS with the contact fields and a weight per preference choice,
	 * then re-sorts the company list. For a RESULT_FIRST_USER overview result it centres the map
	 * on the chosen ride. Texts are refreshed after every result. onResume also calls it with a
	 * settings result the application stored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == SETTING_REQUEST_CODE ) {
			// data is read without a null check, so RESULT_OK must come with an intent. A missing
			// name, email or phone extra compares unequal and counts as a change.
			if ( resultCode == RESULT_OK && ( 
										data.getBooleanExtra("lang_did_change", false) || 
										data.getBooleanExtra("settings_did_change",  false) ||
										!getApp().getName().equals(data.getStringExtra("name")) ||
										!getApp().getEmail().equals(data.getStringExtra("email")) ||
										!getApp().getPhone().equals(data.getStringExtra("phone"))	
			) ) {
				Intent intent = new Intent(this,  TaxiIDCommunicationService.class);
				intent.putExtra(TaxiIDCommunicationService.EXTRA_ACTION, TaxiIDCommunicationService.ACTION_UPDATE_CUSTOMER_DETAILS);
	            intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, mMessenger);
	            ArrayList<String> params = new ArrayList<String>();
	            params.add("client_id="+getApp().getClientID());
				params.add(Utils.pair("contactpersoon", registeringName=data.getStringExtra("name")));
				params.add(Utils.pair("telefoon", registeringPhone=data.getStringExtra("phone")));
				params.add(Utils.pair("email", registeringEmail=data.getStringExtra("email")));
				// Only the selected preference gets 5 and all others get 0. With setting prijs and
				// codes snelheid and prijs, the params are snelheid=0 and prijs=5. If no code
				// matches, every code is sent as 0.
				ListKeuze taxiVoorkeuren[] = getApp().getTaxiVoorkeurenKeuzes();
				String setting = getApp().getPreferences().getString("settings_voorkeur", "snelheid");
				for (ListKeuze keuze : taxiVoorkeuren ) {
					if ( setting.equals(keuze.code) ) {
						params.add(keuze.code+"=5");
					} else {
						params.add(keuze.code+"=0");						
					}
				}
				if 		 ( "snelheid".equals(setting) ) { bedrijvenComperator = bedrijvenDistanceComperator;
				} else if ( "prijs".equals(setting) ) { bedrijvenComperator = bedrijvenPrijsComperator;
				} else if ( "service".equals(setting) ) { bedrijvenComperator = bedrijvenServiceComperator;
				} else if ( "voertuig".equals(setting) ) { bedrijvenComperator = bedrijvenVoertuigComperator;
				} else if ( "milieu".equals(setting) ) { bedrijvenComperator = bedrijvenMilieuComperator;
				}
				// bedrijfAdapter is static and created in onCreate, so it exists by the time
				// settings return.
				bedrijfAdapter.sort(bedrijvenComperator);
				
				intent.putExtra(TaxiIDCommunicationService.EXTRA_PARAMS, params);
			 
				ArrayList<String> postparams = new ArrayList<String>();
				postparams.add("client_id="+getApp().getClientID());
				String lang = getApp().getLang().code;
				Utils.param(params, "lang", lang);
				postparams.add("phone_id="+getApp().getToestelCode());
				postparams.add("os=android");
				postparams.add("currentphone=android");
				Utils.param(postparams, "os_version",       Build.VERSION.RELEASE);
				try {
					Utils.param(postparams, "app_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
				} catch (NameNotFoundException e) { /* ignore */ }
				Utils.param(postparams, "android_device_brand",Build.MANUFACTURER);
				Utils.param(postparams, "android_device_model",Build.MODEL);
				intent.putExtra(TaxiIDCommunicationService.EXTRA_POST_PARAMS, postparams);
				startService(intent);
			}
		} else if ( requestCode == RITOVERZICHT_REQUEST_CODE ) {
			
			// The user picked a ride in the overview. userHasDeliberatelyMoved is set, so the map
			// then stays on that ride instead of being recentred automatically.
			if ( resultCode == RESULT_FIRST_USER ) {
            	zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
            	userHasDeliberatelyMoved = true;
				Ride rit = (Ride) data.getSerializableExtra("rit");
            	// Prefers the live taxi position from the lazy loader and falls back to the ride's
            	// stored coordinates in microdegrees. For example, latitude 52.5 becomes 52500000.
            	GeoPoint p = ((TaxiMarkerLazyLoader)freeAreaTaxisOverlay.getLazyLoadCallback()).getCarLocation(rit.carId);
            	if ( p == null ) 
            		p = new GeoPoint((int)(rit.latitude*1E6), (int)(rit.longitude*1E6));
				mapView.getController().animateTo(p);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
		updateText();
	}
	
	/**
	 * Stops polling and ends the rides manager, then removes the push-message receiver. Afterwards
	 * ridesManager is null, which is why many other methods check it.
	 */
	@Override
	protected void onDestroy() {
	    ridesManager.stopPolling();
	    ridesManager.quit();
	    ridesManager = null;
	    getApp().unregisterPushMessageBroadcastReceiver(this);
		super.onDestroy();
	}


    /**
     * Only the bundle copy of the ride state is written here; onPause writes the file copy.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( ridesManager != null )
            ridesManager.saveToBundle(outState);
    }

    /**
     * Handles a new intent for the running activity. It makes sure a rides manager exists, reloads
     * the saved ride file and processes the push extras of the new intent. Unlike onCreate, it
     * always reads the file and never a bundle.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        if ( ridesManager == null ) {
            if ( RidesManager.getInstance() != null ) {
                ridesManager = RidesManager.getInstance();
            } else {
                ridesManager = new RidesManager(this);
            }
        }

        try {
            // A file that loadFromObjectInputStream rejects is deleted so it is not read again. A
            // missing file, a corrupt stream header or another I/O error leaves the manager as it
            // was.
            ObjectInputStream ois = new ObjectInputStream(openFileInput(RIDE_MANAGER_STATE));
            if ( ! ridesManager.loadFromObjectInputStream(ois) ) {
                ois.close();
            
                File f = new File(getFilesDir(), RIDE_MANAGER_STATE);
                f.delete();
            } else {
                ois.close();
            }
            
        } catch ( StreamCorruptedException sce ) { 
            /* do nothing */
        } catch ( FileNotFoundException fnfe ) { 
            /* no saved state */ 
        } catch ( IOException e ) { 
        }
        
        checkForPendingEvents(newIntent.getExtras());
    }
    
	/**
	 * Registers the push-message receiver once onCreate has completed; onDestroy unregisters it.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getApp().registerPushMessageBroadcastReceiver(ClientMainActivity.this);
	}

	/**
	 * Builds the screen in this order: layout and header offset, push registration, rides manager
	 * and saved state, views and listeners, company list from the launch intent, registration or
	 * start-up, pending events, then the taxi overlay and map touch handling. freeAreaTaxisOverlay
	 * is created only near the end. processRideChange, reachable from checkForPendingEvents before
	 * that point, checks it for null.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Read before any locator call, because Y_OFFSET is the offset passed to the locator.
        Y_OFFSET = getResources().getDimensionPixelOffset(R.dimen.map_header_collapsed);

        // Make sure we're registered with C2DM
        if ( ! getApp().hasC2DMregistrationId() ) {
        	getApp().registerC2DM();
        }
        
        // Reuses the process-wide manager when one survives from an earlier activity, then asks
        // the application to handle pending push messages.
        if ( ridesManager == null ) {
            if ( RidesManager.getInstance() != null ) {
                ridesManager = RidesManager.getInstance();
            } else {
                ridesManager = new RidesManager(this);
            }
            getApp().handleUnhandledPMs();
        }
        
        // A saved bundle takes priority over the file; the file is read only on a fresh start.
        if ( savedInstanceState != null ) {
            ridesManager.loadFromBundle(savedInstanceState);
        } else {
            try {
                ObjectInputStream ois = new ObjectInputStream(openFileInput(RIDE_MANAGER_STATE));
                if ( ! ridesManager.loadFromObjectInputStream(ois) ) {
                    ois.close();
                
                    File f = new File(getFilesDir(), RIDE_MANAGER_STATE);
                    f.delete();
                } else {
                    ois.close();
                }
            } catch ( StreamCorruptedException sce ) { 
                /* do nothing */
            } catch ( FileNotFoundException fnfe ) { 
                /* no saved state */ 
            } catch ( IOException e ) { 
            }
        }
        
        mapView     = (MapView) 	        findViewById(R.id.map_googlemap);
        zoomController = new ZoomController(this, mapView);

        topBar      = (RelativeLayout)       findViewById(R.id.map_header);
        searchInput = (AutoCompleteTextView) findViewById(R.id.location_search_input);
        searchInput2= (AutoCompleteTextView) findViewById(R.id.location_search_input2);
        searchInputFake = (TextView)         findViewById(R.id.location_search_input_fake);
        
        searchCloseButton  = (ImageButton)     findViewById(R.id.location_search_clear);
        searchCloseButton2 = (ImageButton)     findViewById(R.id.location_search_clear2);
        searchCloseButton.setColorFilter(Color.GRAY, Mode.SRC_ATOP);
        searchCloseButton2.setColorFilter(Color.GRAY, Mode.SRC_ATOP);
        
        ((ImageButton)findViewById(R.id.menuoverlay_clear)).setColorFilter(Color.GRAY, Mode.SRC_ATOP);
        ((ImageButton)findViewById(R.id.menuoverlay_clear2)).setColorFilter(Color.GRAY, Mode.SRC_ATOP);

        searchInputActionButton = (ImageButton)     findViewById(R.id.current_location_search);
        // The location action geocodes the typed city and street, clears both suggestion lists and
        // collapses the search bar.
        searchInputActionButton.setOnClickListener(new OnClickListener() {
               			@Override
               			public void onClick(View v) {
               				onLocationSearch(null);
               				searchInput .clearListSelection();
               				searchInput2.clearListSelection();
               				if ( searchBarOpen ) {
               					openCloseSearch(); 
               				}
               			}
               		});
        searchInputFake.setHint(getApp().getString("scherm_home_location"));
        searchInput .setHint(getApp().getString("scherm_home_plaats"));
        searchInput2.setHint(getApp().getString("scherm_home_kiesplaats"));
        searchbarActionButton      = (ImageButton)     findViewById(R.id.current_location_button);

        myloc = new MyLocationOverlay(this, mapView);
        // Location updates start here. stopUpdates in onPause turns them off and startUpdates
        // turns them back on.
        myloc.enableMyLocation();
        
        Drawable icon = getResources().getDrawable(R.drawable.dotonlyblue);
        icon.setBounds((int)(-icon.getIntrinsicWidth() / 2f),
                       (int)(-icon.getIntrinsicHeight()/ 2f),
                       (int)(icon.getIntrinsicWidth() / 2f),
                       (int)(icon.getIntrinsicHeight()/ 2f));
        locator = new LocatorOverlay(this);
        mapView.getOverlays().add(locator);
        mapView.setBuiltInZoomControls(false);

        helpOverlay = findViewById(R.id.map_helpoverlay);
        zoomOverlay = findViewById(R.id.map_zoomoverlay);
        
        listButton  = (ImageButton)     findViewById(R.id.mainbutton_list);

        zoomMinusButton  = (ImageButton)     findViewById(R.id.mainbutton_minus);
        zoomPlusButton   = (ImageButton)     findViewById(R.id.mainbutton_plus);
        zoomMinusButton.setOnClickListener(zoomClickListener);
        zoomPlusButton. setOnClickListener(zoomClickListener);
        listButton . setOnClickListener(listClickListener);
        
        menuOverlay = (FrameLayout)findViewById(R.id.menu_overlay);

        menuOverlayHeader = (MenuOverlayHeader) menuOverlay.findViewById(R.id.menuoverlay_header);
        
        personenAantal      = (Button)   menuOverlay.findViewById(R.id.menuoverlay_personen_knop);
        datumButton         = (Button)   menuOverlay.findViewById(R.id.menuoverlay_datum_knop);
        menuOverlayDepStreet   = (AutoCompleteTextView)menuOverlay.findViewById(R.id.menuoverlay_street);
        menuOverlayDepCity     = (AutoCompleteTextView) menuOverlay.findViewById(R.id.menuoverlay_city);

        // Created on every onCreate, which replaces the static list used by any earlier instance.
        bedrijfAdapter = new BedrijfAdapter(this);
        
        // Same preference-to-comparator mapping as in onActivityResult. An unknown value keeps the
        // distance order from the field's initializer.
        String order = getApp().getPreferences().getString("settings_voorkeur", "snelheid");
		if 		 ( "snelheid".equals(order) ) { bedrijvenComperator = bedrijvenDistanceComperator;
		} else if ( "prijs".equals(order) ) { bedrijvenComperator = bedrijvenPrijsComperator;
		} else if ( "service".equals(order) ) { bedrijvenComperator = bedrijvenServiceComperator;
		} else if ( "voertuig".equals(order) ) { bedrijvenComperator = bedrijvenVoertuigComperator;
		} else if ( "milieu".equals(order) ) { bedrijvenComperator = bedrijvenMilieuComperator;
		}
		
		// When launched with a "bedrijven" extra, the launch extras are wrapped in a
		// free-area-taxi reply message, and only its taxi count and company list are used here.
		if ( getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("bedrijven")   ) {
			Message fatMsg = new Message();
			fatMsg.what = TaxiIDCommunicationService.ACTION_GET_FREE_AREA_TAXI;
			fatMsg.arg1 = 1;
			fatMsg.arg2 = getIntent().getExtras() .getInt("taxiCount");
			fatMsg.getData().putAll(getIntent().getExtras());
			// The launcher's answer to request 40 gives the first count and company list.
			taxiCount = fatMsg.arg2;
			// Unchecked cast: the extra must be an ArrayList of Bedrijf.
			bedrijfAdapter.setBedrijven((ArrayList<Bedrijf>) fatMsg.getData().getSerializable("bedrijven"));
		}
		
		// Without a client id, the help overlay and the register dialog appear, and startUp waits
		// for a successful login or a tap on the help overlay. Otherwise start-up begins now, and
		// help is shown only if the intent asks for it.
		if ( ! getApp().hasClientID() ) {
			showHelp();
			showRegisterDialog();
		} else {
			if ( getIntent().getBooleanExtra("forceHelpText", false ) ) {
				showHelp();
			}
			startUp();
		}
		updateText();
		
		zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.APP_STARTUP));

        Bundle extras = getIntent().getExtras();
        checkForPendingEvents(extras);
        
        // Markers come from a managed overlay: TaxiMarkerRenderer draws them, and
        // TaxiMarkerLazyLoader loads them whenever invokeLazyLoad is called.
        overlayManager = new OverlayManager(this, mapView);
    	freeAreaTaxisOverlay = overlayManager.createOverlay("freeAreaTaxis");
        freeAreaTaxisOverlay.setCustomMarkerRenderer(new TaxiMarkerRenderer(getResources()));
        freeAreaTaxisOverlay.setLazyLoadCallback(new TaxiMarkerLazyLoader(this));
    	freeAreaTaxisOverlay.setOnOverlayGestureListener(new OnOverlayGestureListener(){
			// Clears popup when the user closes it, so onSingleTap sees that none is open.
			private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener(){

				@Override
				public void onDismiss() {
					popup = null;
				}

			};

    		@Override
    		public boolean onZoom(ZoomEvent zoomEvent, ManagedOverlay managedOverlay) {
    			return zoomController.onZoom(zoomEvent, managedOverlay);
    		}

    		// Any open popup is closed first, with its listener removed, so closing it does not
    		// run the reset. Taps on STAND markers or off any marker leave no popup and return
    		// false. Other taxi markers get a new popup.
    		@Override
    		public boolean onSingleTap(MotionEvent motionEvent,
    				ManagedOverlay managedOverlay, GeoPoint geoPoint,
    				ManagedOverlayItem managedOverlayItem) {
    			if ( popup != null )
    			{
    				popup.setOnDismissListener(null);
    				popup.dismiss();
   					popup = null;
    			}
    			if ( managedOverlayItem instanceof TaxiMarkerOverlayItem ) {
    				if ( ((TaxiMarkerOverlayItem)managedOverlayItem).type == TaxiMarkerRenderer.STAND ) {
    					return false;
    				}
    				popup = MarkerPopup.createPopup(ClientMainActivity.this, (TaxiMarkerOverlayItem) managedOverlayItem);
    				popup.showPopup(managedOverlay.getMapView());
    				popup.setOnDismissListener(popupDismissListener);
    				return true;
    			}
    			return false;
    		}

    		@Override
    		public boolean onDoubleTap(MotionEvent motionEvent,
    				ManagedOverlay managedOverlay, GeoPoint geoPoint,
    				ManagedOverlayItem managedOverlayItem) {
   				return false; 
    		}

    		// Reloads the markers with delay 100 on every scroll event while the map is dragged.
    		@Override
    		public boolean onScrolled(MotionEvent firstEvent,
    				MotionEvent currentEvent, float distanceX, float distanceY,
    				ManagedOverlay managedOverlay) {
    			ClientMainActivity.this.freeAreaTaxisOverlay.invokeLazyLoad(100);
    			return false;
    		}

    		@Override
    		public void onLongPress(MotionEvent motionEvent,
    				ManagedOverlay managedOverlay) {
    		}

    		@Override
    		public void onLongPressFinished(MotionEvent motionEvent,
    				ManagedOverlay managedOverlay, GeoPoint geoPoint,
    				ManagedOverlayItem managedOverlayItem) {
    		}
    	});
    	
    	// Every touch collapses the search bar, and while the order panel is open the map consumes
    	// touches. A press cancels any pending search-box update. Lifting a single finger at zoom
    	// 17 or more recentres the locator after 350 ms and reverse-geocodes after 1500 ms, so at
    	// street level the pickup point follows the map.
    	mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ( searchBarOpen ) {
					openCloseSearch();
				}
				if ( isMenuOpen )
					return true;
				
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					if ( searchBarOpen ) {
						openCloseSearch();
					}
					mHandler.removeMessages(ACTION_UPDATE_SEARCHBOX);
				} else if ( event.getAction() == MotionEvent.ACTION_UP ) {
					// Below zoom 17, or with several pointers, the pickup point is not moved.
					if ( mapView.getZoomLevel() >= 17 && event.getPointerCount() == 1) {
						mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								locator.setToCenter(Y_OFFSET);
							}
						}, 350);
						mHandler.sendEmptyMessageDelayed(ACTION_UPDATE_SEARCHBOX, 1500);
					}
				}
				
				return false;
			}
		});

    	// Populated only after the overlay's renderer, loader and listeners are in place.
    	overlayManager.populate();
    }
    
    /**
     * Pairs with the registration at the end of onStart.
     */
    @Override
	protected void onStop() {
		super.onStop();
		unregisterReceiver(lazyloaderBroadcastReceiver);
	}

	/**
	 * If there are active rides and the user has not picked a place, the ride whose pickup time
	 * (or, lacking one, its date) lies nearest to now, before or after, becomes active and is
	 * shown. Example: rides 10 minutes ago and 30 minutes ahead give differences of 600000 and
	 * 1800000 ms, so the first is chosen. It then registers the lazy-load receiver.
	 */
	@Override
    protected void onStart() {
    	super.onStart();
    	if ( ridesManager != null && RidesManager.getInstance() != null ) {
    	    if ( ridesManager == null )
    	        ridesManager = RidesManager.getInstance();
    		if ( ridesManager.getActiveRideCount() > 0 && ! userHasDeliberatelyMoved ) {
    			LinkedList<Ride> list = ridesManager.getActiveRides();
    			Ride closest = null;
    			long t = System.currentTimeMillis();
    			long cl = Long.MAX_VALUE;
    			for ( Ride r : list ) {
    				// Null rides and rides with neither time are skipped. If all are skipped,
    				// nothing is activated.
    				if ( r != null ) {
    					Date pickupTime;
    					if (r.pickupTime != null ) {
    						pickupTime = r.pickupTime;
    					} else {
    						pickupTime = r.datum;
    					}
						if ( pickupTime != null ) {
							long diff = Math.abs(pickupTime.getTime() - t);
							if ( diff < cl ) {
								cl = diff;
								closest = r;
							}
						}
					}
				}
    			if ( closest != null )
    			{
    				ridesManager.setActive(closest);
    	        	zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
    	            animateTo(new GeoPoint((int)(closest.latitude*1E6), (int)(closest.longitude*1E6)));
    	            searchInputFake.setText(closest.embark.address+", "+closest.embark.city);
    			}
    		}
    	}
    	
    	// The receiver is created once and registered again on every start. A LAZYLOADER_UPDATE
    	// broadcast reloads the markers using its "delay" extra, which defaults to 100.
    	if ( lazyloaderBroadcastReceiver == null ) {
    		lazyloaderBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if ( freeAreaTaxisOverlay != null ) {
						long delay = intent.getLongExtra("delay", 100);
						freeAreaTaxisOverlay.invokeLazyLoad(delay);
					}
				}
			};
    	}
    	registerReceiver(lazyloaderBroadcastReceiver, new IntentFilter(TaxiClientApplication.LAZYLOADER_UPDATE));

	}
	
	private MenuOverlayHeader menuOverlayHeader;
	/**
	 * The one progress dialog for the current service request. pd() and the register listener
	 * replace it, and each service branch in mHandler dismisses it.
	 */
	private ProgressDialog pd;

	/**
	 * Shows the help overlay in the handwriting font. Tapping it hides the overlay and calls
	 * startUp, so a new user's location start-up also follows that tap.
	 */
	private void showHelp() {
		helpOverlay.setVisibility(View.VISIBLE);
        Typeface tf = Typeface.createFromAsset(getAssets(), "Handwriting-Dakota.ttf");
        TextView tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_nr1);
        tv.setTypeface(tf);
        tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_nr2);
        tv.setTypeface(tf);
        tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_nr3);
        tv.setTypeface(tf);
        tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_txt1);
        tv.setTypeface(tf);
        tv.setText(getApp().getString("scherm_help_1"));
        tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_txt2);
        tv.setTypeface(tf);
        tv.setText(getApp().getString("scherm_help_2"));
        tv = (TextView) helpOverlay.findViewById(R.id.map_helpoverlay_txt3);
        tv.setTypeface(tf);
        tv.setText(getApp().getString("scherm_help_3"));
        helpOverlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				helpOverlay.setVisibility(View.GONE);
				startUp();
			}
		});
	}

	/**
	 * Acts on extras from a launch or a new intent: a plain dialog, a status refresh, a pending
	 * ride change and push messages. Each push message cancels its notification and is skipped if
	 * the rides manager already marked it processed, so a message delivered twice is shown once. A
	 * message about a known ride shows its dialog and applies processRideChange when the dialog
	 * closes, except for "refused", which is applied at once.
	 */
	@SuppressWarnings("unchecked")
    private void checkForPendingEvents(Bundle extras) {
		if ( extras != null ) {
			if ( extras.getBoolean("showDialog", false) ) {
				String body = extras.getString("body");
                String title = getApp().getString("push_title");
                getApp().showPersonalMessageDialog(this, title, body);
			}
			
			if ( extras.getBoolean("change_status", false) ) {
				updateListButton();
		        updateRitbar();
			}

			if ( extras.getBoolean("tmc.taxiid.client.processRideChange", false) ) {
				String pendingStatus = extras.getString("processRideChangeStatus");
				// A refused or ritrefused change is not processed here; only the zoom is set to
				// ZOOM_PRECISION.
				if ( ! "ritrefused".equals(pendingStatus) && ! "refused".equals(pendingStatus) ) {
					Ride pendingRide = (Ride) extras.getSerializable("processRideChangeRide");
					processRideChange(pendingRide, pendingStatus);
				} else {
					zoomController.setZoom(ZoomController.ZOOM_PRECISION);
				}
                updateListButton();
                updateRitbar();
			}
			

			// The list form and the single form are exclusive, and pushMessages is checked first.
			if ( extras.containsKey("pushMessages") ) {
				ArrayList<PushMessage> pms = (ArrayList<PushMessage>)extras.getSerializable("pushMessages");
				if ( pms != null ) {
					NotificationManager nm = (NotificationManager)getSystemService(TaxiClientApplication.NOTIFICATION_SERVICE);
					for ( PushMessage pm : pms ) {
						// The notification id is the message id narrowed to int.
						nm.cancel((int)pm.id);
						if ( ridesManager != null ) {
							if ( ridesManager.isMessageProcessed(pm) ) {
		                        continue;
		                    } else {
                                ridesManager.setMessageProcessed(pm);
		                    }
						}
						if ( pm.body != null && ! "".equals(pm.body) ) {
							String title = pm.title;
							// Without a title, the key is built from the status, so status matched
							// looks up ritstatus_matched. A given title is itself used as a key.
							if ( title == null ) {
								title = getApp().getString("ritstatus_"+pm.loc_args);
							} else {
								title = getApp().getString(title);
							}
							// A positive rit_id links the message to a ride. When the message does
							// not carry the ride, it is looked up in the rides manager.
							if ( pm.rit_id > 0 ) {
								if ( pm.ride == null && ridesManager != null) {
									pm.ride = ridesManager.getRide(pm.rit_id);
								}
								if ( pm.ride != null ) {
									final Ride ride = pm.ride;
									final String status = pm.loc_args;
									if ( "refused".equals(status) ) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												processRideChange(ride, status);
											}
										});
										// Returns from the whole method, so messages after a
										// refused one in the same list are left unhandled in this
										// call.
										return;
									} else {
										getApp().showPersonalMessageDialog(this, title, pm.body, new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												processRideChange(ride, status);
											}
			
										});
									}

								} else {
									getApp().showPersonalMessageDialog(this, title, pm.body);
								}
							} else {
								getApp().showPersonalMessageDialog(this, title, pm.body);
							}
						}
					}
					return;
				}
			} else if ( extras.containsKey("pushMessage") ) {
				// Single-message path. Unlike the list path, it also falls back to the rides
				// database, and for a refused ride that is still unknown it asks whether to resend
				// or remove the ride.
				PushMessage pm = (PushMessage)extras.getSerializable("pushMessage");
				NotificationManager nm = (NotificationManager)getSystemService(TaxiClientApplication.NOTIFICATION_SERVICE);
				nm.cancel((int)pm.id);
				if ( ridesManager != null ) {
					if ( ridesManager.isMessageProcessed(pm) ) {
						return;
					} else {
						ridesManager.setMessageProcessed(pm);
					}
				}
				if ( pm.body != null && ! "".equals(pm.body) ) {
					String title = pm.title;
					if ( title == null ) {
						title = getApp().getString("ritstatus_"+pm.loc_args);
					} else {
						title = getApp().getString(title);
					}
					if ( pm.rit_id > 0 ) {
						if ( pm.ride == null && ridesManager != null) {
							pm.ride = ridesManager.getRide(pm.rit_id);
                        }
  						if ( pm.ride == null ) {
  							pm.ride = getApp().getRidesDatabase().getRide(pm.rit_id);
  						}

  						getApp().getRidesDatabase().dump();
						if ( pm.ride != null ) {
							final Ride ride = pm.ride;
							final String status = pm.loc_args;
							if ( "refused".equals(status) ) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										processRideChange(ride, status);
									}
								});
							} else {
								// The ride change is applied on the UI thread after the user
								// closes the message dialog.
								getApp().showPersonalMessageDialog(this, title, pm.body, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												processRideChange(ride, status);
											}
										});
									}
	
								});
							}
						} else {
							// ride is no longer in our database
							if ( "refused".equals(pm.loc_args) ) {
								// Boxed copy for the listeners below. OK resends the ride request.
								// The cancel button calls dialog.cancel, so it and the back key
								// both reach onCancel, which sends ACTION_REMOVE_RIDE.
								final Long pmrit_id = pm.rit_id;
								zoomController.setZoom( ZoomController.ZOOM_PRECISION );
								new AlertDialog.Builder(ClientMainActivity.this)
								.setTitle(getApp().getString("rit_refused_specific_titel"))
								.setMessage(getApp().getString("rit_refused_specific_text") )
								.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
					   				public void onClick(DialogInterface dialog, int id) {
					   					Utils.doRequest(ClientMainActivity.this, TaxiIDCommunicationService.ACTION_RESEND_REQUEST_RIDE, mMessenger,
					   							   	   "rit_id", Long.toString(pmrit_id),
					   							       "client_id",getApp().getClientID());
					    		}
								}).setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
					                    public void onClick(DialogInterface dialog, int id) {
					                         dialog.cancel();
					                    }
								}) .setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										Utils.doRequest(ClientMainActivity.this, TaxiIDCommunicationService.ACTION_REMOVE_RIDE, mMessenger,
					   							   "rit_id", Long.toString(pmrit_id),
					   							   "client_id",getApp().getClientID());
									}
					            }) .show();
							} else {
								getApp().showPersonalMessageDialog(this, title, pm.body);
							}
						}
					} else {
						getApp().showPersonalMessageDialog(this, title, pm.body);
					}
				}
			}
		}
	}

	/**
	 * Applies a new ride status. matched zooms to MATCHED. accepted and active make the ride
	 * active. client_pickup opens sharing or the overview. completed and the cancelled spellings
	 * drop the active ride, restart polling and open the overview. refused asks whether to resend
	 * or remove. If this ride is the active one, an ordered ActiveRideUpdate broadcast follows.
	 * Finally the manager is updated and the status views refresh 150 ms later.
	 */
	public void processRideChange(final Ride ride, String status) {
        if (freeAreaTaxisOverlay != null)
            freeAreaTaxisOverlay.invokeLazyLoad(100);
	    Log.d("ClientMainActivity->processRideChange","enter function (status: "+status+", ride_id: "+ride.id+")");
		
		if ( "matched".equals(status) ) {
    		zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.MATCHED));
    		ride.status = status;
    	} else if ( "accepted".equals(status) ||
    				"active".equals(status) ) {
    		if ( ridesManager != null ) {
                ridesManager.setActive(ride);
    		}
			zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
    		ride.status = status;
    	} else if ( "client_pickup".equals(status) ) {
    		ride.status = status;
			zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
    		// With sharing options the share screen opens without a result. Otherwise the overview
    		// opens with the ride as just_got_in.
    		if ( ride.sharingOptions > 0 ) { 
    			Intent sharingIntent = new Intent(this, ShareRitActivity.class); 
    			// This flag only makes the system log how the intent is resolved.
    			sharingIntent.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
    			sharingIntent.putExtra("rit", ride);
    			this.startActivity(sharingIntent);
    		} else {
    			Intent rittenOverzicht = new Intent(this, RitOverzichtActivity.class);
    			rittenOverzicht.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
    			rittenOverzicht.putExtra("just_got_in", ride);
                if ( RidesManager.getInstance() != null )
                    rittenOverzicht.putExtra("ritten", RidesManager.getInstance().getActiveRides());
    			this.startActivityForResult(rittenOverzicht, RITOVERZICHT_REQUEST_CODE );
    		}
    	} else if ( "completed".equals(status) ) {
			zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.AREA));
    		ride.status = status;
			Intent rittenOverzicht = new Intent(this, RitOverzichtActivity.class);
			rittenOverzicht.putExtra("just_completed", ride);
			rittenOverzicht.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
            if ( ridesManager != null ) {
                ridesManager.unSetActive(ride);
            }
			if ( RidesManager.getInstance() != null )
				rittenOverzicht.putExtra("ritten", RidesManager.getInstance().getActiveRides());
	        if ( RidesManager.getInstance() != null )
	            RidesManager.getInstance().startPolling();
	        if ( freeAreaTaxisOverlay != null )
	            freeAreaTaxisOverlay.invokeLazyLoad(100);
			this.startActivityForResult(rittenOverzicht, RITOVERZICHT_REQUEST_CODE );
	    } else if ( "canceled".equals(status) || "cancelled".equals(status) || "canceld".equals(status) ) {
    		ride.status = status;
			zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.PRECISION));
			Intent rittenOverzicht = new Intent(this, RitOverzichtActivity.class);
			rittenOverzicht.putExtra("ritDetails", ride);
			rittenOverzicht.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
            if ( ridesManager != null )
                ridesManager.unSetActive(ride);
			if ( RidesManager.getInstance() != null )
				rittenOverzicht.putExtra("ritten", RidesManager.getInstance().getActiveRides());
	        if ( RidesManager.getInstance() != null )
	            RidesManager.getInstance().startPolling();
	        if ( freeAreaTaxisOverlay != null )
	            freeAreaTaxisOverlay.invokeLazyLoad(100);
			this.startActivityForResult(rittenOverzicht, RITOVERZICHT_REQUEST_CODE );
		} else if ( "refused".equals(status) ) {
	    	zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.PRECISION));
    		ride.status = status;
	    	new AlertDialog.Builder(this)
	    	.setTitle(getApp().getString("rit_refused_specific_titel"))
	    	.setMessage(getApp().getString("rit_refused_specific_text") )
	    	.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
	   				public void onClick(DialogInterface dialog, int id) {
	   					Utils.doRequest(ClientMainActivity.this, TaxiIDCommunicationService.ACTION_RESEND_REQUEST_RIDE, mMessenger,
	   										"rit_id", Long.toString(ride.id),
	   										"client_id",getApp().getClientID());
	   					if ( RidesManager.getInstance() != null && ride != null ) {
	   						RidesManager.getInstance().update(ride);
	                    }
	   					updateListButton();
	   					updateRitbar();
	    		}
			}).setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
     
            }) .setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Utils.doRequest(ClientMainActivity.this, TaxiIDCommunicationService.ACTION_REMOVE_RIDE, mMessenger,
   							   "rit_id", Long.toString(ride.id),
   							   "client_id",getApp().getClientID());
    				if ( RidesManager.getInstance() != null && ride != null ) {
   						RidesManager.getInstance().update(ride);
                    }
   					updateListButton();
   					updateRitbar();
				}
            }) .show();
		}

        // Only a change to the active ride is broadcast. It is sent as an ordered broadcast, and
        // the receiver registered at priority -3 gets it after any receiver with higher priority.
        if ( ridesManager != null && ridesManager.getActive() != null && ridesManager.getActive().id == ride.id ) {
            Intent activeRideIntent = new Intent("tmc.taxiid.client.ActiveRideUpdate");
            activeRideIntent.putExtra("rit", ride);
            sendOrderedBroadcast(activeRideIntent, null);
    		ride.status = status;
        }
        if ( RidesManager.getInstance() != null && ride != null) {
			RidesManager.getInstance().update(ride);
        }

        updateStatusAll();
	}

	/**
	 * Waits for the first location fix. The callback switches to the UI thread, centres on the
	 * current location only when no ride is active, and then starts polling and location updates.
	 */
	private void startUp() {
    	myloc.runOnFirstFix(new Runnable(){
    		public void run() {
    			runOnUiThread(new Runnable() {
    				@Override
					public void run() {
    					if ( ridesManager == null || ridesManager.getActiveRideCount() == 0 ) {
    						onCurrentLocation(null);
        				}
    					startUpdates();
    				}
    			});
    		}
    	});
	}
    
    
    /**
     * Releases what the hidden screen holds: location updates, a direct prematch (the server is
     * told to cancel it), polling, the ride receiver and any popup. The ride state is written to
     * the private file on every pause, so onCreate or onNewIntent can read it back after the
     * process starts again.
     */
    @Override
	protected void onPause() {
		stopUpdates();
		if ( bestelModeDirect && bestelDirectTaxi != null ) {
			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_CANCEL_PREMATCH, null, 
					"client_id", getApp().getClientID() ,
					"driver_id",bestelDirectTaxi.driver_id+"",
					"car_id",bestelDirectTaxi.id+"",
					"company_id",bestelDirectTaxi.company_id+"",
					"gps", getCurrentLatitude() +","+ getCurrentLongitude());
			bestelModeDirect = false;
			bestelDirectTaxi = null;
		}
		if ( ridesManager != null ) {
		    ridesManager.stopPolling();

            try {
                FileOutputStream fos = openFileOutput(RIDE_MANAGER_STATE, MODE_PRIVATE);
                ObjectOutputStream oos = new ObjectOutputStream(fos);
                ridesManager.saveToObjectOutputStream(oos);
                oos.flush();
                oos.close();
                Log.d("file size of save",getFileStreamPath(RIDE_MANAGER_STATE).length()+"");
            } catch (IOException e) { ErrorReporter.getInstance().handleSilentException(e); }
		}
		
		// The field is kept rather than cleared, so onResume registers the same receiver again.
		if ( activeRideUpdateReceiver != null ) {
			unregisterReceiver(activeRideUpdateReceiver);
		}

        if ( popup != null && popup.isShowing() ) {
            try {
                popup.dismiss();
            } catch ( Exception ignore )  { /* */ }
        }

		super.onPause();
	}
 

    /**
     * For a registered client it restarts updates and polling, refreshes the status views,
     * recentres on the active ride (or the first active one) unless the user picked a place,
     * registers the active-ride receiver, and applies a settings result the application stored.
     * Without a client id, only the register dialog is shown. super.onResume is called in both
     * branches.
     */
    @Override
    protected void onResume() {
    	if ( getApp().hasClientID() ) {
			startUpdates();
		    super.onResume();

	    	if ( ridesManager != null ) {
	    		ridesManager.startPolling();
	            getApp().handleUnhandledPMs();
	    	}
			updateStatusAll();
			
			if ( ! userHasDeliberatelyMoved ) {
		    	if ( ridesManager != null && ridesManager.getActiveRideCount() > 0 ) {
		    		Ride r = ridesManager.getActive();
		    		if ( r == null )
		    			r = ridesManager.getActiveRides().get(0);
		    		if ( r != null ) {
		    			animateTo(new GeoPoint((int)(r.latitude*1E6), (int)(r.longitude*1E6)), true, null);
		    			zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
		    		}
		    	}
			}
	    	
	    	if ( activeRideUpdateReceiver !=  null ) {
	    		setActiveRideUpdateReceiver(activeRideUpdateReceiver);
	    	} else {
                // When an active ride update arrives, the map follows the taxi's position at
                // active-ride zoom and reloads the markers; errors here are ignored.
                setActiveRideUpdateReceiver(new BroadcastReceiver(){
					@Override
					public void onReceive(Context context, Intent intent) {
						if ( intent.getAction().equalsIgnoreCase("tmc.taxiid.client.ActiveRideUpdate") &&
							 intent.getBooleanExtra("active", false)                            ) {
							Car c = (Car) intent.getSerializableExtra("car");
							if ( c != null ) {
								try {
									animateTo(new GeoPoint((int)(c.latitude*1E6), (int)(c.longitude*1E6)));
									zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.ACTIVE_RIDE));
                                	if ( freeAreaTaxisOverlay != null )
                                    	freeAreaTaxisOverlay.invokeLazyLoad(100);
								} catch ( Exception ignore ) { /* */ }
							}
						}
					}
	    		});
	    	}
	    	
	    	// A settings result that reached the application instead of onActivityResult is
	    	// handled here by the same code.
	    	if ( getApp().hasSettingsResult() ) {
				int resultCode = getApp().getSettingsResult();
				Intent data = getApp().getSettingsResultDataIfOk();
		    	onActivityResult(SETTING_REQUEST_CODE, resultCode, data);
	    	}
    	} else {
    		showRegisterDialog();
    	    super.onResume();
    	}
    }

    /**
     * Unlike onPause, finishing also stops TaxiIDCommunicationService and turns location off
     * without checking whether it is on.
     */
    @Override
    public void finish() {
    	stopUpdates();
		stopService(new Intent(this,  TaxiIDCommunicationService.class));
    	myloc.disableMyLocation();
        super.finish();
    }
    
    /**
     * Only location stops here; onPause stops polling separately.
     */
    public void stopUpdates() {
    	if ( myloc.isMyLocationEnabled() ) {
    		myloc.disableMyLocation();
    	}
    }
    
    /**
     * Starts the rides manager thread if it is not alive, then polling, location and a marker
     * reload. Calling start on a thread that already ran throws IllegalThreadStateException, which
     * is reported silently instead of propagating.
     */
    public void startUpdates() {
		if ( ridesManager == null ) {
			ridesManager = new RidesManager(this);
		}
		try {
			if ( ! ridesManager.isAlive() ) { 
				ridesManager.start();
			}
		} catch ( IllegalThreadStateException ie ) {
		    ErrorReporter.getInstance().handleSilentException(new RuntimeException("Ride manager all gestart?!",ie));
		}
    	ridesManager.startPolling();
    	
    	if ( ! myloc.isMyLocationEnabled() ) {
    		myloc.enableMyLocation();
    	}
    	
    	// Requires onCreate to have created the overlay.
    	freeAreaTaxisOverlay.invokeLazyLoad(100);
    	
    	// Tags crash reports with the client id.
    	if ( getApp().hasClientID() ) {
			ErrorReporter.getInstance().putCustomData("client_id",getApp().getClientID());
    	}
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

	public void onFavorites(View v) {
		startFavorites(false);
	}
	
	public void onFavoritesInSearchBar(View v) {
		startFavorites(true);
	}
	
	/**
	 * Runs one favorites task at a time. The flag tells the task whether it came from the search
	 * bar.
	 */
	public void startFavorites(boolean fromSearchbar) {
		if ( fetchFavorites != null ) {
			fetchFavorites.cancel(true);
			fetchFavorites = null;
		}
		fetchFavorites = new FetchFavoritesTask(this, fromSearchbar);
		fetchFavorites.execute();
	}

	
	/**
	 * Prepares an order for one taxi. A taxi with centrale_direct is ordered through its central
	 * without a prematch and shows the automatic middle section. Any other taxi uses direct mode
	 * and the direct section, and openTaxiIDMenu then requests the prematch. If the panel is
	 * already open, no prematch is sent here.
	 */
	public void bestelDirect(Car entity) {
		if ( entity.centrale_direct ) {
			bestelModeDirect = false;
			bestelModeCentrale = true;
			bestelDirectTaxi = entity;
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_automatisch).setVisibility(View.VISIBLE);
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_direct).setVisibility(View.GONE);
		} else {
			bestelModeDirect = true;
			bestelModeCentrale = false;
			bestelDirectTaxi = entity;
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_automatisch).setVisibility(View.GONE);
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_direct).setVisibility(View.VISIBLE);
		}
		if ( ! isMenuOpen )
			openTaxiIDMenu();
	}

	public void onSwitchToAutomatisch(View v) {
		bestelAutomatisch();
	}
	
	/**
	 * Switches back to ordering any taxi. A running direct prematch is cancelled first, and the
	 * chosen taxi is forgotten, so mkRequest sends no driver ids.
	 */
	public void bestelAutomatisch() {
		if ( bestelModeDirect && bestelDirectTaxi != null ) {
			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_CANCEL_PREMATCH, null, 
					"client_id", getApp().getClientID() ,
					"driver_id",bestelDirectTaxi.driver_id+"",
					"car_id",bestelDirectTaxi.id+"",
					"company_id",bestelDirectTaxi.company_id+"",
					"gps", getCurrentLatitude() +","+ getCurrentLongitude());
		}
		bestelModeDirect = false;
		bestelDirectTaxi = null;
		menuOverlay.findViewById(R.id.menuoverlay_middenstuk_automatisch).setVisibility(View.VISIBLE);
		menuOverlay.findViewById(R.id.menuoverlay_middenstuk_direct).setVisibility(View.GONE);
		if ( ! isMenuOpen )
			openTaxiIDMenu();
	}

	/**
	 * Toggles the order panel. Before opening, with no free taxis, the user confirms first: cancel
	 * opens the company list and OK continues. With active rides, a second dialog offers the ride
	 * overview (OK) or ordering another ride (cancel). Closing needs no checks.
	 */
	public void onTaxiIDClick(View v) {
		if ( ! isMenuOpen ) {
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_automatisch).setVisibility(View.VISIBLE);
			menuOverlay.findViewById(R.id.menuoverlay_middenstuk_direct).setVisibility(View.GONE);

			if ( searchBarOpen ) {
				openCloseSearch();
			}
			if ( taxiCount == 0 ) {
				new AlertDialog.Builder(this).
					setTitle(getApp().getString("error_message_matchingproces_canceled_title")).
					setMessage(getApp().getString("error_message_matchingproces_canceled")).
					setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   	openTaxiIDMenu(true);
		    			   }
					}).setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   	if ( ridesManager != null && ridesManager.getActiveRideCount() > 0 ) {
	    						new AlertDialog.Builder(ClientMainActivity.this).
								setTitle(getApp().getString("error_message_bestelling_aanwezig_title")).
								setMessage(getApp().getString("error_message_bestelling_aanwezig")).
								setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
					    			   public void onClick(DialogInterface dialog, int id) {
					    				   	openTaxiIDMenu(false);
					    			   }
								}).setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
					    			   public void onClick(DialogInterface dialog, int id) {
					    					Intent i = new Intent(ClientMainActivity.this, RitOverzichtActivity.class);
					    					i.putExtra("ritten", ridesManager.getActiveRides());
					    					startActivityForResult(i, RITOVERZICHT_REQUEST_CODE );
					    			   }
								}).show();
	    				   	} else {
	    				   		openTaxiIDMenu(false);
	    				   	}
	    			   }
				}).show();
			} else if ( ridesManager != null && ridesManager.getActiveRideCount() > 0 ) {
				new AlertDialog.Builder(this).
				setTitle(getApp().getString("error_message_bestelling_aanwezig_title")).
				setMessage(getApp().getString("error_message_bestelling_aanwezig")).
				setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    				   	openTaxiIDMenu(false);
	    			   }
				}).setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
	    			   public void onClick(DialogInterface dialog, int id) {
	    					Intent i = new Intent(ClientMainActivity.this, RitOverzichtActivity.class);
	    					i.putExtra("ritten", ridesManager.getActiveRides());
	    					startActivityForResult(i, RITOVERZICHT_REQUEST_CODE );
	    			   }
				}).show();
			} else {
   				openTaxiIDMenu(false);
   			}
		} else {
			openTaxiIDMenu(false);
		}
	}
	
	public void openTaxiIDMenu() {
		openTaxiIDMenu(false);
	}
	/**
	 * Slides the panel open or closed. Closing cancels a direct prematch, clears the order mode,
	 * animates down over 500 ms and shrinks the panel to the label 200 ms after the animation.
	 * Opening sends a prematch in direct mode, fills the form or the company list, and animates up
	 * over 300 ms.
	 */
	public void openTaxiIDMenu(boolean taxiList) {
		if ( searchBarOpen ) {
			openCloseSearch();
		}
		LayoutParams params = menuOverlay.getLayoutParams();
		// The panel covers the screen minus one label height, and the slide distance is that
		// height minus the label again. Example: an 800 px screen with a 60 px label gives a
		// height of 740 and a slide distance of 680.
		params.height = getWindowManager().getDefaultDisplay().getHeight()-(int)getResources().getDimension(R.dimen.taxi_label_height);
		final float labelHeight = getResources().getDimension(R.dimen.taxi_label_height);
		
		
		if (isMenuOpen) {
	    	updateListButton();
	        updateRitbar();
			if ( bestelModeDirect ) {
				// bestelDirectTaxi is used without a check, so it must be set whenever
				// bestelModeDirect is true.
				Utils.doRequest(this, TaxiIDCommunicationService.ACTION_CANCEL_PREMATCH, null, 
						"client_id", getApp().getClientID() ,
						"driver_id",bestelDirectTaxi.driver_id+"",
						"car_id",bestelDirectTaxi.id+"",
						"company_id",bestelDirectTaxi.company_id+"",
						"gps", getCurrentLatitude() +","+ getCurrentLongitude());
			}
			// A closed panel opens again for any taxi.
			bestelModeDirect = bestelModeCentrale = false;
			bestelDirectTaxi = null;

			menuOverlay.setLayoutParams(params);
			Animation ani = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, params.height-labelHeight);
			ani.setDuration(500);
			ani.setFillEnabled(true);
			ani.setFillAfter(true);
			ani.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					// The fill-after animation is cleared before the height changes, so its end
					// offset stops applying once the panel shrinks to the label.
					menuOverlay.getHandler().postDelayed(new Runnable(){
						@Override
						public void run() {
							LayoutParams parms = menuOverlay.getLayoutParams();
							parms.height    = (int)labelHeight;
							menuOverlay.setAnimation(null);
							menuOverlay.setLayoutParams(parms);
						}
					},200);
				}
			});
			menuOverlay.startAnimation(ani);
			
    		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    		imm.hideSoftInputFromWindow(menuOverlay.getWindowToken(), 0);
    		
    		// While the panel is closed, autocomplete is detached and the inputs are disabled.
    		releaseFourPPAdapters(menuOverlayDepCity, menuOverlayDepStreet);
    		
			((ListView)menuOverlay.findViewById(R.id.menuoverlaylist_list)).setAdapter(null);
			isMenuOpen = menuOverlayHeader.open = false;
		} else {
			if ( bestelModeDirect && ! bestelModeCentrale ) {
				Utils.doRequest(this, TaxiIDCommunicationService.ACTION_PREMATCH, null, 
						"client_id", getApp().getClientID() ,
						"driver_id",bestelDirectTaxi.driver_id+"",
						"car_id",bestelDirectTaxi.id+"",
						"company_id",bestelDirectTaxi.company_id+"",
						"gps", getCurrentLatitude() +","+ getCurrentLongitude());
			}
			menuOverlay.setLayoutParams(params);
			Animation ani = new TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, params.height-labelHeight, Animation.ABSOLUTE, 0);
			ani.setDuration(300);
			isMenuOpen = menuOverlayHeader.open = true;
			
			if ( taxiList ) {
				menuOverlay.findViewById(R.id.menuoverlay_contents).setVisibility(View.GONE);
				menuOverlay.findViewById(R.id.menuoverlay_contents_list).setVisibility(View.VISIBLE);
				bedrijfAdapter.sort(bedrijvenComperator);
				((ListView)menuOverlay.findViewById(R.id.menuoverlaylist_list)).setAdapter(bedrijfAdapter);
				((TextView)menuOverlay.findViewById(R.id.menuoverlaylist_info)).setText(getApp().getString("scherm_bestel_geentaxi_info"));
				((TextView)menuOverlay.findViewById(R.id.menuoverlaylist_title)).setText(getApp().getString("scherm_bestel_geentaxi_titel"));
			} else {
				menuOverlay.findViewById(R.id.menuoverlay_contents).setVisibility(View.VISIBLE);
				menuOverlay.findViewById(R.id.menuoverlay_contents_list).setVisibility(View.GONE);
				
				// Each opening resets the time to now and keeps the last vehicle choice, which
				// defaults to the adapter's first item.
				datumButton.setText(getApp().getString("scherm_bestel_datum_nu"));
				datumButton.setTag(null);
				
				ListKeuze personenKeuze = (ListKeuze) personenAantal.getTag();
				if ( personenKeuze == null ) {
					personenKeuze = getVervoersTypeAdapter().getItem(0);
					personenAantal.setTag(personenKeuze);
				}
				personenAantal.setText(personenKeuze.title);
				
				
				// Fills the departure fields from the pickup point with a blocking geocode on the
				// UI thread. No result clears them and shows hints. An I/O error goes to
				// networkProblem and leaves the fields as they were.
				Geocoder coder = new Geocoder(this);
				try {
					List<Address> addresses = coder.getFromLocation(getCurrentLatitude(), getCurrentLongitude(), 1);
					if ( addresses.size() == 0 ) {
						menuOverlayDepCity  .setText(null);
						menuOverlayDepStreet.setText(null);
						menuOverlayDepCity.setHint(getApp().getString("scherm_home_plaats"));
						menuOverlayDepStreet.setHint(getApp().getString("scherm_home_straat"));
					} else {
						Address address = addresses.get(0);
						// The house number is appended with a space when present, so street X with
						// number 12 gives "X 12".
						String nr       = address.getSubThoroughfare();
						if ( nr == null ) {
							nr = "";
						} else {
							nr = " "+nr;
						}
						menuOverlayDepCity  .setText(address.getLocality());
						menuOverlayDepStreet.setText(address.getThoroughfare()+nr);
					}
				} catch ( IOException e ) {
					getApp().networkProblem(this, e);
					e.printStackTrace();
				}
				setupFourPPAdapters(menuOverlayDepCity, menuOverlayDepStreet);
			}

			ani.setAnimationListener(new AnimationListener(){

				@Override public void onAnimationStart(Animation animation) {}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationEnd(Animation animation) {}
			});
			menuOverlay.startAnimation(ani);
   		}
	}

	/**
	 * Shows at most one register dialog. Cancelling it finishes the activity, and dismissing it
	 * clears the field so a later call can create a new one.
	 */
	private void showRegisterDialog() {
		if ( registerDialog == null || ! registerDialog.isShowing() ) {
	    	registerDialog = new RegisterDialog(ClientMainActivity.this, mRegisterListener);
	    	registerDialog.setCancelable(true);
	    	registerDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
	    	});
	    	registerDialog.setOnDismissListener(new OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					registerDialog = null;
				}
	    	});
	    	registerDialog.show();
		}
	}

	/**
	 * Returns the cached adapter, or builds one from the "scherm_bestel_personen" preference, a
	 * list of numbers separated by semicolons: "1;3;8" gives three choices. An empty preference
	 * gives the defaults 1 and 3, and a non-numeric entry throws NumberFormatException.
	 */
	public ListKeuzeAdapter getVervoersTypeAdapter() {
		ListKeuze defaultkeuzes[] = new ListKeuze[] { new ListKeuze(getApp(), 1), new ListKeuze(getApp(), 3) };
		
		if ( adapter != null )
			return adapter;
		else {
			
			// laad dynamische keuzes uit settings
			String sbp = getApp().getPreferences().getString("scherm_bestel_personen", "");
			if ( ! "".equals(sbp) ) {
				ArrayList<ListKeuze> keuzes = new ArrayList<ListKeuze>();
				for ( String nr : sbp.split(";") ) {
					keuzes.add(new ListKeuze(getApp(), Integer.valueOf(nr)));
				}
				if ( keuzes.size() > 0 ) {
					adapter = new ListKeuzeAdapter(this, R.layout.choice_item_single,
							keuzes);
				}
			}
			if ( adapter == null ) // dynamische keuzes nog steeds leeg?
				adapter = new ListKeuzeAdapter(this, R.layout.choice_item_single,
					 		defaultkeuzes);
			
			
			return adapter;
		}
	}
	/**
	 * Opens a single-choice dialog with the current choice preselected by code, or the first item
	 * if it is not found. OK stores the checked choice as tag and label and refreshes the texts;
	 * cancel keeps the old choice.
	 */
	public void onPersonenPress(View v) {
		ListKeuzeAdapter adapter = getVervoersTypeAdapter();
		int index = 0;
		if ( personenAantal.getTag() != null ) {
			ListKeuze selectedKeuze = (ListKeuze) personenAantal.getTag();
			if ( adapter.getCount() > 0 ) {
				for ( int i = 0; i < adapter.getCount(); i++ ) {
					if ( adapter.getItem(i).code.equals(selectedKeuze.code) ) {
						index = i;
						break;
					}
				}
			}
		}
		new AlertDialog.Builder(this).
		setTitle(getApp().getString("scherm_bestel_kies_personen")).
		setSingleChoiceItems(adapter, index, new DialogInterface.OnClickListener() {
  			   public void onClick(DialogInterface dialog, int which) {
  				   ((AlertDialog)dialog).getListView().setItemChecked(which, true);
  			   }
           }).setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
               }
           }).setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   int index = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
            	   if ( index >= 0 ) {
            		   ListKeuze keuze = (ListKeuze) ((AlertDialog)dialog).getListView().getAdapter().getItem(index);
            		   if ( keuze == null ) {
                           dialog.cancel();
            		   } else {
            			   personenAantal.setTag(keuze);
            			   personenAantal.setText(keuze.title);
            			   updateText();
            		   }
            	   }
               }
           }).show();
	}
	
	/**
	 * Starts the slider at the stored time, or now plus 119 seconds. MINUTEINTERVAL is static on
	 * the slider class, so setting it to 5 affects every slider.
	 */
	public void onDatumPress(View v) {
		Date dt = (Date) datumButton.getTag();
		if ( dt == null )
			dt = new Date(System.currentTimeMillis()+119000);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dt);
		DateTimeSlider.MINUTEINTERVAL = 5;
		DateTimeSlider datumSlider = new DateTimeSlider(this, bestelDatumTijdListener, calendar);
		datumSlider.setCancelable(true);
		datumSlider.setCanceledOnTouchOutside(true);
		datumSlider.setOwnerActivity(this);
		datumSlider.show();
	}
	
	/**
	 * Toggles the share button's selection; mkRequest reads that state.
	 */
	public void onDelenPress(View v) {
		if ( v.isEnabled() ) {
			v.setSelected(! v.isSelected());
		}
	}
	
	/**
	 * A client id that is null, empty or "0" leads to registration. Otherwise a confirmation
	 * dialog leads to mkRequest, and declining closes the panel.
	 */
	public void onBestellen(View v) {
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
		if ( getApp().getClientID() == null || "".equals(getApp().getClientID()) || "0".equals(getApp().getClientID()) ) {
			showRegisterDialog();
		} else {
			new AlertDialog.Builder(this).
			setTitle(getApp().getString("dialog_order_confirm_title")).
			setMessage(getApp().getString("dialog_order_confirm_message")).
			setPositiveButton(getApp().getString("message_yes_order"), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					 mkRequest();
				 }
			}).setNegativeButton(getApp().getString("message_no_order"), new DialogInterface.OnClickListener() {
				 public void onClick(DialogInterface dialog, int id) {
					   if ( isMenuOpen ) {
						   onTaxiIDClick(null);
					   }
				   }
			}).show();
		}
	}

	/**
	 * Validates the form, and the first error wins: the street is required and one of its last ten
	 * characters must be a digit, the city is required, and the time must not be past. An error
	 * shows a dialog whose OK focuses the field at fault. A valid form sends ACTION_REQUEST_RIDE
	 * with party size, address, comment, chosen taxi, share flags, date, time and pickup gps;
	 * mHandler handles the reply.
	 */
	private void mkRequest() {
		boolean hasError = false;
		String  errorString = null;
		View wantFocus = null;
		String verplicht     = getApp().getString("message_velden_verplicht");
		getApp().getString("message_check_velden");
				
		String dep_city    = menuOverlayDepCity.getText().toString();
		String dep_address = menuOverlayDepStreet.getText().toString();
		Date dt = (Date) datumButton.getTag();
		
		if ( dt == null ) {
			dt = new Date(System.currentTimeMillis()+119000);
		}
		
		if ( dep_address == null || dep_address.equals("") ) {
			hasError  = true;
			errorString = verplicht +" " + getApp().getString("scherm_home_straat");
			wantFocus = menuOverlayDepStreet;
		} else {
		  // check dat er huisnummer is
		  String nrtest = dep_address.substring(dep_address.length()-Math.min(dep_address.length(), 10));
		  boolean hasNr = false;
		  for ( int i = 0; i < nrtest.length(); i++ ) {
			if ( Character.isDigit(nrtest.charAt(i)) ) {
				hasNr = true;
				break;
			}
		  }
		  if ( ! hasNr ) {
			hasError  = true;
			errorString = getApp().getString("error_message_rit_adres");
			wantFocus = menuOverlayDepStreet;
		  }
		}
		
		if ( ! hasError && ( dep_city == null || dep_city.equals("") ) ) { 
			hasError = true;
			errorString = verplicht   +" " + getApp().getString("scherm_home_plaats");
			wantFocus = menuOverlayDepCity;
		}
		
		// The default of now plus 119 seconds passes this check.
		if ( ! hasError && dt.before(new Date())) {
			hasError = true;
			errorString = getApp().getString("message_tijd_toekomst");
		}

		if (hasError ) {
			DialogInterface.OnClickListener okList;
			if ( wantFocus != null ) {
				final View finalWantFocus = wantFocus;
				okList =  new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						    if ( finalWantFocus != null ) {
								finalWantFocus.requestFocus();
							}
						    return;
					   }
				};
			} else {
				okList = new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) { }
				};
			}
			new AlertDialog.Builder(this).
				setTitle(getApp().getString("error_message_title")).
				setMessage(errorString).
				setNeutralButton(getApp().getString("message_ok"), okList ).show();
		} else {
			Intent intent = new Intent(this,  TaxiIDCommunicationService.class);
			intent.putExtra(TaxiIDCommunicationService.EXTRA_ACTION, TaxiIDCommunicationService.ACTION_REQUEST_RIDE);
            intent.putExtra(TaxiIDCommunicationService.EXTRA_MESSENGER, mMessenger);
            ArrayList<String> params = new ArrayList<String>();
            params.add("aantal_personen="+((ListKeuze)personenAantal.getTag()).code);
			String    gps             = getCurrentLatitude() +","+ getCurrentLongitude();
			String    opmerking       = ((EditText)findViewById(R.id.menuoverlay_comment)).getText().toString();

            if ( opmerking == null ) { opmerking = ""; }
            
            Utils.param(params, "dep_adress",                dep_address);
            Utils.param(params, "dep_city",                  dep_city);
            Utils.param(params, "client_id",                 getApp().getClientID());
            Utils.param(params, "opmerking",                 opmerking);
            if ( ( bestelModeDirect || bestelModeCentrale ) && bestelDirectTaxi != null ) {
	            Utils.param(params, "driver_id", Long.toString(bestelDirectTaxi.driver_id));
	            Utils.param(params, "car_id",    Long.toString(bestelDirectTaxi.id));
	            Utils.param(params, "company_id", Long.toString(bestelDirectTaxi.company_id));
	
            }
            // All four share flags follow the single share button.
            if ( findViewById(R.id.menuoverlay_delen_knop).isSelected() ) {
            	Utils.param(params, "share_sms",  "y");
            }
            if ( findViewById(R.id.menuoverlay_delen_knop).isSelected() ) {
            	Utils.param(params, "share_email",  "y");
            }
            if ( findViewById(R.id.menuoverlay_delen_knop).isSelected() ) {
            	Utils.param(params, "share_facebook",  "y");
            }
            if ( findViewById(R.id.menuoverlay_delen_knop).isSelected() ) {
            	Utils.param(params, "share_twitter",  "y");            	
            }

			// Locale.US keeps the digits ASCII. Dates go out as dd-MM-yyyy and times on the
			// 24-hour clock, so a pickup at 14:07 sends tijd=14:07.
			SimpleDateFormat d_fmt = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
			SimpleDateFormat t_fmt = new SimpleDateFormat("HH:mm", Locale.US);

			// datum/tijd altijd overschrijven, dit is namelijk inclusief "nu" inmiddels
	        params.add("datum="+d_fmt.format(dt));
	        params.add("tijd="+t_fmt.format(dt));
	        
	        params.add("gps="+gps);
            // Cancelling this dialog stops the service and shows the given message.
            pd(getApp().getString("scherm_bestel_annuleer_aanvraag"));
            intent.putExtra(TaxiIDCommunicationService.EXTRA_PARAMS, params);
			startService(intent);
		}
	} 
	
	/**
	 * Replaces any progress dialog with a cancelable one. Cancelling stops
	 * TaxiIDCommunicationService and, when message_on_cancel is not null, shows it as a toast.
	 */
	private void pd(final String message_on_cancel) {
    	if ( pd != null  ) {
    		pd.dismiss();
    		pd = null;
    	}
    	pd = ProgressDialog.show(this, null, getApp().getString("message_laden"));
    	pd.setCancelable(true);
    	pd.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				Intent ci = new Intent(ClientMainActivity.this, TaxiIDCommunicationService.class);
				stopService(ci);
				if ( message_on_cancel != null )
					TaxiToast.makeSharedText(ClientMainActivity.this, message_on_cancel, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The cancel button closes the panel through onTaxiIDClick, which also cancels a direct
	 * prematch.
	 */
	public void onAnnuleren(View v) {
		onTaxiIDClick(v);
	}

	/**
	 * Copies one geocoded address into the fake search text and into both pairs of inputs. If the
	 * city or the street is missing, everything is cleared. A null address gives street "" and
	 * city null, so it clears too.
	 */
	public void updateSearchBoxLocation(Address address) {
		String addr = addressToStreet(address);
		String city = addressToCity(address);
		if (city != null && addr != null) {
			searchInputFake.setText(addr + ", " + city);
		} else {
			city = "";
			addr = "";
			searchInputFake.setText("");
		}
		searchInput.setText(city);
		searchInput2.setText(addr);
		menuOverlayDepCity.setText(city);
		menuOverlayDepStreet.setText(addr);
	}

	private String addressToCity(Address address) {
		return address == null ? null : address.getLocality();
	}

	/**
	 * Builds "street number"; a null address gives "".
	 */
	private String addressToStreet(Address address) {
		String addr, nr, no;
		if (address == null) {
			no = addr = "";
		} else {
			nr = address.getSubThoroughfare();
			if (nr == null) {
				no = "";
			} else {
				no = " " + nr;
			}
			addr = address.getThoroughfare() + no;
		}
		return addr;
	}
	
	/**
	 * Reverse-geocodes the pickup point off the UI thread, cancelling the previous lookup first. A
	 * null result shows an error toast and clears the box.
	 */
	public void updateSearchBoxLocation() {
	    if ( lastUpdateSearchoBoxLocation != null ) {
	        lastUpdateSearchoBoxLocation.cancel(true);
	    }
	    
	    lastUpdateSearchoBoxLocation = new AsyncTask<Void, Void, Address>(){
            @Override
            protected void onPostExecute(Address address) {
                if (address == null) { 
                	TaxiToast.makeText(ClientMainActivity.this, "error_user",
                			getApp().getString("error_message_address"), Toast.LENGTH_SHORT).show();
                }
                updateSearchBoxLocation(address);
            }

            @Override
            protected Address doInBackground(Void... params) {
            	Geocoder geoCoder = new Geocoder(ClientMainActivity.this, Locale.getDefault());
            	
            	try {
            		List<Address> addresses = geoCoder.getFromLocation(getCurrentLatitude(), getCurrentLongitude(), 1);
            		if ( addresses.size() > 0 ) {
                        return addresses.get(0);
            		}
            	} catch ( IOException e ) {
            	    e.printStackTrace();
            	    getApp().networkProblem(ClientMainActivity.this, e);
            	}
            	return null;
            }
	    }.execute();
	}

	/**
	 * Geocodes "street, city" on the calling thread, so street "Main 1" and city "Town" give "Main
	 * 1, Town". On a hit it moves the locator and the map at start-up zoom and fills the inputs.
	 * No hit shows a toast, and an I/O error goes to networkProblem.
	 */
	public void onLocationSearch(View v) {
		String city = searchInput .getText().toString();
		String addr = searchInput2.getText().toString();
		String location = addr+", "+city;
		
		Geocoder geocoder = new Geocoder(this, Locale.getDefault());
		try {   
		    List<Address> addresses = geocoder.getFromLocationName(location, 1);
		    if ( addresses.size() > 0 ) {
		        final Address address = addresses.get(0);
		        GeoPoint p = new GeoPoint((int)(address.getLatitude()*1E6), (int)(address.getLongitude()*1E6));
		        locator.setGeoPointWithOffset(p, Y_OFFSET);
	        	zoomController.setZoom( zoomController.getZoomLevelForMode(ZoomController.APP_STARTUP));
		        animateTo(p, false, null);
		        runOnUiThread(new Runnable(){
		        		@Override
		        		public void run() {
				            updateSearchBoxLocation(address);
		        		}
		        });
		    } else { 
		    	if ( getWindow() != null && getWindow().isActive() )
		    		TaxiToast.makeSharedText(this, "Locatie '"+location+"' niet gevonden", Toast.LENGTH_SHORT).show();
		    }
		} catch ( IOException e ) {
			getApp().networkProblem(this, e);
		}
	}

	/**
	 * Works on the search bar's inputs when it is open, otherwise on the panel's departure inputs.
	 * The first clear button empties both fields and the fake text; the second empties only the
	 * street.
	 */
	public void onSearchBoxClear(View v) {
		if ( v == null ) 
			return;

		AutoCompleteTextView searchInput, searchInput2;
		if ( searchBarOpen ) {
			searchInput  = this.searchInput;
			searchInput2 = this.searchInput2;
		} else {
			searchInput  = (AutoCompleteTextView) findViewById(R.id.menuoverlay_city);
			searchInput2 = (AutoCompleteTextView) findViewById(R.id.menuoverlay_street);
		}
		
		if ( v == searchCloseButton || v.getId() == R.id.menuoverlay_clear ) {
			searchInput.getText().clear();
			searchInput2.getText().clear();
			searchInput2.setSelection(0,0);
			searchInput.setSelection(0,0);
			searchInputFake.setText("");
			searchInput2.setHint(getApp().getString("scherm_home_kiesplaats"));
			searchInput.requestFocus();
		} else if ( v == searchCloseButton2 || v.getId() == R.id.menuoverlay_clear2 ) {
			searchInput2.getText().clear();
			searchInput2.setSelection(0,0);
			searchInput2.setHint(getApp().getString("scherm_home_kiesplaats"));
			searchInput2.requestFocus();
		}
	}

	public void onSearchBoxClick(View v) {
		openCloseSearch();
	}

	/**
	 * Toggles the extended search header. Asking to open it while the panel is open only closes
	 * the panel. Opening enlarges the header, swaps the fake text for the two inputs, shows the
	 * keyboard and attaches autocomplete; closing reverses each of these steps.
	 */
	private void openCloseSearch() {
		if ( ! searchBarOpen ) {
			if ( isMenuOpen ) {
				openTaxiIDMenu();
			} else {
				if ( isMenuOpen ) {
					openTaxiIDMenu();
				}
				LayoutParams params = topBar.getLayoutParams();
				params.height    = getResources().getDimensionPixelSize(R.dimen.map_header_extended);
				topBar.setLayoutParams(params);
				searchInputFake.setVisibility(View.GONE);
				searchInput .setVisibility(View.VISIBLE);
				searchInput2.setVisibility(View.VISIBLE);
				searchCloseButton .setVisibility(View.VISIBLE);
				searchCloseButton2.setVisibility(View.VISIBLE);
				searchInput.requestFocus();
				
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				if ( imm != null )
					imm.showSoftInput(searchInput, 0);
				
				setupFourPPAdapters(searchInput, searchInput2);
				
				searchBarOpen = true;
			}
		} else {
			searchInput .setVisibility(View.GONE);
			searchInputFake .setVisibility(View.VISIBLE);
			searchInput2.setVisibility(View.GONE);
			searchCloseButton .setVisibility(View.GONE);
			searchCloseButton2.setVisibility(View.GONE);
			LayoutParams params = topBar.getLayoutParams();
			params.height    = getResources().getDimensionPixelSize(R.dimen.map_header_collapsed);
			topBar.setLayoutParams(params);
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			if ( imm != null )
				imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);

			
			releaseFourPPAdapters(searchInput, searchInput2);
			
			searchBarOpen = false;
		}
	}

	// FourPP autocompletion

	private void releaseFourPPAdapters(AutoCompleteTextView searchInput, AutoCompleteTextView searchInput2) {
		if ( fourPPtextWatcher != null ) {
			fourPPtextWatcher.cleanup();
		}
		fourPPtextWatcher = null;

		searchInput .clearListSelection();
		searchInput2.clearListSelection();
		
		searchInput .dismissDropDown();
		searchInput2.dismissDropDown();
		
		searchInput .setOnItemClickListener(null);
		searchInput2.setOnItemClickListener(null);
		
		searchInput2.setOnEditorActionListener(null);
		
		searchInput .setEnabled(false);
		searchInput2.setEnabled(false);
		
		searchInput .setThreshold(Integer.MAX_VALUE);
		searchInput2.setThreshold(Integer.MAX_VALUE);
	}

	/**
	 * Couples a city input to a street input. Every change to the city text passes the new city to
	 * the street adapter and empties the street.
	 */
	public class FourPPTextWatcher implements TextWatcher {
		private AutoCompleteTextView searchInput;
		private AutoCompleteTextView searchInput2;

		public FourPPTextWatcher(AutoCompleteTextView searchInput, AutoCompleteTextView searchInput2) {
			this.searchInput  = searchInput;
			this.searchInput2 = searchInput2;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void afterTextChanged(Editable s) {
			// Casts the street adapter, so while the city input has an adapter the street input
			// must hold a FourPPAdapter.
			if ( searchInput.getAdapter() != null )
				((FourPPAdapter)searchInput2.getAdapter()).setCity(searchInput.getText().toString());
			searchInput2.setText("");
			searchInput2.setSelection(0,0);
		}

		/**
		 * Removes the watcher from the city input; releaseFourPPAdapters calls it before dropping
		 * the reference.
		 */
		public void cleanup() {
			if ( searchInput != null ) {
				searchInput.removeTextChangedListener(this);
			}
		}

	}
	/**
	 * The search bar and the panel share this one field, so setup and release must alternate; each
	 * setup overwrites the previous reference.
	 */
	private FourPPTextWatcher fourPPtextWatcher;
	
	/**
	 * Attaches fresh city and street adapters, enables both inputs with suggestions from two
	 * characters, and ties the city choice to the street search. Picking a street fills it with a
	 * trailing space, ready for a house number. The keyboard action runs a location search and is
	 * labelled SEARCH in the search bar and DONE in the panel.
	 */
	private void setupFourPPAdapters(final AutoCompleteTextView searchInput, final AutoCompleteTextView searchInput2) {

		final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		final FourPPAdapter cityAdapter   = new FourPPAdapter(this, FourPPAdapter.MODE_CITY);
		final FourPPAdapter streetAdapter = new FourPPAdapter(this, FourPPAdapter.MODE_STREET);
		
		searchInput.setAdapter (cityAdapter);
		searchInput2.setAdapter(streetAdapter);
		
		searchInput .setEnabled(true);
		searchInput2.setEnabled(true);
		
		searchInput .setThreshold(2);
		searchInput2.setThreshold(2);
		
		searchInput2.setHint(getApp().getString("scherm_home_kiesplaats"));
		
		searchInput.addTextChangedListener( (fourPPtextWatcher = new FourPPTextWatcher(searchInput, searchInput2)) );
		
		// An existing city narrows the street suggestions at once.
		if ( searchInput.getText() != null && searchInput.getText().length() > 0 ) {
			streetAdapter.setCity(searchInput.getText().toString());
		} 

		
		searchInput.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				streetAdapter.setCity((String)parent.getItemAtPosition(position));
				searchInput2.setHint(getApp().getString("scherm_home_straat"));
				searchInput2.setText("");
				searchInput2.setSelection(0,0);

				imm.showSoftInput(searchInput2, 0);
				searchInput2.requestFocus();
			}
		});
		
		searchInput2.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				searchInput2.getText().clear();
				searchInput2.getText().append((CharSequence)parent.getItemAtPosition(position));
				searchInput2.getText().append( " " );
				searchInput2.setSelection(searchInput2.getText().length(), searchInput2.getText().length());
				searchInput2.setInputType(InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
				searchInput.clearListSelection();
			}
		});
		
		if ( searchBarOpen ) {
			searchInput2.setImeActionLabel("SEARCH", EditorInfo.IME_ACTION_SEARCH);
			searchInput2.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_SEARCH);
		} else {
			searchInput2.setImeActionLabel("DONE", EditorInfo.IME_ACTION_DONE);
			searchInput2.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_ACTION_DONE);
		}

		searchInput2.setOnEditorActionListener(new OnEditorActionListener(){
			   @Override
			   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				   onLocationSearch(null);
   				   searchInput .clearListSelection();
   				   searchInput2.clearListSelection();
				   if ( searchBarOpen ) {
					   openCloseSearch();
				   }
				   return false;
			   }
		});

	}

	/**
	 * Zooms to precision before centring on the device location.
	 */
	public void onSearchbarAction(View v) {
		zoomController.setZoom( ZoomController.ZOOM_PRECISION );
		onCurrentLocation(v);
	}

	
	/**
	 * With a fix, it animates to the fix and updates the pickup point. If the zoom overlay was
	 * hidden it is shown, and when the zoom is still below area level after the move, it fades out
	 * 400 ms later. Without a fix, the first call records the time, and later calls more than 20
	 * seconds after it check GPS and show the elapsed seconds in a toast; 25000 ms gives 25.
	 */
	public  void onCurrentLocation(View v) {
		GeoPoint loc = myloc.getMyLocation();
		if ( loc != null ) {
			
			if ( zoomOverlay.getVisibility() == View.GONE ) {
				zoomOverlay.setVisibility(View.VISIBLE);
				AlphaAnimation ani = new AlphaAnimation(0, 1);
				animateTo(loc, true, new Runnable(){
					@Override
					public void run() {
						if ( zoomController.getZoomLevel() < zoomController.getZoomLevelForMode(ZoomController.AREA)) {
							final AlphaAnimation ani = new AlphaAnimation(1, 0);
							ani.setDuration(400);
							ani.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) { /**/ }
                                @Override
                                public void onAnimationRepeat(Animation animation) { /**/ }
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    zoomOverlay.setVisibility(View.GONE);
                                }});
							
							mHandler.postDelayed(new Runnable(){
								@Override
								public void run() {
									zoomOverlay.startAnimation(ani);
								}
							}, 400);
						}
					}
				});
				zoomOverlay.startAnimation(ani);
			} else {
				animateTo(loc, true, null);
			}
		} else {
			if ( ! weWantCurrentLocation ) {
				weWantCurrentLocation = true;
				lastWeWantCurrentLocation = System.currentTimeMillis();
			} else {
				long diff = System.currentTimeMillis() - lastWeWantCurrentLocation;
				if ( diff > 20000 ) {
                    // we hebben geen locatie te pakken, geef toast
                    getApp().checkGPS(this);
                    
                    Formatter fmt = new Formatter();
                    int sec = ((int)(diff/1000));
                    String str = null;
                    
                    try {
                        // The localized text is a format string that takes the seconds. A fixed
                        // text is used when the key or the formatting fails.
                        str = fmt.format(getApp().getString("error_message_nogps"), sec).toString();
                    } catch ( Exception ign ) {}
                    if ( str == null )
                        str =  fmt.format("Geen GPS locatie ontvangen afgelopen %d seconden", sec).toString();
					TaxiToast.makeText(this, "error", str, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public void animateTo(final GeoPoint p) {
		animateTo(p, false, null );
	}

	public void animateTo(final GeoPoint p, final Runnable runnable) {
		animateTo(p, false, runnable );
	}
	
	/**
	 * Moves the map on the UI thread. On arrival, the locator is recentred and the address looked
	 * up if the zoom is 0 or forceUpdateLocation is set; the markers are reloaded and runnable
	 * runs 150 ms later.
	 */
	public void animateTo(final GeoPoint p, final boolean forceUpdateLocation, final Runnable runnable) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mapView.getController().animateTo(p, new Runnable(){
					@Override
					public void run() {
						if ( zoomController.getZoomLevel() == 0 || forceUpdateLocation ) {
							locator.setToCenter(Y_OFFSET);
							updateSearchBoxLocation();
						}
                        freeAreaTaxisOverlay.invokeLazyLoad(100);
						if ( runnable != null ) {
							mHandler.postDelayed(runnable, 150);
						}
					}
				});
			}
		});
	}

	public MapView getMapView() {
		return mapView;
	}

	/**
	 * Back closes the panel first, then the search bar, and only then leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if ( isMenuOpen ) {
			onTaxiIDClick(null);
		} else if ( searchBarOpen ) {
			openCloseSearch();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Opening the menu closes the panel and the search bar, labels the items in the current
	 * language and marks the rides icon when rides are active.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if ( isMenuOpen ) {
			onTaxiIDClick(null);
		}
		if ( searchBarOpen ) {
			openCloseSearch();
		}
		menu.findItem(R.id.menu_rides   ).setTitle(getApp().getString("scherm_ritoverzicht_titel"));
		menu.findItem(R.id.menu_settings).setTitle(getApp().getString("scherm_instellingen_titel"));
		if ( ridesManager != null && ridesManager.getActiveRideCount() != 0 ) {
			menu.findItem(R.id.menu_rides).setIcon(R.drawable.icon_ritoverzicht_active);
		} else {
			menu.findItem(R.id.menu_rides).setIcon(R.drawable.icon_ritoverzicht_inactive);
		}
		return true;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	/**
	 * Any other item refreshes the status views and is not consumed.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == R.id.menu_rides) {
        	listButton.performClick();
        	return true;
        } else if (item.getItemId() == R.id.menu_settings) {
        	settingsClickListener.onClick(mapView);
        	return true;
        }
        updateListButton();
        updateRitbar();
        return false;
	}
	
	/**
	 * Applies the current-language texts to the panel, its header and the ride bar, and rebuilds
	 * the vehicle-type adapter so its titles change too. Errors from the ride bar are ignored.
	 */
	public void updateText() {
		((TextView)findViewById(R.id.menuoverlay_switch_text))       .setText(getApp().getString("scherm_bestel_specifiek_comment"));
		((TextView)findViewById(R.id.menuoverlay_switch_to_automatisch_knop)). setText(getApp().getString("scherm_bestel_specifiek_knop"));
		((TextView)findViewById(R.id.menuoverlay_title))     .setText(getApp().getString("scherm_bestel_titel"));
		((TextView)findViewById(R.id.menuoverlay_comment))   .setHint(getApp().getString("scherm_bestel_opmerking"));
		((TextView)findViewById(R.id.menuoverlay_delen_label)).setText(getApp().getString("scherm_bestel_delen"));
		((TextView)findViewById(R.id.menuoverlay_datum_label)).setText(getApp().getString("scherm_bestel_datum_titel"));
		((TextView)findViewById(R.id.menuoverlay_personen_label)).setText(getApp().getString("scherm_bestel_vervoerstype"));
		((Button)findViewById(R.id.menuoverlay_button_bestellen)).setText(getApp().getString("scherm_bestel_knop"));

		if ( menuOverlayHeader != null)
			menuOverlayHeader.updateText();
		
		this.adapter = null;
		getVervoersTypeAdapter();

		if ( ritbar != null && ritbar.isEnabled() ) {
		    try { ritbar.updateTexts();    } catch ( Exception ign ) { /* */ }
		}
	}

	/**
	 * Opens the details of the ride shown in the ride bar and clears it as the active ride.
	 */
	public void onCurrentRitDetails(View v) {
		if ( ritbar != null ) {
			Ride r = ritbar.getRide();
			if ( r != null ) {
				Intent rittenOverzicht = new Intent(this, RitOverzichtActivity.class);
				rittenOverzicht.putExtra("ritDetails", r);
				rittenOverzicht.addFlags(Intent.FLAG_DEBUG_LOG_RESOLUTION);
				if ( ridesManager != null ) {
					ridesManager.unSetActive(r);
				}
				if ( RidesManager.getInstance() != null )
					rittenOverzicht.putExtra("ritten", RidesManager.getInstance().getActiveRides());
				this.startActivityForResult(rittenOverzicht, RITOVERZICHT_REQUEST_CODE );
			}
		}
	}

	
    private  Ritbar ritbar;

	/**
	 * Looks up the bar on first use, so the layout must contain it.
	 */
	public void updateRitbar() {
		if ( ritbar == null ) 
			ritbar = (Ritbar) findViewById(R.id.ritten_bar_container);
		ritbar.update(); 
	}

	/**
	 * Refreshes the rides button, the ride bar and the markers 150 ms after the call, on
	 * mHandler's thread.
	 */
	public void updateStatusAll(){
	    mHandler.postDelayed(new Runnable(){
			@Override
			public void run() {
				updateListButton();
		        updateRitbar();
	        	freeAreaTaxisOverlay.invokeLazyLoad(50);
			}
	    }, 150);
	}

	
	/**
	 * The rides icon is active when any stored ride has a status whose Ritstatus sets
	 * vinkjeOverzichtKnop. This method also applies the map or satellite view preference.
	 */
	public void updateListButton() {
		if ( ridesManager != null ) {
    		ArrayList<Ride> rides = new ArrayList<Ride>();
			rides.addAll(ridesManager.theseRides.values());
    		boolean listAan = false;
    		for ( Ride r : rides ) {
    			Ritstatus rs = Ritstatus.getRitstatus(r.status);
    			if ( rs != null && rs.vinkjeOverzichtKnop ) {
    				listAan  = true;
    			}
    		}
    		if ( listAan ) {
    			listButton.setImageResource(R.drawable.icon_ritoverzicht_active);
    		} else {
	    		listButton.setImageResource(R.drawable.icon_ritoverzicht_inactive);
    		}
    	} else {
    		listButton.setImageResource(R.drawable.icon_ritoverzicht_inactive);
    	}
		
		if ( mapView != null ) {
			mapView.setSatellite(getApp().getPreferences().getString("settings_weergave", "kaart").equals("satelliet"));
		}
	}
	
	/**
	 * Haversine distance in kilometres from the pickup point, using an earth radius of 6376.5 km.
	 * Example: one degree of latitude gives 6376.5 × π/180, about 111.3 km.
	 */
	public  double getDistanceFromLocationToPoint(double latitude, double longitude) {
		double earthRadius = 6376.5;
		double ChangeInLats = (latitude  - getCurrentLatitude() ) * (Math.PI/180);
		double ChangeInLongs = (longitude - getCurrentLongitude()) * (Math.PI/180);  
		double A = Math.pow(Math.sin(ChangeInLats/2), 2)+Math.cos(Math.toRadians(getCurrentLatitude()))*Math.cos(Math.toRadians(latitude))*Math.pow(Math.sin(ChangeInLongs/2), 2);  double C = 2*Math.atan2(Math.sqrt(A), Math.sqrt(1-A));  
		return earthRadius*C;
	}
	
	
	/**
	 * Converts the locator's microdegrees to degrees, so 52500000 gives 52.5. Returns 0 when the
	 * locator has no point.
	 */
	public double getCurrentLatitude() {
		return locator != null && locator.getGeoPoint() != null ? locator.getGeoPoint().getLatitudeE6()  / 1E6 : 0D;
	}
	public double getCurrentLongitude() {
		return locator != null && locator.getGeoPoint() != null ? locator.getGeoPoint().getLongitudeE6() / 1E6 : 0D;
	}

	/**
	 * Swaps the receiver. The old one is unregistered, ignoring the error if it was not
	 * registered, and the new one is registered at priority -3 for the ordered ActiveRideUpdate
	 * broadcast. Passing null only unregisters.
	 */
	public void setActiveRideUpdateReceiver(BroadcastReceiver recv) {
		if ( activeRideUpdateReceiver != null ) {
			try {
				unregisterReceiver(activeRideUpdateReceiver);
			} catch ( Exception ign ) {
			}
		}
		activeRideUpdateReceiver = recv;
		if ( recv != null ) {
            IntentFilter filter =  new IntentFilter("tmc.taxiid.client.ActiveRideUpdate");
            filter.setPriority(-3);
			registerReceiver(recv, filter );
		}
	}

}
