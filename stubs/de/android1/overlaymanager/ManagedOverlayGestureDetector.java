// Small working replacement for the overlay manager library (de.android1.overlaymanager): the
// gestures that a ManagedOverlay reports.
package de.android1.overlaymanager;

import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayGestureDetector {
	public interface OnOverlayGestureListener {
		boolean onZoom(ZoomEvent zoomEvent, ManagedOverlay overlay);

		boolean onSingleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onDoubleTap(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);

		boolean onScrolled(MotionEvent first, MotionEvent current, float distanceX, float distanceY,
				ManagedOverlay overlay);

		void onLongPress(MotionEvent e, ManagedOverlay overlay);

		void onLongPressFinished(MotionEvent e, ManagedOverlay overlay, GeoPoint point, ManagedOverlayItem item);
	}
}
