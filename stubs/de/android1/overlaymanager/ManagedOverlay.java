// Small working replacement for the overlay manager library (de.android1.overlaymanager), which
// can't be had here: an overlay whose items a LazyLoadCallback loads for the visible area, off the
// UI thread, and which reports taps on its items, scrolls, long presses and zoom changes.
package de.android1.overlaymanager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.android1.overlaymanager.ManagedOverlayGestureDetector.OnOverlayGestureListener;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.util.ArrayList;
import java.util.List;

public class ManagedOverlay extends Overlay {
	private final MapView mapView;
	private final String name;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final GestureDetector gestureDetector;
	private List<? extends ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
	private MarkerRenderer markerRenderer;
	private LazyLoadCallback lazyLoadCallback;
	private OnOverlayGestureListener listener;
	private int lastZoomLevel;
	private boolean longPressed;

	private final Runnable lazyLoad = new Runnable() {
		public void run() {
			final LazyLoadCallback callback = lazyLoadCallback;
			if (callback == null)
				return;
			final GeoPoint topLeft = mapView.getProjection().fromPixels(0, 0);
			final GeoPoint bottomRight = mapView.getProjection().fromPixels(mapView.getWidth(), mapView.getHeight());
			new Thread(name) {
				public void run() {
					try {
						final List<? extends ManagedOverlayItem> loaded = callback.lazyload(topLeft, bottomRight,
								ManagedOverlay.this);
						handler.post(new Runnable() {
							public void run() {
								items = loaded;
								mapView.invalidate();
							}
						});
					} catch (LazyLoadException e) {
						Log.e("ManagedOverlay", name, e);
					}
				}
			}.start();
		}
	};

	ManagedOverlay(Context context, MapView mapView, String name) {
		this.mapView = mapView;
		this.name = name;
		lastZoomLevel = mapView.getZoomLevel();
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return listener != null && listener.onSingleTap(e, ManagedOverlay.this, toGeoPoint(e), itemAt(e));
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return listener != null && listener.onDoubleTap(e, ManagedOverlay.this, toGeoPoint(e), itemAt(e));
			}

			@Override
			public boolean onScroll(MotionEvent first, MotionEvent current, float distanceX, float distanceY) {
				return listener != null
						&& listener.onScrolled(first, current, distanceX, distanceY, ManagedOverlay.this);
			}

			@Override
			public void onLongPress(MotionEvent e) {
				longPressed = true;
				if (listener != null)
					listener.onLongPress(e, ManagedOverlay.this);
			}
		});
	}

	public MapView getMapView() {
		return mapView;
	}

	public int getZoomlevel() {
		return mapView.getZoomLevel();
	}

	public void setCustomMarkerRenderer(MarkerRenderer renderer) {
		markerRenderer = renderer;
	}

	public void setLazyLoadCallback(LazyLoadCallback callback) {
		lazyLoadCallback = callback;
	}

	public LazyLoadCallback getLazyLoadCallback() {
		return lazyLoadCallback;
	}

	public void setOnOverlayGestureListener(OnOverlayGestureListener listener) {
		this.listener = listener;
	}

	/** Loads the visible area's items once no other call has come for delay milliseconds. */
	public void invokeLazyLoad(long delay) {
		handler.removeCallbacks(lazyLoad);
		handler.postDelayed(lazyLoad, delay);
	}

	public List<? extends ManagedOverlayItem> getOverlayItems() {
		return items;
	}

	private Drawable drawableOf(ManagedOverlayItem item) {
		return markerRenderer == null ? item.getCustomRenderedDrawable() : markerRenderer.render(item, null, 0);
	}

	private GeoPoint toGeoPoint(MotionEvent e) {
		return mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
	}

	private ManagedOverlayItem itemAt(MotionEvent e) {
		for (int i = items.size() - 1; i >= 0; i--) {
			ManagedOverlayItem item = items.get(i);
			Drawable d = drawableOf(item);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (d != null && new Rect(d.getBounds()).contains((int) e.getX() - p.x, (int) e.getY() - p.y))
				return item;
		}
		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		boolean handled = gestureDetector.onTouchEvent(e);
		if (e.getAction() == MotionEvent.ACTION_UP && longPressed) {
			longPressed = false;
			if (listener != null)
				listener.onLongPressFinished(e, this, toGeoPoint(e), itemAt(e));
		}
		return handled;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		int zoomLevel = mapView.getZoomLevel();
		if (zoomLevel != lastZoomLevel) {
			int action = zoomLevel > lastZoomLevel ? 1 : -1;
			lastZoomLevel = zoomLevel;
			if (listener != null)
				listener.onZoom(new ZoomEvent(zoomLevel, action), this);
		}
		if (shadow)
			return;
		for (ManagedOverlayItem item : items) {
			Drawable d = drawableOf(item);
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			if (d != null)
				drawAt(canvas, d, p.x, p.y, false);
		}
	}
}
