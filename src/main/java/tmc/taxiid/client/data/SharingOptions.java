package tmc.taxiid.client.data;

import com.facebook.android.Facebook;

import tmc.taxiid.client.TaxiClientApplication;

/**
 * The sharing channels of a ride. Holds the one Facebook session of the app.
 */
public class SharingOptions {
	private static Facebook facebook;

	public static Facebook getFacebook(TaxiClientApplication app) {
		if (facebook == null)
			facebook = new Facebook();
		return facebook;
	}
}
