// Small working replacement for the overlay manager library (de.android1.overlaymanager), which
// can't be had here: loads the items of the visible area, called off the UI thread.
package de.android1.overlaymanager.lazyload;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;

import java.util.List;

public interface LazyLoadCallback {
	List<? extends ManagedOverlayItem> lazyload(GeoPoint topLeft, GeoPoint bottomRight, ManagedOverlay overlay)
			throws LazyLoadException;
}
