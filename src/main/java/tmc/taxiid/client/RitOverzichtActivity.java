/*
 * Shows the ride overview screen: a list of active rides and locally stored rides, and a detail
 * panel for the selected ride whose buttons are enabled by that ride's status. On create, intent
 * extras decide which ride is shown first. Each shown ride is fetched again through
 * Utils.doRequest, and the reply reaches mHandler, which refills the panel and updates the
 * database, RidesManager and the list. Receivers registered in onResume and removed in onPause
 * bring active-ride updates, list updates and push messages. The history label slides by timed
 * messages to slideHandler; the sign of historyStatus records whether it is down (positive) or up
 * (negative).
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.acra.ErrorReporter;

import tmc.taxiid.client.MijnTaxisActivity.MijnTaxiItem;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.PushMessage;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.client.widget.TaxiToast;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

/**
 * Serves as the click listener for the four detail buttons; onClick tells them apart by reference.
 */
public class RitOverzichtActivity extends Activity implements View.OnClickListener {
	private RideAdapter ra;
	/**
	 * Id of the ride the panel should show. mHandler only refills the panel when a fetched ride
	 * has this id, so it must be set before a ride that is not loaded yet is requested.
	 */
	private long ride_id;
	/**
	 * Ride currently in the detail panel, set by fillRide and read by the buttons; null until a
	 * ride is chosen or fetched.
	 */
	private Ride ride;
	
	ListView list;
	TextView tvStreet;
	TextView tvCity;
	TextView tvDatum;
	TextView tvRitstatus;
	TextView tvTaxi;
	TextView tvBedrijf;
	TextView lDatum;
	TextView lRitstatus;
	TextView lKenteken;
	TextView lBedrijf;
	
	private ImageButton bDelen;
	private TextView tvDelen;
	Button bAnnuleren;
	Button bChauffeur;
	Button bToonopkaart;
	Button bRating;
	private TextView tvGeenRitten;
	
	private ProgressBar pb;
	private ProgressDialog pd;
	
	private RitOverzichtActivity mContext;
	
	/**
	 * Handles service replies on the main thread, branching on msg.what, which is the action code
	 * of the request that produced the reply.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what == TaxiIDCommunicationService.ACTION_GET_RIDE) {
				if(msg.arg1 == 1) {
					// The reply carries the ride under "rit". The panel is only refilled when the
					// ride is the one shown, so replies for other list rows do not replace it.
					Ride newRide = (Ride)msg.getData().getSerializable("rit");
					if(newRide != null && newRide.id == ride_id)
						fillRide(ride = newRide);
					
					for(int i = 0; i < ra.getCount(); i++) {
						// Each row with the same id is rewritten only when status, datum or
						// pickupTime differ, or the rides database reports the two unequal; a new
						// datum or pickupTime of null does not count as a change on its own.
						if(ra.getItemId(i) == newRide.id)
						if(!newRide.status.equals(((Ride)ra.getItem(i)).status) || newRide.datum!=null && !newRide.datum.equals(((Ride)ra.getItem(i)).datum) || newRide.pickupTime!=null && !newRide.pickupTime.equals(((Ride)ra.getItem(i)).pickupTime) || !getApp().getRidesDatabase().areRidesEqual(((Ride)ra.getItem(i)),newRide)) {
							try {
								// Keeps the database, RidesManager and the row object in step.
								// fillIn copies into the existing row object, and refresh rebuilds
								// the list.
								getApp().getRidesDatabase().updateRide(newRide);
								if(RidesManager.getInstance() != null)
									RidesManager.getInstance().update(newRide);
								((Ride)ra.getItem(i)).fillIn(newRide);
								ra.refresh();
							} catch (IOException e) {
								// If the database update fails it is reported silently, and the
								// row keeps its old values.
								ErrorReporter.getInstance().handleSilentException(e);
							}
						}
					}
				} else {
					// Any arg1 other than 1 on a ride reply is passed to the application's
					// network-problem handling.
					getApp().networkProblem(RitOverzichtActivity.this, null);
				}
				// Lowers the load counter. stopLoad clamps it at zero, so replies to requests that
				// never called startLoad cannot drive it negative.
				stopLoad();
			} else if(msg.what == TaxiIDCommunicationService.ACTION_REMOVE_RIDE) {
				
				
				// Remove reply: closes the progress dialog opened when the cancel was confirmed;
				// the window check avoids dismissing a dialog that is no longer attached.
				stopLoad();
				if(pd != null && pd.isShowing() && pd.getWindow() != null) {
					pd.dismiss();
					pd = null;
				}
				
				// arg2 carries the removed ride's id. When it is positive, the ride leaves
				// RidesManager's active set, the list takes the new active set, and the ride is
				// fetched again so its new status shows.
				int rit_id = msg.arg2;
				if(rit_id>0) {
					if(RidesManager.getInstance()!=null) {
						RidesManager.getInstance().unSetActive(rit_id);
						ra.setActiveRides(RidesManager.getInstance().getActiveRides());
					}
					Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(rit_id));
				} else {
					// Without a ride id, a failure toast is shown only when arg1 is not 1.
					if(msg.arg1!=1)
						TaxiToast.makeSharedText(RitOverzichtActivity.this, "actie mislukt", Toast.LENGTH_SHORT).show();
				}
			} else if(msg.what == TaxiIDCommunicationService.ACTION_INSERT_RATING) {
				// Rating reply: nothing else is updated here, because the rating was already
				// stored on the ride when the request was sent.
				stopLoad();
				
				if(pd != null && pd.isShowing() && pd.getWindow() != null) {
					pd.dismiss();
					pd = null;
				}
			} else if (msg.what == TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS){
				// Favorites reply: each company becomes a MijnTaxiItem whose id is the company id
				// and whose data is that id as a string. The string is later sent as company_id
				// when the favorite is deleted.
				ArrayList<Bedrijf> mti = (ArrayList<Bedrijf>)msg.getData().getSerializable("mijntaxis");
				if(mti != null && mti.size() > 0) {
					ArrayList<MijnTaxiItem> mijntaxis =  new ArrayList<MijnTaxiItem>(mti.size());
					MijnTaxiItem nmti;
					for (Bedrijf b : mti) {
						nmti = new MijnTaxiItem();
						nmti.title = b.name;
						nmti.data = Long.toString(b.id);
						nmti.id = b.id;
						mijntaxis.add(nmti);
					}
					// The list is cached in the application, and the favorite state of the shown
					// ride is then recomputed from scratch. A null or empty reply leaves both the
					// cache and the flag untouched.
					getApp().setMijnTaxis(mijntaxis);
					// Bepaal of het bedrijf van de huidige rit een favoriet is
					mIsFavorite = false;
					mMijnTaxi = null;
					for(MijnTaxiItem tx : mijntaxis) {
						if(tx.id != null && ride != null && ride.car != null && tx.id.longValue() == ride.car.company_id) {
							mIsFavorite = true;
							mMijnTaxi = tx;
							break;
						}
					}
				}
			} else {
				// Other codes, such as the block-ride reply, fall through to the default handling.
				super.handleMessage(msg);
			}
		};
	};
	/**
	 * Passed with most requests so that their replies arrive in mHandler.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	/**
	 * Favorites entry for the shown ride's company. It is needed to send that company's data when
	 * the favorite is deleted.
	 */
	private MijnTaxiItem mMijnTaxi;
	/**
	 * Whether the shown ride's company is a favorite. Set from the favorites list and flipped by
	 * the favorite button in the rating dialog.
	 */
	private boolean mIsFavorite;
	
	/**
	 * A tap shows the ride and checks the row, which getView paints as active. It then asks for a
	 * fresh copy and slides the panel down if it is up.
	 */
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			Ride r = (Ride)ra.getItem(position);
			if(r==null)
				return;
			((ListView) parent).setSelection(position);
			((ListView) parent).setItemChecked(position, true);
			fillRide(r);
			Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(r.id));
			// A negative historyStatus means the history label is up or sliding up.
			if(historyStatus < 0) slideDown(900);
		}
	};
	/**
	 * A long press on a finished ride (completed, canceled or refused) only deletes it locally.
	 * Any other ride is deleted locally and a cancel is also sent to the server.
	 */
	private AdapterView.OnItemLongClickListener itemLongClick = new AdapterView.OnItemLongClickListener() {
		@Override 
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			final Ride r = (Ride)ra.getItem(position);
			if(r==null) 
				return false;
			
			// The constant is compared first, so a null status falls into the cancel branch.
			if ("completed".equals(r.status) ||
				"canceled".equals(r.status) ||
				"refused".equals(r.status)) {
					new AlertDialog.Builder(RitOverzichtActivity.this) 
					.setTitle(getApp().getString("message_ask_delete_title")) 
					.setMessage(getApp().getString("message_ask_delete")) 
					.setPositiveButton(getApp().getString("message_yes"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getApp().getRidesDatabase().deleteRide(r);
							ra.refresh();
							// The panel slides up after deleting, because the deleted ride may be
							// the one shown.
							slideUp(900);
						}
					}) 
					.setNegativeButton(getApp().getString("message_no"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}) 
					.show();
			} else {
			
				new AlertDialog.Builder(RitOverzichtActivity.this) 
					.setTitle(getApp().getString("message_ask_cancel_title")) 
					.setMessage(getApp().getString("message_ask_cancel")) 
					.setNegativeButton(getApp().getString("message_cancel"), null)
					.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							getApp().getRidesDatabase().deleteRide(r);
							ra.refresh();
							// Annulering van de rit bij de server melden
							Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_BLOCK_RIDE, mMessenger, "rit_id", Long.toString(r.id), "client_id", getApp().getClientID(),"status","canceled");
							Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_REMOVE_RIDE, mMessenger, "rit_id", Long.toString(r.id));
							
							if(pd != null && pd.isShowing())	pd.dismiss();
							
							// Any earlier progress dialog is closed first so that only one is
							// tracked. The new one is closed by the remove reply.
							pd = ProgressDialog.show(RitOverzichtActivity.this, null, getApp().getString("message_laden"), true);
							
							slideUp(900);
						}
					}) 
					.show();
			}

			return true;
		}
	};
	
	/**
	 * Set to "rating" for a just-completed ride; onWindowFocusChanged consumes it once to open the
	 * rating dialog.
	 */
	private String request;
	/**
	 * Layout params of the history label, captured by slideDown and slideUp and changed by each
	 * slideHandler step.
	 */
	private ViewGroup.MarginLayoutParams lp;
	/**
	 * Number of loads still pending. While it is above zero, the progress view is shown.
	 */
	int pbcount = 0;
	
	/**
	 * Binds the views and disables every button until a ride is shown. It then picks the first
	 * ride from the extras in this order: just_got_in, just_completed, ritDetails or
	 * ritDetails_id, otherwise the first row.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.ritoverzicht);
		
		tvStreet = (TextView)findViewById(R.id.ritoverzicht_street);
		tvCity = (TextView)findViewById(R.id.ritoverzicht_city);	
		tvDatum = (TextView)findViewById(R.id.ritoverzicht_datum);
		tvRitstatus = (TextView)findViewById(R.id.ritoverzicht_ritstatus);
		tvTaxi = (TextView)findViewById(R.id.ritoverzicht_kenteken);
		tvBedrijf = (TextView)findViewById(R.id.ritoverzicht_bedrijf);

		lDatum = (TextView)findViewById(R.id.ritoverzicht_datum_label);
		lRitstatus = (TextView)findViewById(R.id.ritoverzicht_ritstatus_label);
		lKenteken = (TextView)findViewById(R.id.ritoverzicht_kenteken_label);
		lBedrijf = (TextView)findViewById(R.id.ritoverzicht_bedrijf_label);

		bAnnuleren = (Button)findViewById(R.id.ritoverzicht_annuleren);
		bChauffeur = (Button)findViewById(R.id.ritoverzicht_chauffeur);
		bToonopkaart = (Button)findViewById(R.id.ritoverzicht_toonopkaart);
		bRating = (Button)findViewById(R.id.ritoverzicht_rating);
		tvGeenRitten = (TextView)findViewById(R.id.ritoverzicht_geen_ritten);
		
		bDelen = (ImageButton)findViewById(R.id.menuoverlay_delen_knop);
		tvDelen = (TextView)findViewById(R.id.menuoverlay_delen_tekst);

		pb = (ProgressBar)findViewById(android.R.id.progress);

		historyLabel = (TextView)findViewById(R.id.ritoverzicht_history);

		bAnnuleren.setOnClickListener(this);
		bChauffeur.setOnClickListener(this);
		bToonopkaart.setOnClickListener(this);
	  	bRating.setOnClickListener(this);
	  	
	  	// Buttons stay off until fillRide enables the ones the ride's status allows.
	  	setEnabledButton(bAnnuleren, false);
	  	setEnabledButton(bChauffeur, false);
	  	setEnabledButton(bToonopkaart, false);
	  	setEnabledButton(bRating, false);
	  	setEnabledButton(bDelen, false);
	  	
	  	list = (ListView)findViewById(R.id.ritoverzicht_history_list);
	  	// The ListView shows the no-rides text while the adapter has no rows.
	  	list.setEmptyView(findViewById(R.id.ritoverzicht_geen_ritten));

	  	// The adapter constructor already loads the database rides.
	  	ra = new RideAdapter(this);
	  	list.setAdapter(ra);
	  	list.setOnItemClickListener(itemClick);
	  	list.setOnItemLongClickListener(itemLongClick);
	  	
	  	updateText();
	  	
	  	if(RidesManager.getInstance()!=null) {
	  		RidesManager.getInstance().startPolling();
	  	}
	  	
	  	// Rides passed as "ritten" become active rides, listed ahead of the database rides.
	  	List<Ride> rides = (List<Ride>)getIntent().getSerializableExtra("ritten");
	  	if(rides != null && rides.size() > 0)
	  		ra.setActiveRides(rides);
	  	
	  	// A ride just boarded is added to the active rides, deduplicated, selected and fetched.
	  	// Its share screen also opens when sharingOptions is nonzero.
	  	if(getIntent().hasExtra("just_got_in")) {
	  		Ride justGotIn = (Ride)getIntent().getSerializableExtra("just_got_in");
	  		if(justGotIn != null)
	  		{
	  			ra.activeRides.add(justGotIn);
	  			// removeDoubles keeps the first copy by id, so the ride appears once.
	  			ra.removeDoubles();
	  			ride = justGotIn;
	  			if(ride != null && ra.getCount()>0) {
					int index=-1;
					for(int i = 0; i < ra.getCount(); i++) {
						if(((Ride)list.getItemAtPosition(i)).id == justGotIn.id){
							index=i;
							break;
						}
					}
					if(index!=-1){
						list.setSelection(index);
						list.setItemChecked(index, true);
					}
	  			}
	  			if(ride != null) {
	  				fillRide(justGotIn);
		  			startLoad();
		  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(justGotIn.id));
	  			}
	  			if(justGotIn.sharingOptions != 0) {
	  				Intent sharingIntent = new Intent(this, ShareRitActivity.class);
	  				sharingIntent.putExtra("rit", justGotIn);
	  				startActivity(sharingIntent);
	  			}
	  		} 
	  	}else if(getIntent().hasExtra("just_completed")) {
	  		// A just-completed ride is shown and selected like above. The rating request is then
	  		// queued through the request field.
	  		Ride justCompleted = (Ride)getIntent().getSerializableExtra("just_completed");
	  		if(justCompleted != null)
	  			ride = justCompleted;
	  		if(ride != null) {
	  			fillRide(justCompleted);
	  			ra.activeRides.add(ride);
	  			ra.removeDoubles();
	  			startLoad();
	  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(justCompleted.id));
	  		}
  			if(ride != null && ra.getCount()>0) {
	  			int index=-1;
	  			for(int i = 0; i < ra.getCount(); i++) {
					// getItemIdAtPosition returns the adapter's id, which is the ride id.
					if(list.getItemIdAtPosition(i) == justCompleted.id){
						index=i;
						break;
					}
				}
				if(index!=-1){
					list.setSelection(index);
					list.setItemChecked(index, true);
				}
	  		}
	  		request = "rating";
	  	} else if(getIntent().hasExtra("ritDetails") || getIntent().hasExtra("ritDetails_id")) {
	  		// ritDetails carries a full ride, while ritDetails_id carries only its id, which is
	  		// looked up in RidesManager.
	  		int idx = -1;
	  		Ride r = (Ride)getIntent().getSerializableExtra("ritDetails");
	  		if(r!=null) {
  				fillRide(r);
  				ra.activeRides.add(r);
  				ra.removeDoubles();
  				if(ra.getCount()>0) {
					for(int i = 0; i < ra.getCount(); i++) {
						if(ra.getItemId(i) == r.id){
							idx=i;
							break;
						}
					}
	  			}
  				if(idx!=-1){
  					list.setSelection(idx);
	  				list.setItemChecked(idx, true);
  				}
	  			startLoad();
	  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(r.id));
	  		} else {
	  			// An id of 0 means the extra is missing, and the screen closes.
	  			long rit_id = getIntent().getLongExtra("ritDetails_id", 0);
	  			if(rit_id == 0)
	  				finish();
	  			else {
	  				r = RidesManager.getInstance() == null ? null : RidesManager.getInstance().getRide(rit_id);
	  				if(r == null) {
	  					// the reply (100) shows the ride with this id
	  					ride_id = rit_id;
	  					startLoad();
	  		  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(rit_id));
	  				} else {
	  					fillRide(r);
	  					ra.activeRides.add(r);
		  				ra.removeDoubles();
		  				if(ra.getCount()>0) {
							for(int i = 0; i < ra.getCount(); i++) {
								if(ra.getItemId(i) == r.id){
									idx=i;
									break;
								}
							}
			  			}
		  				if(idx!=-1){
		  					list.setSelection(idx);
			  				list.setItemChecked(idx, true);
		  				}
			  			startLoad();
			  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(r.id));
	  				}
	  			}
	  			
	  		}
	  	} else if(ra.getCount()>0) {
	  		// With no matching extra, the first row is shown and fetched again.
	  		list.setSelection(0);
			list.setItemChecked(0, true);
			fillRide((Ride)list.getItemAtPosition(0));
			startLoad();
  			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(list.getItemIdAtPosition(0)));
		}
	  	
	  	// Slide-in entry animation; the reverse runs in finish and onStop.
	  	overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
	  	
	  	
	 	// Handles active-ride updates. The shown ride refills the panel; any other matching row is
	 	// updated in place. abortBroadcast stops an ordered broadcast from going on to later
	 	// receivers.
	 	if(recv == null) {
		 	recv = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					final Ride r = (Ride)intent.getSerializableExtra("rit");
					this.abortBroadcast();
					
					if(r!= null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {						
								if(ride != null && ride.id == r.id)
									fillRide(r);
								else {
									for(Ride rr : ra.rides) {
										if(rr.id == r.id)
											rr.fillIn(r);
									}
								}
							}
						});
					}
				}
			};
		}
	 	
	 	// Push messages go to onPushMessageBroadcast together with the receiver, so that it can
	 	// abort the broadcast.
	 	if(pushMessageBroadcastReceiver == null) {
	 		pushMessageBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					onPushMessageBroadcast(this, context, intent);
				}
			};
	 	}
	 	
	 	// Favorites are requested only when the application has none cached. The local name hides
	 	// the list field within this method.
	 	ArrayList<MijnTaxiItem> list = getApp().getMijnTaxis();
	 	mContext = this;
	 	if(list == null || list.size() == 0) {
			Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
	 	}
	}
	
	/**
	 * Replaces the active rides when a non-empty list arrives. Otherwise it just reloads the list
	 * from the database.
	 */
	BroadcastReceiver br = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if("ritten_updates".equals(intent.getAction())) {
				List<Ride> rides = (List<Ride>)intent.getSerializableExtra("ritten");
				if(rides != null && rides.size() > 0)
					ra.setActiveRides(rides);
				else
					ra.refresh();
			}
		}
	};
	private BroadcastReceiver recv;
	private BroadcastReceiver pushMessageBroadcastReceiver;
	
	/**
	 * A count of 1 means one message in "pushMessage", and more than 1 means a list in
	 * "pushMessages". A missing count of -1 handles no message. The broadcast is always aborted.
	 */
	void onPushMessageBroadcast(BroadcastReceiver receiver, Context context, Intent intent) {
		if("tmc.taxiid.client.PushMessage".equals(intent.getAction())){
			int count = intent.getIntExtra("count", -1);
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			if(count == 1) {
				PushMessage pm = (PushMessage)intent.getSerializableExtra("pushMessage");
				// When the receiving context is ClientMainActivity, that activity is restarted
				// with CLEAR_TOP and the intent's data. Otherwise each message is shown as a
				// dialog here.
				if(context instanceof ClientMainActivity) {
					Intent newIntent = new Intent(context, ClientMainActivity.class);
					newIntent.fillIn(intent, Intent.FILL_IN_DATA);
					newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(newIntent);
				} else
					getApp().showPushMessageDialog(this, pm);
				// The notification for each message is cancelled using the message id cast to int.
				if(pm!=null)
					nm.cancel((int)pm.id);
			} else if(count > 1) {
				Intent newIntent = new Intent(context, ClientMainActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				newIntent.fillIn(intent, Intent.FILL_IN_DATA);
				boolean isCMA = context instanceof ClientMainActivity;
				if(isCMA)
					context.startActivity(newIntent);
				ArrayList<PushMessage> pms = (ArrayList<PushMessage>)intent.getSerializableExtra("pushMessages");
				for(PushMessage pm : pms) {
					if(pm!=null) {
						nm.cancel((int)pm.id);
						if(!isCMA)
							getApp().showPushMessageDialog(this, pm);
					}
				}
			}
		}
		
		// ClientMainActivity also refreshes all its statuses.
		if(context instanceof ClientMainActivity) {
			ClientMainActivity cma = (ClientMainActivity)context;
			cma.updateStatusAll();
		} 
		
		receiver.abortBroadcast();
	}
	
	/**
	 * Example: two startLoad calls bring the counter to 2. The first stopLoad leaves 1, so the
	 * view stays visible; the second reaches 0 and hides it. Extra calls stay at 0.
	 */
	private void stopLoad() {
		pbcount--;
		if(pbcount<=0) {
			pbcount=0;
			pb.setVisibility(View.GONE);
		} else {
			pb.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Raises the counter and shows the progress view.
	 */
	private void startLoad() {
		pbcount++;
		if(pbcount<=0) {
			pbcount=0;
			pb.setVisibility(View.GONE);
		} else {
			pb.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Besides enabling the button, sets its compound drawables to alpha 128 when disabled and 255
	 * when enabled.
	 */
	private void setEnabledButton(Button b, boolean enabled) {
		if(b!=null) {
			b.setEnabled(enabled);
			Drawable dr[] = b.getCompoundDrawables();
			for(Drawable d : dr) {
				if(d!=null)
					d.setAlpha(enabled?255:128);
			}
		}
	}
	/**
	 * Acts only while the label is down or sliding down. It slides the label up and unchecks the
	 * selected row.
	 */
	public void onHistoryToggle(View v) {
		if(historyStatus > 0) {
			slideUp(900);
			list.setItemChecked(list.getCheckedItemPosition(), false);
		}
	}
	
	private TextView historyLabel;
	
	/**
	 * what 0 is one slide step: it sets the label's top margin and sets historyStatus to twice the
	 * direction, ±2. what 1 sets historyStatus to ±1. Only the sign is read elsewhere.
	 */
	private Handler slideHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				lp.topMargin = msg.arg1;
				historyLabel.setLayoutParams(lp);
				historyLabel.requestLayout();
				historyStatus = msg.arg2 * 2;
			} else if(msg.what == 1) {
				historyStatus = msg.arg1;
			}
		}
	};
	
	/**
	 * The target margin is the bottom of the third button row minus the title's bottom, so the
	 * label ends below the detail panel.
	 */
	private void slideDown(int duration) {
		// Only pending step messages are cancelled, so a slide in the other direction does not
		// fight the current one.
		slideHandler.removeMessages(0);
		lp = (ViewGroup.MarginLayoutParams)historyLabel.getLayoutParams();
		int startMargin = lp.topMargin;
		int rowBottom = findViewById(R.id.ritoverzicht_knoppen_rij3).getBottom();
		int titleBottom = findViewById(R.id.ritoverzicht_title).getBottom();
		int targetMargin = rowBottom - titleBottom;
		int margin;

		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		int stepSize = 25;
		// Worked example: 900 ms gives 36 steps, so 37 step messages are sent at 50, 75, …, 950
		// ms. The status message follows at 938 ms.
		int steps = (int)((float)duration / stepSize);
		int delay = stepSize;
		
		for(int i = 0; i <= steps; i++) {
			// Halfway through, i=18 of 36 gives 0.5, which the accelerate-decelerate curve maps to
			// 0.5, so the margin is midway between start and target.
			margin =(int)(interpolator.getInterpolation((float)i / steps) * (targetMargin-startMargin)) + startMargin;
			Message msg = slideHandler.obtainMessage(0, margin, 1);
			slideHandler.sendMessageDelayed(msg, delay+=stepSize);
		}
		
		Message msg = slideHandler.obtainMessage(1, 1, 1);
		slideHandler.sendMessageDelayed(msg, delay-=12);

		// Fades the toggle button in; setFillAfter keeps it at full alpha after the animation
		// ends.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		
		((ImageButton)findViewById(R.id.ritoverzicht_history_toggle)).startAnimation(anim);
		}
	
	/**
	 * Mirrors slideDown: the margin goes to 0, the direction is -1, and the toggle fades out.
	 */
	private void slideUp(int duration) {
		slideHandler.removeMessages(0);
		lp = (ViewGroup.MarginLayoutParams)historyLabel.getLayoutParams();
		int startMargin = lp.topMargin;
		int targetMargin = 0;
		int margin;

		AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
		int stepSize = 25;
		int steps = (int)((float)duration / stepSize);
		int delay = stepSize;
		
		for(int i = 0; i <= steps; i++) {
			margin =(int)(interpolator.getInterpolation((float)i / steps) * (targetMargin-startMargin)) + startMargin;
			Message msg = slideHandler.obtainMessage(0, margin, -1);
			slideHandler.sendMessageDelayed(msg, delay+=stepSize);
		}

		Message msg = slideHandler.obtainMessage(1, -1, -1);
		slideHandler.sendMessageDelayed(msg, delay-=12);
		
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		
		
		((ImageButton)findViewById(R.id.ritoverzicht_history_toggle)).startAnimation(anim);
	}
	/**
	 * Starts at -2, meaning the label is up.
	 */
	private int historyStatus = -2;
	/**
	 * ImageButton variant: dims the image and also greys the share label when the button is the
	 * share button.
	 */
	private void setEnabledButton(ImageButton b, boolean enabled) {
		if(b!=null) {
			b.setEnabled(enabled);
			Drawable dr = b.getDrawable();
			if(dr!=null)
				dr.setAlpha(enabled?255:128);
			if(b == bDelen)
				tvDelen.setTextColor(getResources().getColor(enabled?R.color.taxi_black:R.color.taxi_light_gray));
		}
	}
	/**
	 * Fills labels, hints and button texts from the application's keyed strings. fillRide calls it
	 * again after each ride change.
	 */
	private void updateText() {
		lDatum.setText(getApp().getString("scherm_ritoverzicht_datum"));
		lRitstatus.setText(getApp().getString("scherm_bestel_status_titel"));
		lKenteken.setText(getApp().getString("scherm_bestel_kenteken_titel"));
		lBedrijf.setText(getApp().getString("scherm_bestel_bedrijf_titel"));
		tvTaxi.setHint(getApp().getString("scherm_ritoverzicht_kenteken"));
		tvBedrijf.setHint(getApp().getString("scherm_ritoverzicht_bedrijf"));
		
		tvDelen.setText(getApp().getString("scherm_ritoverzicht_delen_tekst"));
		((TextView)findViewById(R.id.ritoverzicht_title)).setText(getApp().getString("scherm_ritoverzicht_titel"));
		bAnnuleren.setText(getApp().getString("scherm_ritoverzicht_knop_annuleren"));
		bChauffeur.setText(getApp().getString("scherm_ritoverzicht_knop_chauffeur"));
		bToonopkaart.setText(getApp().getString("scherm_ritoverzicht_knop_toon"));
		bRating.setText(getApp().getString("scherm_ritoverzicht_knop_rating"));
		((TextView)findViewById(R.id.ritoverzicht_history)).setText(getApp().getString("scherm_ritoverzicht_geschiedenis"));
		((TextView)findViewById(R.id.ritoverzicht_geen_ritten)).setText(getApp().getString("error_message_empty_rit"));
	}
	
	/**
	 * Each receiver registered here is unregistered in onPause. The push filter gets priority 998
	 * in the ordered broadcast.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter pushMessageIntentFilter = new IntentFilter("tmc.taxiid.client.PushMessage");
		pushMessageIntentFilter.setPriority(998);
		registerReceiver(pushMessageBroadcastReceiver, pushMessageIntentFilter);
		
		registerReceiver(br, new IntentFilter("ritten_updates"));
		registerReceiver(recv, new IntentFilter("tmc.taxiid.client.ActiveRideUpdate"));
	}
	@Override
	protected void onPause() {
		super.onPause();	
		
		unregisterReceiver(pushMessageBroadcastReceiver);
		unregisterReceiver(br);
		unregisterReceiver(recv);
	}
	/**
	 * Slides the panel down once a ride is shown. This also runs each time focus returns, for
	 * example after a dialog closes.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		
		if(ride!=null && historyStatus <0)
			slideDown(900);
		
		if("rating".equals(request)) {
			// Cleared before the click, so the rating dialog opens only once.
			request=null;
			bRating.performClick();
		}
	}
	
	/**
	 * Sets ride and ride_id, fills the panel, and enables the buttons from the Ritstatus flags for
	 * the status. A ride without a pickup address is reported silently and shown with empty
	 * fields.
	 */
	private void fillRide(Ride ride) {
		this.ride = ride;
		if(ride!=null) {
			ride_id = ride.id;
			if(ride.embark == null || ride.embark.city == null)
				ErrorReporter.getInstance().handleSilentException(new Exception("RitOverzichtActivity.fillRide, empty addres rit_id("+ride.id+")"));
			tvCity.setText(ride.embark != null && ride.embark.city!=null ? ride.embark.city : "");
			tvStreet.setText(ride.embark != null && ride.embark.address!=null ? ride.embark.address : "");
			tvDatum.setText(ride.pickupTime!=null?getDateAndTime(ride.pickupTime):"");
			// The status text comes from the key "ritstatus_" plus the status. When the lookup
			// returns "no lang", the raw status is shown.
			String ritstatus = getApp().getString("ritstatus_"+ride.status);
			if(ride.status!=null && ritstatus.equals("no lang"))
				ritstatus = ride.status;
			tvRitstatus.setText(ritstatus);
			tvTaxi.setText(ride.car.licencePlate);
			tvBedrijf.setText(ride.car.companyName);
			
			// A status with no Ritstatus entry disables every button.
			Ritstatus rit_status = Ritstatus.getRitstatus(ride.status);
			if(rit_status == null){
			  	setEnabledButton(bDelen, false);
			  	setEnabledButton(bToonopkaart, false);
			  	setEnabledButton(bAnnuleren, false);
			  	setEnabledButton(bChauffeur, false);
			  	setEnabledButton(bRating, false);
			} else {
			  	setEnabledButton(bDelen, rit_status.shareButton);
			  	setEnabledButton(bToonopkaart, rit_status.showOnMapButton);
			  	setEnabledButton(bAnnuleren, rit_status.annuleerButton);
			  	setEnabledButton(bChauffeur, rit_status.callDriverButton);
			  	setEnabledButton(bRating, rit_status.rateButton);
			}
					
			// A fade-out is attached to the no-rides text; the text is hidden when the fade ends.
			AlphaAnimation tvBeGone = new AlphaAnimation(1.0f, 0.0f);
			tvBeGone.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }
				@Override public void onAnimationEnd(Animation animation) { tvGeenRitten.setVisibility(View.GONE); }
			});
			
			tvGeenRitten.setAnimation(tvBeGone);
				
			updateText();
		}
	}
	
	/**
	 * Builds the text by hand: day, the locale's short month name, year, three spaces, then the
	 * hour unpadded and the minute zero-padded. Hour 9 and minute 7 give "9:07".
	 */
	private String getDateAndTime(Date datum) {
		// The empty pattern is used only for the locale's month symbols.
		SimpleDateFormat formatter = new SimpleDateFormat("",getApp().getLocale()); 
		Calendar cal = Calendar.getInstance(getApp().getLocale());
		cal.setTime(datum);
		
		String month = formatter.getDateFormatSymbols().getShortMonths()[cal.get(Calendar.MONTH)];
		return cal.get(Calendar.DAY_OF_MONTH) + " " + month + " " + cal.get(Calendar.YEAR) + "   " + cal.get(Calendar.HOUR_OF_DAY) +	":" + (cal.get(Calendar.MINUTE)<10?"0":"") + cal.get(Calendar.MINUTE);
	}

	@Override
	public void onClick(View v) {
		// Disabled or null views are ignored, even if a click reaches here.
		if(v==null || !v.isEnabled())
			return;
		if(v == bChauffeur) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			if(ride == null)
				return;

			// With a known driver phone number, the dialer opens at once. Otherwise the ride is
			// fetched first, under a cancellable progress dialog.
			if(ride.driver != null && ride.driver.phonenr != null && !ride.driver.phonenr.equals("")) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+ride.driver.phonenr));
				startActivity(intent);
			} else {
				final ProgressDialog pdcall;
				// The bundle is shared with the cancel listener. Cancelling sets "wannacall" to
				// false, so a late reply no longer dials.
				final Bundle bundle = new Bundle();
				bundle.putBoolean("wannacall", true);
				pdcall = ProgressDialog.show(this, null, getApp().getString("message_laden"), true, true, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						bundle.putBoolean("wannacall", false);
					}
				});
				// A separate messenger keeps this reply out of mHandler.
				Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GET_RIDE, new Messenger(new Handler(){
					@Override
					public void handleMessage(android.os.Message msg) {
						if(bundle.getBoolean("wannacall")) {
							Ride rd = null;
							if(msg.arg1 == 1) rd = (Ride)msg.getData().getSerializable("rit");
							
							if(rd!=null)
							{
								fillRide(rd);
								Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+rd.driver.phonenr));
								pdcall.dismiss();
								startActivity(intent);
							} else {
								TaxiToast.makeText(RitOverzichtActivity.this,"error", getApp().getString("error_message_connection"), Toast.LENGTH_LONG).show();
								pdcall.dismiss();
							}
						}
					};
				}), "client_id", getApp().getClientID(), "rit_id", Long.toString(ride.id));
			}
		}else if(v == bToonopkaart) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Show on map returns the ride to the calling activity with RESULT_FIRST_USER and
			// closes the screen.
			Intent data = new Intent();
			data.putExtra("rit", ride);
			setResult(RESULT_FIRST_USER, data);
			finish();
		}else if(v == bAnnuleren) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Unlike the long press, this cancel sends only the remove request. The progress
			// dialog is closed by its reply.
			new AlertDialog.Builder(RitOverzichtActivity.this) 
			.setTitle(getApp().getString("message_ask_cancel_title")) 
			.setMessage(getApp().getString("message_ask_cancel")) 
			.setNegativeButton(getApp().getString("message_cancel"), null)
			.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_REMOVE_RIDE, mMessenger, "rit_id", Long.toString(ride.id));
					
					if(pd != null && pd.isShowing())	pd.dismiss();
					
					pd = ProgressDialog.show(RitOverzichtActivity.this, null, getApp().getString("message_laden"), true);
				}
			}) 
			.show();
	
		} else if(v == bRating) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Rating dialog: OK sends a nonzero rating with its comment and stores both on the
			// ride. A 5-star rating for a company not yet a favorite also clicks the visible
			// favorite button.
			final AlertDialog.Builder builder = new AlertDialog.Builder(RitOverzichtActivity.this)
			.setTitle(getApp().getString("scherm_rating_titel"))
			.setPositiveButton(getApp().getString("message_ok"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cast truncates, so 3.5 stars is sent as 3.
					int rating_int = (int)((RatingBar)((AlertDialog)dialog).findViewById(R.id.taxi_rit_rating)).getRating();
					if(rating_int!=0) {
						String rating = Integer.toString(rating_int);
						String opmerking = ((EditText)((AlertDialog)dialog).findViewById(R.id.taxi_rit_rating_opmerking)).getText().toString();
						if(pd != null && pd.isShowing())	pd.dismiss();
						pd = ProgressDialog.show(RitOverzichtActivity.this, null, getApp().getString("message_laden"), true);
						startLoad();
						Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_INSERT_RATING, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(ride.id), "rating", rating, "rating_text", opmerking);
						ride.rating = rating_int;
						ride.rating_text = opmerking;
						if(rating_int == 5 && !mIsFavorite && ((AlertDialog)dialog).findViewById(R.id.popup_voegtoe).getVisibility() == View.VISIBLE) {
							((ImageButton)((AlertDialog)dialog).findViewById(R.id.popup_voegtoe)).performClick();
						}
					}
				}
			}) 
			.setNegativeButton(getApp().getString("message_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).setCancelable(true)
			.setIcon(android.R.drawable.star_on);
			
			LayoutInflater inflater = getLayoutInflater();
			View view = inflater.inflate(R.layout.rating_dialog, null);
			final AlertDialog ratingDialog = builder.setView(view).create();

            {
            	// Marks the ride's company as a favorite if the cached list contains it. With no
            	// cache, it asks the server; mHandler then updates the flag, but the icon below
            	// uses the value already held.
            	Car mCar = ride.car;
            	ArrayList<MijnTaxiItem> list = getApp().getMijnTaxis();
            	if(list != null && list.size() > 0) {
            		for(MijnTaxiItem tx : list) {
            			if(tx.id != null && tx.id.longValue() == mCar.company_id) {
            				mIsFavorite = true;
            				mMijnTaxi = tx;
            				break;
            			}
            		}
            	} else {
            		Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
            	}
            }
           
            if(mIsFavorite) {
            	((ImageButton)view.findViewById(R.id.popup_voegtoe)).setImageResource(R.drawable.icon_favrating_on);
            }
            else {
            	((ImageButton)view.findViewById(R.id.popup_voegtoe)).setImageResource(R.drawable.icon_favrating_off);
            }
			ratingDialog.show();
			// The dialog's buttons can only be fetched after show, so this follows
			// ratingDialog.show.
			Button positiveButton = ratingDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			
			// Without a previous rating, OK stays off until the user picks stars. Only user
			// changes re-enable it.
			if(ride.rating==0) positiveButton.setEnabled(false);
			mContext = this;
			((RatingBar)view.findViewById(R.id.taxi_rit_rating)).setRating(ride.rating);
			((RatingBar)view.findViewById(R.id.taxi_rit_rating)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
				@Override
				public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
					if(fromUser) {
						positiveButton.setEnabled(rating>0);
					}
				}
				
			});

			((TextView)view.findViewById(R.id.popup_voegtoe_label)).setText(getApp().getString("scherm_home_add_favorite"));
			final ImageButton btnAddFav = (ImageButton)view.findViewById(R.id.popup_voegtoe);
			btnAddFav.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// The icon flips before any reply. Adding needs a car pin that is five or more
					// digits in full; otherwise an error dialog is shown. A successful add reloads
					// the favorites into mHandler.
					mIsFavorite = !mIsFavorite;
					if(mIsFavorite) {
						((ImageView)v).setImageResource(R.drawable.icon_favrating_on);
						String value = ride.car.pin;
						if(!Pattern.matches("\\d{5,}", value))
							getApp().showPersonalMessageDialog(mContext, "Error", getApp().getString("mijntaxis_fout"));
						else
							Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_ADD_MIJN_TAXIS, new Messenger(new Handler(){
							    @Override
							    public void handleMessage(Message msg) {
							    	if(msg.arg1 == 1){
							    		Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
									} else {
										getApp().showErrorDialog(mContext, msg, "mijntaxis_fout");
									}
								}
				            }),
				            "client_id", getApp().getClientID(),
				            "code", value);
					} else {
						((ImageView)v).setImageResource(R.drawable.icon_favrating_off);
						
						// When the entry is not known yet, it is looked up by company id. The
						// delete sends its data field, and a successful reply removes it from the
						// cached list.
						if(mMijnTaxi == null) {
			            	ArrayList<MijnTaxiItem> list = getApp().getMijnTaxis();
			            	if(list != null && list.size() > 0) {
			            		for(MijnTaxiItem tx : list) {
			            			if(tx.id != null && tx.id.longValue() == ride.car.company_id) {
			            				mMijnTaxi = tx;
			            				break;
			            			}
			            		}
			            	}
						}
						
						if(mMijnTaxi != null) {
							Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_DELETE_MIJN_TAXIS, new Messenger(new Handler(){
							    @Override
							    public void handleMessage(Message msg) {
							    	if(msg.arg1 == 1){
							    		ArrayList<MijnTaxiItem> items = getApp().getMijnTaxis();
							    		items.remove(mMijnTaxi);
							    		getApp().setMijnTaxis(items);
									} else {
										getApp().showErrorDialog(mContext, msg, "error_message_onbekend");
									}
								}
				            }),
				            "client_id", getApp().getClientID(),
				            "company_id", mMijnTaxi.data);
						}
					}
				}
			});
			// The comment field is prefilled with the earlier comment, or left empty.
			final EditText rt = ((EditText)view.findViewById(R.id.taxi_rit_rating_opmerking));
			rt.setHint(getApp().getString("scherm_rating_toelichting"));
			if(ride.rating_text != null)
				rt.setText(ride.rating_text);
			else
				rt.setText("");
			
			// The favorite button is hidden when the company is not a favorite and the car pin is
			// missing or shorter than five characters.
			if(!mIsFavorite && (ride.car == null || ride.car.pin == null || ride.car.pin.length()<5)) {
				view.findViewById(R.id.popup_voegtoe).setVisibility(View.GONE);
				view.findViewById(R.id.popup_voegtoe_label).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Opens the share screen for the shown ride with forceSharingOptions 2.
	 */
	public void onDelenPress(View v) {
		if(!v.isEnabled()) return;
		if(v.getId()==R.id.menuoverlay_delen_knop) {
			Intent sharingIntent = new Intent(this, ShareRitActivity.class);
			sharingIntent.putExtra("rit", ride);
			sharingIntent.putExtra("forceSharingOptions", 2);
			startActivity(sharingIntent);
		}
	}
	/**
	 * Pressing the menu closes this screen, and returning false shows no menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		finish();
		return false;
	}
	
	/**
	 * Lists active rides first and database rides after them, deduplicated by id.
	 */
	private class RideAdapter extends BaseAdapter {
		ArrayList<Ride> rides;
		private Context mContext;
	    private LayoutInflater mInflater;
	    /**
	     * Rides held apart from the database and put in front on every refresh.
	     */
	    private ArrayList<Ride> activeRides = new ArrayList<Ride>();
	    
		
	    public RideAdapter(Context cntxt){
	    	mContext = cntxt;
	        mInflater = LayoutInflater.from(mContext);
	        refresh();
	    }

	    /**
	     * Keeps the first ride seen for each id and drops nulls, with active rides first. Example:
	     * active [7] and rides [7,3,7] give [7,3].
	     */
	    public void removeDoubles(){
	    	ArrayList<Long> ids = new ArrayList<Long>();
	    	ArrayList<Ride> newRides = new ArrayList<Ride>();
	    	if(activeRides != null && activeRides.size() > 0) {
		    	for(Ride r : activeRides) {
		    		if(r!= null && !ids.contains(r.id)) {
		    			newRides.add(r);
		    			ids.add(r.id);
		    		}
		    	}
	    	}
	    	if(rides != null && rides.size() > 0) {
	    		for(Ride r : rides) {
		    		if(r!= null && !ids.contains(r.id)) {
		    			newRides.add(r);
		    			ids.add(r.id);
		    		}
		    	}
	    	}
	    	rides = newRides;
	    	notifyDataSetChanged();
	    }
	    
	   /**
	    * Replaces the active rides and rebuilds the list.
	    */
	   void setActiveRides(List<Ride> rides) {
		   activeRides.clear();
		   activeRides.addAll(rides);
		   refresh();
	   }
	   
	   /**
	    * Reloads from the database and puts the active rides in front. The counter rises and falls
	    * within this call, so the net change is zero.
	    */
	   public void refresh() {
		   startLoad();
		   rides = getApp().getRidesDatabase().getRides();
		   if(activeRides != null && activeRides.size() > 0) {
			   rides.addAll(0, activeRides);
				for(Ride r : rides) {
					// Any ride whose persons field equals -999 gets a new ride request.
					if(r != null && r.persons == -999)
						Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(r.id));
				}
		   }
		   removeDoubles();
		   stopLoad();
	   }
	    
		@Override
		public int getCount() {
			return rides==null?0:rides.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions return null, and getItemId then returns 0.
			return (rides!=null && rides.size()!=0 && (position < rides.size()))?rides.get(position):null;
		}

		@Override
		public long getItemId(int position) {
			Ride ride = ((Ride)getItem(position));
			return ride==null?0:ride.id;
		}

		/**
		 * Reuses row views through a Holder tag. It shows address and city, the status text and a
		 * date; selected or checked rows are painted blue.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.ritoverzicht_item, parent, false);
				holder = new Holder();
				
				holder.title = (TextView) convertView.findViewById(android.R.id.title);
				holder.text1 = (TextView) convertView.findViewById(android.R.id.text1);
				holder.text2 = (TextView) convertView.findViewById(android.R.id.text2);
				
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			Ride ride = (Ride)getItem(position);
			holder.title.setText(ride.embark.address + " " + ride.embark.city);
			holder.text1.setText(getApp().getString("ritstatus_"+ride.status));
			String dtString = "some time ago";
			// The pickup time is used unless it is null or negative, in which case datum is used.
			// When neither is positive, "some time ago" is shown.
			Date dt = ride.pickupTime;
			if(dt==null || dt.getTime()<0)
				dt = ride.datum;
			if(dt!=null && dt.getTime()>0)
			{
				dtString = getDateAndTime(dt);
			}
			holder.text2.setText(dtString);
			boolean isActive = false;
			if(((ListView)parent).getSelectedItemPosition()==position || ((ListView)parent).getCheckedItemPosition()==position)
				isActive = true;
			if(isActive) {
				convertView.setBackgroundColor(getResources().getColor(R.color.taxi_blue));
			} else {
				// Inactive rows alternate the odd and even backgrounds by position.
				if(position % 2 == 1) {
					convertView.setBackgroundResource(R.drawable.rititem_bg_odd);
				} else {
					convertView.setBackgroundResource(R.drawable.rititem_bg_even);
				}
			}
			holder.text1.setTextColor(getResources().getColor(isActive?R.color.taxi_white:R.color.taxi_blue));
			
			// A row missing its address or city adds to the load counter and requests the ride.
			// Because getView runs on every redraw, such a row requests again each time it is
			// drawn.
			if((ride != null && ride.embark.address == null) || ride.embark.address.equals("") || 
				ride.embark.city == null || ride.embark.city.equals("")) {
				startLoad();
	  			Utils.doRequest(RitOverzichtActivity.this, TaxiIDCommunicationService.ACTION_GET_RIDE, mMessenger, "client_id", getApp().getClientID(), "rit_id", Long.toString(ride.id));
			}
			return convertView;
			
		}
		
		private class Holder {
			public TextView title, text1, text2;
		}
	}
	/**
	 * The slide-down exit animation is set here and in finish.
	 */
	@Override
	protected void onStop() {
		overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
		super.onStop();
	}
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
	}
	/**
	 * Casts the application to TaxiClientApplication, which supplies strings, the rides database,
	 * the client id and the favorites cache.
	 */
	public TaxiClientApplication getApp(){
		return (TaxiClientApplication)getApplication();
	}
	
}
