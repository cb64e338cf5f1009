// Small working replacement for the overlay manager library (de.android1.overlaymanager): a change
// of the map's zoom level; the action is 1 for in and -1 for out.
package de.android1.overlaymanager;

public class ZoomEvent {
	private final int zoomLevel;
	private final int action;

	public ZoomEvent(int zoomLevel, int action) {
		this.zoomLevel = zoomLevel;
		this.action = action;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getAction() {
		return action;
	}
}
