// Stand-in for the Google Maps v1 add-on (com.google.android.maps): moves and zooms its MapView at
// once, with no animation.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		setCenter(point);
	}

	public void animateTo(GeoPoint point, Runnable whenDone) {
		setCenter(point);
		mapView.post(whenDone);
	}

	public void setCenter(GeoPoint point) {
		mapView.setCenter(point);
	}

	public int setZoom(int level) {
		return mapView.setZoom(level);
	}

	public boolean zoomIn() {
		int old = mapView.getZoomLevel();
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mapView.getZoomLevel();
		return setZoom(old - 1) != old;
	}
}
