// Small working replacement for the overlay manager library (de.android1.overlaymanager): one
// marker at a point, with the drawable its renderer made for it.
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;

public class ManagedOverlayItem {
	private final GeoPoint point;
	private Drawable customRenderedDrawable;

	public ManagedOverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public Drawable getCustomRenderedDrawable() {
		return customRenderedDrawable;
	}

	public void setCustomRenderedDrawable(Drawable drawable) {
		customRenderedDrawable = drawable;
	}
}
