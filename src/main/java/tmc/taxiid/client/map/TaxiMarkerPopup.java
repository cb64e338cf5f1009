/*
 * Builds the popup view for a taxi marker and picks one of two layouts by whether the car is
 * active. An active car gets a ride-details button, driver and vehicle fields, status, distance
 * and speed. An inactive car gets an order button, score rows, seat capacity and distance.
 * setLocationEntity supplies the car, and createView and both click listeners read it; each
 * listener falls back to the outer field at click time if its own copy was null. Fields that are
 * null, empty or -1 are hidden together with their labels.
 */
package tmc.taxiid.client.map;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.R;
import tmc.taxiid.client.RitOverzichtActivity;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;

public class TaxiMarkerPopup extends MarkerPopup{

	
	/**
	 * In this class only setLocationEntity assigns this field, and createView dereferences it
	 * without a null check, so it must be set before the view is built.
	 */
	private Car mCar;
	
	public TaxiMarkerPopup(Activity context, Car car, TaxiMarkerOverlayItem item) {
		super(context, car, item);
	}

	
	@Override
	protected void setLocationEntity(LocationEntity locationEntity) {
		// The cast requires a Car; any other LocationEntity throws ClassCastException here.
		mCar = (Car)locationEntity;
	}

	protected View createView()
	{
		// create the view
		View view;
		// The active flag picks the layout and, further down, which listener and which fields are
		// used, so the ids looked up in each branch must exist in the matching layout.
		if(mCar.active)
			view = mLayoutInflater.inflate(R.layout.popup_car_active, null);
		else
			view = mLayoutInflater.inflate(R.layout.popup_car, null);
		


		//get the controlls
		ImageView icon = (ImageView)view.findViewById(android.R.id.icon);
		TextView titelText = (TextView)view.findViewById(android.R.id.title);


		// User entered name of driver 
		TextView driverName = (TextView) view.findViewById(R.id.drivername);
		// A car without a driver name shows none.
		driverName.setText(mCar.drivername == null ? "" : mCar.drivername.trim());

		
		//calculate distance
		String afstand  = String.format("%.1f", (mContext instanceof ClientMainActivity ? (((ClientMainActivity)mContext).getDistanceFromLocationToPoint(mCar.latitude, mCar.longitude)) : 0.0));
		
		//buttons
	    View.OnClickListener bestelDirect  = new View.OnClickListener() {
	      // Copies the outer car when the listener is created; if that copy was null, onClick
	      // reads the outer field again at click time.
	      public Car mCar = TaxiMarkerPopup.this.mCar;
	    	
	      public void onClick(View v) {
	    	// The popup closes before anything else, so it is gone on both the error and the order
	    	// path.
	    	dismiss();
	    	if(mCar == null)
	    		mCar = TaxiMarkerPopup.this.mCar;
	    	
	    	// With no car even after the retry, only a toast appears; otherwise the order goes to
	    	// the host, which must then be a ClientMainActivity for the cast to succeed.
	    	if(mCar == null)
	    	{
	    		Toast.makeText(mContext, "fout... rit onbekend / error.... trip unknown", Toast.LENGTH_SHORT).show();
	    	}
	    	else if(mContext != null)
	    	{
	    		((ClientMainActivity)mContext).bestelDirect(mCar);
	    	}
	   }
	  };
		
	    View.OnClickListener rideDetails  = new View.OnClickListener() {
	      // Same late-bound copy of the car as in the order listener.
	      public Car mCar  =TaxiMarkerPopup.this.mCar ;

	      public void onClick(View v) {

	    	  if(mCar == null)
	    		  mCar = TaxiMarkerPopup.this.mCar;
	    	  
	    	  // look up the ride of this car among the active rides
	    	  if( mCar != null && mCar.rit_id == null)
	    	  {
	    		  // Runs only when the car has no ride id: the first active ride whose carId
	    		  // equals the car's id supplies it, and the id is written into the Car itself, so
	    		  // later clicks skip this scan.
	    		  for (Ride r: RidesManager.getInstance().getActiveRides())
	    		  {
	    			  if(r.carId != null && r.carId.longValue() == mCar.id)
	    			  {
	    				  mCar.rit_id = new Long(r.id);
	    				  break;
	    			  }
	    		  }
	    	  }

	    	  //open the activity
	    	  if(mCar != null && mCar.rit_id != null)
	    	  {
	    		  
		  	  	// Reached only with a known ride id; a ride held by RidesManager is sent whole
		  	  	// under "ritDetails", otherwise only the id goes under "ritDetails_id", so the
		  	  	// receiving activity gets one extra or the other.
		  	  	Intent intent = new Intent(mContext, RitOverzichtActivity.class);

		  	  	RidesManager rm = RidesManager.getInstance();
	    		Ride ritDetails = rm.getRide(mCar.rit_id);
	    		
	    		if(ritDetails != null)
	    		{
		    		//send details to next activity
		    		intent.putExtra("ritDetails", ritDetails);
	    		}
	    		else
	    		{
		    		//send details to next activity
		    		intent.putExtra("ritDetails_id", mCar.rit_id);
	    		}
	    		
	    		// Unlike the order listener, this one dismisses the popup only after the activity
	    		// has been started.
	    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		  	  	mContext.startActivity(intent);
		  	  	dismiss();
	    	  }
	    	  else
	    	  {
	    		// No ride id could be found, so the popup stays open and only the toast is shown.
	    		Toast.makeText(mContext, "fout... rit onbekend / error.... trip unknown", Toast.LENGTH_SHORT).show();
	    	  }
	    	  	
	      }
	    };
	    
	    
		//show the button, set the text, and add the listener
		Button button = (Button) view.findViewById(android.R.id.button1);	
		
		if(mCar.active)// DOE RIT INFO KNOP
		{
			//iCon
			BitmapDrawable bd = (BitmapDrawable)mContext.getResources().getDrawable( R.drawable.marker_car_active);
			
			icon.setImageDrawable(bd);
			
			//button
			button.setText(getApp().getString("knop_details"));
			button.setOnClickListener(rideDetails);
			
			//speed
			String snelheid = null;
			
			// Speed is shown only when the ride id is non-zero and RidesManager holds that ride; a
			// speed of 47.6 formats with "%.0f" to "48", and every other case falls back to "?".
			if(RidesManager.getInstance() != null && mCar.rit_id != null && mCar.rit_id.longValue() != 0)
			{

		    	  RidesManager rm = RidesManager.getInstance();
	    		  Ride r = rm.getRide(mCar.rit_id);
				
				if(r != null)
					snelheid = String.format("%.0f", r.speed);
			}
			
			if(snelheid == null || "".equals(snelheid))
				snelheid =  "?";
			
			
			//Header
			TextView name = (TextView) view.findViewById(R.id.popup_car_driver);
			// The driver row and its label are hidden when the name is null or empty; phone,
			// plate, brand and type below follow the same rule.
			name.setText(mCar.name);

			//Labels
			((TextView) view.findViewById(R.id.popup_car_driver_label)).setText(getApp().getString("scherm_taxi_chauffeur"));
			if(mCar.name == null || mCar.name.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_driver_label)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_driver)).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.popup_car_phone)).setText(mCar.phone);
			((TextView) view.findViewById(R.id.popup_car_phone_label)).setText(getApp().getString("scherm_taxi_telefoon"));
			((TextView) view.findViewById(R.id.popup_car_phone)).setLinkTextColor(mContext.getResources().getColor(R.color.taxi_blue));
			if(mCar.phone == null || mCar.phone.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_phone)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_phone_label)).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.popup_car_license)).setText(mCar.licencePlate);
			((TextView) view.findViewById(R.id.popup_car_license_label)).setText(getApp().getString("scherm_taxi_kenteken"));
			if(mCar.licencePlate == null || mCar.licencePlate.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_license)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_license_label)).setVisibility(View.GONE);
			}
			

			((TextView) view.findViewById(R.id.popup_car_color)).setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.popup_car_color_label)).setVisibility(View.GONE);
			if(mCar.color == null || mCar.color.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_color)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_color_label)).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.popup_car_brand)).setText(mCar.brand);
			((TextView) view.findViewById(R.id.popup_car_brand_label)).setText(getApp().getString("scherm_taxi_merk"));
			if(mCar.brand == null || mCar.brand.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_brand)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_brand_label)).setVisibility(View.GONE);
			}
			
			
			((TextView) view.findViewById(R.id.popup_car_type)).setText(mCar.type);
			((TextView) view.findViewById(R.id.popup_car_type_label)).setText(getApp().getString("scherm_taxi_type"));
			if(mCar.type == null || mCar.type.equals(""))
			{
				((TextView) view.findViewById(R.id.popup_car_type)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_type_label)).setVisibility(View.GONE);
			}
			
			((TextView) view.findViewById(R.id.popup_car_prijs_label)).setText(getApp().getString("scherm_home_prijs"));
	        // Each score row passes its value, a maximum count and filled and empty drawables:
	        // price out of 4, service out of 5, vehicle out of 4, environment out of 4. A value of
	        // -1 then hides both the row and its label, after painting.
	        LinearLayout l = ((LinearLayout) view.findViewById(R.id.popup_car_prijs));
	        paintIcon(l, mCar.eurosigns, 4, R.drawable.prijs1, R.drawable.prijs0);
	    	if(mCar.eurosigns == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_prijs_label)).setVisibility(View.GONE);
				l.setVisibility(View.GONE);
			}
			
			
			((TextView) view.findViewById(R.id.popup_car_service_label)).setText(getApp().getString("scherm_home_service"));
	        LinearLayout l1 = ((LinearLayout) view.findViewById(R.id.popup_car_service));
	        // The int cast drops any fractional part of the rating before it is painted.
	        paintIcon(l1, (int) mCar.rating, 5, R.drawable.star1, R.drawable.star0);
	    	if(mCar.rating == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_service_label)).setVisibility(View.GONE);
				l1.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.popup_car_voertuig_label)).setText(getApp().getString("scherm_home_voertuig"));
	        LinearLayout l2 = ((LinearLayout) view.findViewById(R.id.popup_car_voertuig));
	        paintIcon(l2, (int) mCar.catalogueValue, 4, R.drawable.voertuig1, R.drawable.voertuig0);
	    	if(mCar.catalogueValue == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_voertuig_label)).setVisibility(View.GONE);
				l2.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.popup_car_milieu_label)).setText(getApp().getString("scherm_home_milieu"));
	        LinearLayout l3 = ((LinearLayout) view.findViewById(R.id.popup_car_milieu));
	        paintIcon(l3, mCar.milieu, 4, R.drawable.milieu1, R.drawable.milieu0);
	    	if(mCar.milieu == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_milieu_label)).setVisibility(View.GONE);
				l3.setVisibility(View.GONE);
			}
			

			TextView status = (TextView) view.findViewById(R.id.popup_car_status);
	        // The status text is looked up by appending the car's status to the "ritstatus_" key
	        // prefix, so each status value maps to its own string key.
	        String ritstatusText = getApp().getString("ritstatus_" + mCar.status);
	        status.setText(ritstatusText);
			((TextView) view.findViewById(R.id.popup_car_status_label)).setText(getApp().getString("scherm_taxi_status"));

			
			
			// Distance and speed each get a value view and a unit view filled from the string
			// table.
			TextView distance = (TextView) view.findViewById(R.id.popup_afstand);
			distance.setText(afstand);
			TextView distanceEenheid = (TextView) view.findViewById(R.id.popup_afstand_eenheid);
			distanceEenheid.setText(getApp().getString("scherm_taxi_distance"));
			
			TextView speed = (TextView) view.findViewById(R.id.popup_snelheid);
			speed.setText(snelheid);
			TextView speedEenheid = (TextView) view.findViewById(R.id.popup_snelheid_eenheid);
			speedEenheid.setText(getApp().getString("scherm_taxi_speed"));
			
			
		}
		else //DOE BESTELKNOP
		{
			//iCon
			BitmapDrawable bd = (BitmapDrawable)mContext.getResources().getDrawable( R.drawable.marker_car);
			// SRC_IN keeps the drawable's alpha shape and replaces its colours with the blue.
			bd.setColorFilter(mContext.getResources().getColor(R.color.taxi_blue), PorterDuff.Mode.SRC_IN);
			icon.setImageDrawable(bd);
			
			//button
			button.setText(getApp().getString("scherm_bestel_knop"));
			// An inactive car can be ordered directly from the popup.
			button.setOnClickListener(bestelDirect);
			
			((TextView) view.findViewById(R.id.popup_car_prijs_label)).setText(getApp().getString("scherm_home_prijs"));
	        LinearLayout l = ((LinearLayout) view.findViewById(R.id.popup_car_prijs));
	        // Same four score rows and the same -1 hiding rule as in the active branch.
	        paintIcon(l, mCar.eurosigns, 4, R.drawable.prijs1, R.drawable.prijs0);
	    	if(mCar.eurosigns == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_prijs_label)).setVisibility(View.GONE);
				l.setVisibility(View.GONE);
			}
			
			
			((TextView) view.findViewById(R.id.popup_car_service_label)).setText(getApp().getString("scherm_home_service"));
	        LinearLayout l1 = ((LinearLayout) view.findViewById(R.id.popup_car_service));
	        paintIcon(l1, (int) mCar.rating, 5, R.drawable.star1, R.drawable.star0);
	    	if(mCar.rating == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_service_label)).setVisibility(View.GONE);
				l1.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.popup_car_voertuig_label)).setText(getApp().getString("scherm_home_voertuig"));
	        LinearLayout l2 = ((LinearLayout) view.findViewById(R.id.popup_car_voertuig));
	        paintIcon(l2, (int) mCar.catalogueValue, 4, R.drawable.voertuig1, R.drawable.voertuig0);
	    	if(mCar.catalogueValue == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_voertuig_label)).setVisibility(View.GONE);
				l2.setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.popup_car_milieu_label)).setText(getApp().getString("scherm_home_milieu"));
	        LinearLayout l3 = ((LinearLayout) view.findViewById(R.id.popup_car_milieu));
	        paintIcon(l3, mCar.milieu, 4, R.drawable.milieu1, R.drawable.milieu0);
	    	if(mCar.milieu == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_milieu_label)).setVisibility(View.GONE);
				l3.setVisibility(View.GONE);
			}


			((TextView) view.findViewById(R.id.popup_car_person)).setText((mCar.personsCapacity + " " +getApp().getString("scherm_home_passagiers")));
			((TextView) view.findViewById(R.id.popup_car_person_label)).setText(getApp().getString("scherm_home_max"));
	    	if(mCar.personsCapacity == -1)
			{
				((TextView) view.findViewById(R.id.popup_car_person)).setVisibility(View.GONE);
				((TextView) view.findViewById(R.id.popup_car_person_label)).setVisibility(View.GONE);
			}


			
	        TextView distance = (TextView) view.findViewById(R.id.popup_afstand);
	        distance.setText(afstand);
			TextView distanceEenheid = (TextView) view.findViewById(R.id.popup_afstand_eenheid);
			distanceEenheid.setText(getApp().getString("scherm_taxi_distance"));
		}
		
		// The company name is the title in both branches.
		titelText.setText(mCar.companyName);

		
		return view;
	}
	
}
