/*
 * Shows the user's active ride in a bar: pickup date, embark address and city, localized status
 * texts, and either a status icon or a progress spinner. The child views are looked up only in
 * onAttachedToWindow. Before that, setRide just stores the ride, and attaching replays it through
 * updateTexts. Whether the bar is shown is kept in _showing apart from the view's visibility and
 * reapplied on attach. update pulls the active ride from the RidesManager singleton and pushes it
 * through setRide, which decides visibility from the ride's Ritstatus.
 */
package tmc.taxiid.client.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import tmc.taxiid.client.R;
import tmc.taxiid.client.Ritstatus;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;

public class Ritbar extends RelativeLayout {
	private TextView tvRitDate, tvRitTitle, tvRitbarStatus, tvRitAddress, tvRitbarSubStatus;
	private ImageView iconCar, imgRitStatus;
	private ProgressBar progress;
	
	private Button bRitDetails;
	private RelativeLayout currentRit;
	private SimpleDateFormat dateTimeFormatter;
	private static final String TAG = "Ritbar";
	private RelativeLayout rittenBar;
	private Ride ride;
	/**
	 * Intended visibility; hide and show keep it in step with the real visibility, and
	 * onAttachedToWindow reapplies it.
	 */
	private boolean _showing;
	Activity mActivity;
	Context mContext;
	private boolean isAttached;
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};
	private Ritstatus ritstatus;
	public Ritbar(Context context) {
		super(context);
		init(context);
	}
	public Ritbar(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}
	public Ritbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Initializes the Ritbar
	 * @param context
	 * 		the Ritbar's context
	 */
	protected void init(Context context) {
		mContext = context;
		// The context must be an Activity, since getApp reaches the application through it.
		mActivity = ((Activity)context);
		// Pattern letter k gives hours 1 to 24, so midnight prints as 24:00. Month names follow
		// the app's locale.
		dateTimeFormatter = new SimpleDateFormat("d MMMM yyyy - k:mm", getApp().getLocale());
	}
	public TaxiClientApplication getApp() {
		return (TaxiClientApplication) mActivity.getApplication();
	}
	/**
	 * Needs the views found in onAttachedToWindow; calling it before the first attach would
	 * dereference null fields.
	 */
	public void updateTexts() {
		tvRitTitle.setText(getApp().getString("ritbar_header"));
		bRitDetails.setText(getApp().getString("ritbar_detailsbutton"));
		if(ride!=null) {
			setRide(ride);
		}
	}
	public boolean isShowing() {
		return _showing;
	}
	public void hide() {
		_showing = false;
		setVisibility(View.GONE);
		Log.d(TAG,"hide");
	}
	public void show() {
		_showing = true;
		setVisibility(View.VISIBLE);
		Log.d(TAG,"show");
	}
	public void update() {
		// If the manager has no instance, the bar keeps its current ride; if there is no active
		// ride, setRide(null) hides the bar.
		if(RidesManager.getInstance()!=null) {
			Ride newRide = RidesManager.getInstance().getActive();
			setRide(newRide);
		}
	}
	public Ride getRide() {
		return ride;
	}
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	isAttached = false;
    }
    @Override
    protected void onAttachedToWindow() {
    	super.onAttachedToWindow();
    	isAttached = true;
    	// All of these ids must exist among this layout's descendants, otherwise the fields stay
    	// null and later updates fail.
    	currentRit = (RelativeLayout) findViewById(R.id.current_rit);
		iconCar = (ImageView) findViewById(R.id.currentrit_icon);
		tvRitTitle = (TextView) findViewById(R.id.currentrit_titel);
		tvRitDate = (TextView) findViewById(R.id.currentrit_date);
		tvRitAddress = (TextView) findViewById(R.id.currentrit_address);
		bRitDetails = (Button) findViewById(R.id.currentrit_details);
		rittenBar = (RelativeLayout) findViewById(R.id.ritten_bar);

		progress = (ProgressBar) findViewById(R.id.progress);
		imgRitStatus = (ImageView) findViewById(R.id.ritbar_icon);
		tvRitbarStatus = (TextView) findViewById(R.id.ritbar_status);
		tvRitbarSubStatus = (TextView) findViewById(R.id.ritbar_status_sub);
		updateTexts();
		// Reapplies a show or hide requested while detached, which only changed _showing and the
		// visibility at that time.
		if(_showing) {
			show();
		} else {
			hide();
		}
    }
    public void setRide(Ride ride) {    	
    	this.ride = ride;
    	// While detached, only the reference is kept; onAttachedToWindow applies it later through
    	// updateTexts.
    	if(isAttached) {
			if(ride==null) {
				if(isShowing()) hide();
				return;
			}
	    	Ritstatus ritstatus = Ritstatus.getRitstatus(ride.status);
	    	// show ritbar
	    	if(ritstatus.isRitbarActive()!=isShowing()) {
				if(ritstatus.isRitbarActive()) {
					show();
				} else {
					hide();
				}
	    	}
			// set icon, header and additional info
	    	// reselect if address not available
	    	if(ride.embark.address==null || ride.embark.address.equals("")) {
	    		// A ride without an embark address is fetched again by id. The fetched copy
	    		// replaces both the field and the local variable only if it has an address, so
	    		// every later line uses the same ride.
	    		Ride newRide = RidesManager.getInstance().getRide(ride.id);
	    		if(newRide.embark.address!=null && !newRide.embark.address.equals("")) {
	    			this.ride = newRide;
	    			ride = newRide;
	    		}
	    	}
			// A pickup time of zero milliseconds is treated like a missing one and hides the date
			// line.
			if (ride.pickupTime != null && ride.pickupTime.getTime() != 0) {
				tvRitDate.setText(dateTimeFormatter.format(ride.pickupTime));
				tvRitDate.setVisibility(View.VISIBLE);
			} else {
				tvRitDate.setText("");
				tvRitDate.setVisibility(View.GONE);
			}
			String add = String.format(
					"%s\n%s",
					ride.embark.address == null ? "" : ride.embark.address,
					ride.embark.city == null ? "" : ride.embark.city); 
			// Only an empty or missing address together with an empty or missing city yields "\n".
			if (add.equals("\n")) {
				add = "";
				tvRitAddress.setText(add);
				tvRitAddress.setVisibility(View.GONE);
			} else {
				tvRitAddress.setText(add);
				tvRitAddress.setVisibility(View.VISIBLE);
			}
			// Rit status tekst
			tvRitbarStatus.setText(getApp().getString("ritstatus_" + ride.status)); 
			// Rit status sub
			tvRitbarSubStatus.setText(getApp().getString("ritstatusinfo_" + ride.status)); 

			this.ritstatus = ritstatus;
			int iconRes = 0; 
			if(ritstatus != null ) iconRes = ritstatus.getRitbarIcon();
			// A status with no icon resource (0) shows the progress spinner instead, so exactly
			// one of the two is visible.
			if(iconRes!=0) {
				imgRitStatus.setImageResource(iconRes);
				imgRitStatus.setVisibility(View.VISIBLE);
				progress.setVisibility(View.GONE);
			} else {
				imgRitStatus.setVisibility(View.GONE);
				progress.setVisibility(View.VISIBLE);
			}
    	}
    }
}
