// Small working replacement for the overlay manager library (de.android1.overlaymanager): gives the
// drawable of an item.
package de.android1.overlaymanager;

import android.graphics.drawable.Drawable;

public interface MarkerRenderer {
	Drawable render(ManagedOverlayItem item, Drawable defaultMarker, int state);
}
