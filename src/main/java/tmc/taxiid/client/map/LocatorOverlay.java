/*
 * Draws a dot image at a stored map position. The position can be set from screen pixels, from a
 * geo point or from the map center. draw falls back to the center when none is set yet, then
 * projects the point to pixels and paints the image there.
 */
package tmc.taxiid.client.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.R;

public class LocatorOverlay extends Overlay {
	private ClientMainActivity mContext;
	private GeoPoint gp;
	private MapView mapView;
	BitmapDrawable dr;

	public LocatorOverlay(ClientMainActivity ctx) {
		mContext = ctx;
		mapView = ctx.mapView;

		dr = (BitmapDrawable) mContext.getResources().getDrawable(
				R.drawable.mapcenterdot);

		// Bounds from minus half to plus half center the image on the drawing point, e.g. a 20x30
		// image gets -10,-15,10,15.
		float w2 = dr.getIntrinsicWidth() / 2f;
		float h2 = dr.getIntrinsicHeight() / 2f;
		dr.setBounds((int) -w2, (int) -h2, (int) w2, (int) h2);
	}

	/**
	 * Does nothing until a MapView is known, either from the activity at construction or from the
	 * latest draw.
	 */
	public void setXY(int x, int y) {
		if (mapView != null) {
			gp = mapView.getProjection().fromPixels(x, y);

		}
	}

	public void setToCenter() {
		gp = mapView.getMapCenter();
	}

	public GeoPoint getGeoPoint() {
		return gp;
	}

	public void setToCenter(int yOffset) {
		setToCenter();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Keeps the view passed to draw so later setXY and setToCenter calls use it.
		this.mapView = mapView;

		if (gp == null) {
			setToCenter();
		}

		if (!shadow) {
			super.draw(canvas, mapView, shadow);
			Point p = new Point();
			mapView.getProjection().toPixels(gp, p);
			drawAt(canvas, dr, p.x, p.y, false);
		}

	}

	public void setGeoPoint(GeoPoint gp) {

		this.gp = gp;
	}

	public void setGeoPointWithOffset(GeoPoint gp, int offset) {
		setGeoPoint(gp);
	}

}
