/*
 * Builds the popup for a company marker. The base constructor first passes the entity to
 * setLocationEntity, which stores it as a Bedrijf, and then calls createView. createView inflates
 * the company layout and fills in the city, phone, localized labels, price, service and
 * environment icon rows and the distance, then wires the button to the dialer.
 */
package tmc.taxiid.client.map;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.R;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.LocationEntity;

public class CompanyMarkerPopup extends MarkerPopup {
	private Bedrijf mBedrijf;
	
	/**
	 * The super constructor already runs setLocationEntity and createView, so mBedrijf is set
	 * before createView reads it; the value survives because the field has no initializer that
	 * would run after super returns.
	 */
	public CompanyMarkerPopup(Activity context,Bedrijf bedrijf,TaxiMarkerOverlayItem overlayItem) {
		super(context,bedrijf,overlayItem);
		
	}
	
	protected View createView() {
		
		 // Opens the dialer with the company number instead of placing the call, then closes the
		 // popup.
		 View.OnClickListener belBedrijf = new View.OnClickListener() {
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + mBedrijf.phone));

					// mContext is typed as a plain Context, and starting an activity from a
					// non-Activity context needs this flag.
					callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(callIntent);

					dismiss();
				}
			};
			
			View view = mLayoutInflater.inflate(R.layout.popup_bedrijf, null);
			
			((TextView) view.findViewById(R.id.popup_bedrijf_city))
			.setText(mBedrijf.city);
			((TextView) view.findViewById(R.id.popup_bedrijf_telefoon))
			.setText(mBedrijf.phone);
			
			((TextView) view.findViewById(R.id.popup_car_prijs_label))
			.setText(getApp().getString("scherm_home_prijs"));
			((TextView) view.findViewById(R.id.popup_car_service_label))
			.setText(getApp().getString("scherm_home_service"));
			((TextView) view.findViewById(R.id.popup_bedrijf_telefoon_label))
			.setText(getApp().getString("scherm_home_telefoon"));
			((TextView) view.findViewById(R.id.popup_bedrijf_city_label))
			.setText(getApp().getString("scherm_home_city"));
			
			
			LinearLayout prijsLayout = (LinearLayout) view
			.findViewById(R.id.popup_car_prijs);
			paintIcon(prijsLayout, mBedrijf.eurosigns, 4, R.drawable.prijs1,
					R.drawable.prijs0);

			LinearLayout serviceLayout = (LinearLayout) view
					.findViewById(R.id.popup_car_service);
			// The rating is truncated to whole stars, e.g. 3.7 gives three filled and two empty
			// stars out of five.
			paintIcon(serviceLayout, (int)mBedrijf.rating, 5, R.drawable.star1,
					R.drawable.star0);

			

			LinearLayout milieuLayout = (LinearLayout) view
					.findViewById(R.id.popup_car_milieu);
			paintIcon(milieuLayout, mBedrijf.milieu, 4, R.drawable.milieu1,
					R.drawable.milieu0);

			// The cast needs mContext to be a ClientMainActivity; one decimal in the default
			// locale, so 2.36 shows as 2.4 (or 2,4) before the unit.
			String afstand = String.format("%.1f %s", ((ClientMainActivity)mContext).getDistanceFromLocationToPoint(mBedrijf.latitude,mBedrijf.longitude),getApp().getString("scherm_taxi_distance"));

			((TextView) view.findViewById(R.id.popup_afstand))
					.setText(afstand);
			
			((ImageButton) view.findViewById(android.R.id.button1))
					.setOnClickListener(belBedrijf);

			return view;
	}
	@Override
	protected void setLocationEntity(LocationEntity entity) {
		// Called from the base init before createView; a non-Bedrijf entity throws
		// ClassCastException here.
		mBedrijf = (Bedrijf)entity;
	}

}
