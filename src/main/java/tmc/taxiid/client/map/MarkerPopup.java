/*
 * Base popup window tied to a map marker. createPopup picks a subclass from the overlay item's
 * type. The constructor's init stores the entity through setLocationEntity, then builds the
 * subclass view with createView. Because this runs inside the superclass constructor, subclass
 * field initializers have not run yet. showPopup places the window above the marker, keeps it
 * below the map header and recenters the map. paintIcon and getApp help subclasses fill icon rows
 * and read localized strings.
 */
package tmc.taxiid.client.map;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import tmc.taxiid.client.R;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;

public abstract class MarkerPopup extends PopupWindow {

	protected Context mContext;
	protected TaxiMarkerOverlayItem mOverlayItem;
	protected LayoutInflater mLayoutInflater;
	protected LocationEntity mEntity;
	protected View mContentView;

	public MarkerPopup(Activity context, LocationEntity entity,
			TaxiMarkerOverlayItem overlayItem) {
		super(context);
		mEntity = entity;
		mOverlayItem = overlayItem;
		init(context);
	}

	public void update(TaxiMarkerOverlayItem overlayItem) {
		if (overlayItem != null)
			mOverlayItem = overlayItem;

	}

	/**
	 * Any other type, such as a stand marker, gets null, so callers must check.
	 */
	public static MarkerPopup createPopup(Activity context,
			TaxiMarkerOverlayItem overlayItem) {
		if (overlayItem.type == TaxiMarkerRenderer.TAXI) {
			return new TaxiMarkerPopup(context, (Car) overlayItem.entity,
					overlayItem);
		} else if (overlayItem.type == TaxiMarkerRenderer.BRANDED_TAXI) {
			return new BrandedTaxiMarkerPopup(context, (Car) overlayItem.entity,
					overlayItem);
		} else if (overlayItem.type == TaxiMarkerRenderer.COMPANY) {
			return new CompanyMarkerPopup(context, (Bedrijf) overlayItem.entity,
					overlayItem);
		}

		return null;

	}

	protected void init(Context context) {

		mContext = context;
		mLayoutInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		setLocationEntity(mEntity);
		mContentView = createView();

		setContentView(mContentView);

		// PopupWindow only reacts to outside touches when it has a background, so an empty
		// drawable is set and the visible background goes on the content view.
		setBackgroundDrawable(new BitmapDrawable(context.getResources()));
		
		mContentView.setBackgroundResource(R.drawable.marker_popup);


		setTouchable(true);
		setOutsideTouchable(true);
		update();
	}

	/**
	 * Dismisses on finger up unless the touched view is tagged catch_click; returning false lets
	 * the view still handle the event.
	 */
	protected View.OnTouchListener touchListener = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			if ((v.getTag() == null || !v.getTag().equals("catch_click"))
					&& event.getActionMasked() == MotionEvent.ACTION_UP) {
				dismiss();
			}
			return false;
		};
	};

	public void showPopup(MapView mapView) {
		Point point = new Point();
		Point origpoint = new Point();
		mapView.getProjection().toPixels(mOverlayItem.getPoint(), point);
		origpoint.set(point.x, point.y);

		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		showAtLocation(mapView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				point.x, point.y);
		// Measuring with unspecified sizes gives the content's natural height, used to lift the
		// popup above the marker.
		getContentView().measure(0, 0);

		// Screen height minus map height is the space above the map, such as the status and title
		// bars.
		int yMargin = mapView.getResources().getDisplayMetrics().heightPixels
				- mapView.getHeight();

		boolean moveY = false;
		// Example: margin 100, density 2 and header 50 give a threshold of 110; a marker at y 300
		// with a 250 high popup gives y 50, so the popup is pushed down to 110.
		float yThres = yMargin + 5
				* mapView.getResources().getDisplayMetrics().density
				+ mapView.getResources().getDimension(
						R.dimen.map_header_collapsed);
		point.y -= getContentView().getMeasuredHeight();
		if (point.y < yThres) {
			origpoint.set(point.x, point.y);

			point.y = (int) yThres;
			moveY = true;
		}

		setAnimationStyle(R.anim.slide_up_in);
		showAtLocation(mapView, Gravity.TOP | Gravity.CENTER_HORIZONTAL,
				point.x, point.y);

		update(point.x, point.y, -1, -1);

		// Targets the map center, shifted up by how far the popup was pushed down, and animates
		// the map to that point; in the example above the shift is 60 pixels.
		point.y = mapView.getHeight() / 2;

		if (moveY) {
			int diff = (int) (yThres - origpoint.y);
			point.y -= diff;
		}

		GeoPoint gp = mapView.getProjection().fromPixels(point.x, point.y);

		mapView.getController().animateTo(gp);


	}

	/**
	 * Collects the ImageView children in order, then shows resourceOn for the first value icons
	 * and resourceOff for the rest, e.g. value 2 and max 4 give on, on, off, off. A value above
	 * max fills all; a negative value gives all off. Expects exactly max ImageView children: fewer
	 * leave null slots, more overflow the array.
	 */
	protected void paintIcon(LinearLayout l, int value, int max, int resourceOn,int resourceOff) {
		ImageView[] img = new ImageView[max];
		int index = 0;
		for (int i = 0; i < l.getChildCount(); i++) {
			if (l.getChildAt(i) instanceof ImageView) {
				img[index] = (ImageView) l.getChildAt(i);
				index++;
			}
		}
		for (int i = 0; i < value && i < max; i++) {
			img[i].setImageResource(resourceOn);
		}
		for (int i = Math.max(value, 0); i < max; i++) {
			img[i].setImageResource(resourceOff);
		}

	}

	protected abstract View createView();

	protected abstract void setLocationEntity(LocationEntity entity);

	/**
	 * Returns null when the context is neither an Activity nor an Application.
	 */
	protected TaxiClientApplication getApp() {
		if (mContext instanceof Activity)
			return (TaxiClientApplication) ((Activity) mContext)
					.getApplication();
		else if (mContext instanceof Application)
			return (TaxiClientApplication) mContext;
		return null;
	}
}
