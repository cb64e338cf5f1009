// Small working replacement for the overlay manager library (de.android1.overlaymanager): a failed
// lazy load.
package de.android1.overlaymanager.lazyload;

public class LazyLoadException extends Exception {
	private static final long serialVersionUID = 1L;

	public LazyLoadException(String message) {
		super(message);
	}
}
