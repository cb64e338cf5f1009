// Stand-in for the Google Maps v1 add-on (com.google.android.maps), a renderer that can't be had
// here: a ViewGroup that keeps a centre and a zoom level, pans on a drag, draws its overlays on a
// plain background (no tiles) and projects with Web Mercator maths, 256 pixels for the world at
// zoom level 0.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapView extends ViewGroup {
	private static final int MIN_ZOOM = 1, MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(52370000, 4890000);
	private int zoom = 13;
	private boolean satellite;
	private float lastX, lastY;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setClickable(true);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	void setCenter(GeoPoint point) {
		center = point;
		invalidate();
	}

	public int getZoomLevel() {
		return zoom;
	}

	int setZoom(int level) {
		zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, level));
		invalidate();
		return zoom;
	}

	/**
	 * Empty body: the Maps v1 MapView shows its own zoom buttons when this is on, but this stub
	 * shows none.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	private double worldSize() {
		return 256.0 * (1 << zoom);
	}

	private double worldX(int longitudeE6) {
		return (longitudeE6 / 1E6 + 180) / 360 * worldSize();
	}

	private double worldY(int latitudeE6) {
		double sin = Math.sin(Math.toRadians(latitudeE6 / 1E6));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null)
					out = new Point();
				out.x = (int) Math.round(worldX(in.getLongitudeE6()) - worldX(center.getLongitudeE6()) + getWidth() / 2.0);
				out.y = (int) Math.round(worldY(in.getLatitudeE6()) - worldY(center.getLatitudeE6()) + getHeight() / 2.0);
				return out;
			}

			public GeoPoint fromPixels(int x, int y) {
				double wx = worldX(center.getLongitudeE6()) + x - getWidth() / 2.0;
				double wy = worldY(center.getLatitudeE6()) + y - getHeight() / 2.0;
				double lon = wx / worldSize() * 360 - 180;
				double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / worldSize()))));
				return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Satellite mode only changes the background colour here, while the Maps v1 view shows
		// satellite images.
		canvas.drawColor(satellite ? Color.rgb(60, 90, 60) : Color.rgb(235, 230, 220));
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, true);
		for (Overlay overlay : new ArrayList<Overlay>(overlays))
			overlay.draw(canvas, this, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (int i = overlays.size() - 1; i >= 0; i--)
			if (overlays.get(i).onTouchEvent(e, this))
				return true;
		if (e.getAction() == MotionEvent.ACTION_MOVE)
			setCenter(getProjection().fromPixels(Math.round(getWidth() / 2f + lastX - e.getX()),
					Math.round(getHeight() / 2f + lastY - e.getY())));
		lastX = e.getX();
		lastY = e.getY();
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(0, 0, r - l, b - t);
	}
}
