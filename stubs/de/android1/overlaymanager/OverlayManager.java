// Small working replacement for the overlay manager library (de.android1.overlaymanager), which
// can't be had here: makes the managed overlays of one MapView and puts them on it.
package de.android1.overlaymanager;

import android.content.Context;

import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class OverlayManager {
	private final Context context;
	private final MapView mapView;
	private final List<ManagedOverlay> overlays = new ArrayList<ManagedOverlay>();

	public OverlayManager(Context context, MapView mapView) {
		this.context = context;
		this.mapView = mapView;
	}

	public ManagedOverlay createOverlay(String name) {
		ManagedOverlay overlay = new ManagedOverlay(context, mapView, name);
		overlays.add(overlay);
		return overlay;
	}

	public void populate() {
		for (ManagedOverlay overlay : overlays)
			if (!mapView.getOverlays().contains(overlay))
				mapView.getOverlays().add(overlay);
		mapView.invalidate();
	}
}
