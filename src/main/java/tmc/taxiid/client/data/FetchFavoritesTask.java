/*
 * Offers a pick list of departure addresses. In the background, ride history and contacts' postal
 * addresses are merged into one cursor, which is shown in a dialog. Picking a row fills the street
 * and city fields of the menu overlay. It then finds a map point, from the row's own coordinates
 * for history rows or from the geocoder otherwise, and moves the locator and map there. A progress
 * dialog covers the loading. Cancelling it cancels the task through the activity's fetchFavorites
 * field and clears that field. fromSearchbar decides whether the zoom is set to precision level.
 */
package tmc.taxiid.client.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.IOException;
import java.util.List;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.R;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.data.sql.RidesOpenHelper;
import tmc.taxiid.client.map.ZoomController;

public class FetchFavoritesTask extends AsyncTask<Void, Void, Cursor> {
	/**
	 * Null once dismissed or cancelled, which onPostExecute checks before dismissing.
	 */
	private ProgressDialog _pdialog;
	/**
	 * These columns feed text1 and text2 of simple_list_item_2, so both merged cursors must expose
	 * them.
	 */
	String[] columns = new String[] { ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME, ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS };
	/**
	 * Same order as columns: display name goes to text1, formatted address to text2.
	 */
	int[] views = new int[] { android.R.id.text1, android.R.id.text2, };

	private FrameLayout menuOverlay;

	private AutoCompleteTextView menuOverlayDepStreet;

	private AutoCompleteTextView menuOverlayDepCity;

	private ClientMainActivity mActivity;
	private boolean fromSearchbar;

	public FetchFavoritesTask(ClientMainActivity clientMainActivity, boolean fromSearchbar) {

		this.mActivity = clientMainActivity;

		menuOverlay = (FrameLayout) mActivity.findViewById(R.id.menu_overlay);
		// Looked up once here, so the activity's menu_overlay must already be in its layout when
		// the task is built.
		menuOverlayDepStreet = (AutoCompleteTextView) menuOverlay.findViewById(R.id.menuoverlay_street);
		menuOverlayDepCity = (AutoCompleteTextView) menuOverlay.findViewById(R.id.menuoverlay_city);

		this.fromSearchbar = fromSearchbar;
	}

	public TaxiClientApplication getApp() {
		return mActivity.getApp();
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Runs on the UI thread before doInBackground starts.
		_pdialog = ProgressDialog.show(mActivity, null, getApp().getString("message_laden"));
		_pdialog.setCancelable(true);

		_pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				_pdialog = null;
				// Relies on the activity's fetchFavorites holding this task. A cancelled AsyncTask
				// does not run onPostExecute, so no pick dialog appears.
				mActivity.fetchFavorites.cancel(true);
				mActivity.fetchFavorites = null;
			}
		});
	}

	@Override
	protected void onPostExecute(Cursor result) {
		if (_pdialog != null) {
			_pdialog.dismiss();
			_pdialog = null;
		}
		CursorAdapter ca = new SimpleCursorAdapter(
				mActivity, 
				android.R.layout.simple_list_item_2, 
				result, 
				columns, views);
		
		// The dialog's list reads straight from the merged cursor; tapping a row gives its
		// position as which.
		new AlertDialog.Builder(mActivity)
			.setTitle(getApp().getString("scherm_bestel_favoriet"))
			.setAdapter(ca, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					AlertDialog ad = (AlertDialog) dialog;
					ListView lv = ad.getListView();
					CursorAdapter adapter = (CursorAdapter) lv.getAdapter();
					// CursorAdapter.getItem moves the shared cursor to that row and returns it.
					Cursor curs = (Cursor) adapter.getItem(which);
					if (curs != null) {
						// Ride history rows are read by the same street and city names as contacts.
						final int streetInd = curs.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.STREET);
						final int cityInd = curs.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.CITY);
						final String street = curs.getString(streetInd);
						final String city = curs.getString(cityInd);
						((TextView) menuOverlay.findViewById(R.id.menuoverlay_city)).setText(city);
						((TextView) menuOverlay.findViewById(R.id.menuoverlay_street)).setText(street);
						

						Geocoder coder = new Geocoder(mActivity);
						GeoPoint gp = null;
						// Ride history rows carry their own coordinates
						final int latIndex = curs.getColumnIndex(RidesOpenHelper.RIDE_DEP_LATITUDE);
						final int lonIndex = curs.getColumnIndex(RidesOpenHelper.RIDE_DEP_LONGITUDE);
						// MergeCursor reports columns of the cursor the current row comes from.
						// Contact rows have no latitude or longitude column, get -1, and go to the
						// geocoder.
						if (latIndex != -1 && lonIndex != -1) {
							Double lat = curs.getDouble(latIndex);
							Double lon = curs.getDouble(lonIndex);
							if (lat != null && lon != null) {
								// Degrees become integer microdegrees, for example 52.37 becomes
								// 52370000.
								gp = new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6));
							}
						}
						if (gp == null) {
							try {
								List<Address> addresses;
								// Asks for one match, with the country appended, such as
								// "Kalverstraat, Amsterdam, The Netherlands".
								addresses = coder.getFromLocationName(street + ", " + city + ", The Netherlands", 1);
								// No match leaves gp null, and the map does not move.
								if (addresses.size() != 0) {
									Address a = addresses.get(0);
									if (a.hasLatitude()) {
										gp = new GeoPoint((int) (a.getLatitude() * 1e6), (int) (a.getLongitude() * 1e6));
										// Only this geocoded path centres the map, sets the
										// locator point and updates the search box. The picked
										// street and city are then written again so the fields
										// keep them.
										mActivity.mapView.getController().setCenter(gp);
										mActivity.locator.setGeoPoint(gp);

										mActivity.updateSearchBoxLocation(a);
										((TextView) menuOverlay.findViewById(R.id.menuoverlay_city)).setText(city);
										((TextView) menuOverlay.findViewById(R.id.menuoverlay_street)).setText(street);
									}
								}
							} catch (IOException e) {
								// Network failures go to the app's handler; gp stays null, so the
								// method returns below.
								getApp().networkProblem(mActivity, e);
								e.printStackTrace();
							}
						}

						menuOverlayDepCity.clearFocus();
						menuOverlayDepStreet.requestFocus();
						// Puts the cursor at the end of the street text, or at 0 when street is
						// null.
						menuOverlayDepStreet.setSelection(street == null ? 0 : street.length()); // Go to end of text

						// An address that is not found leaves the map where it is.
						if (gp == null)
							return;
						// Both paths end here: the locator takes the point with the vertical
						// offset, then the map animates to it.
						mActivity.locator.setGeoPointWithOffset(gp, ClientMainActivity.Y_OFFSET);

						// Precision zoom applies only when the pick came from the search bar.
						if (fromSearchbar)
							ZoomController.getSharedZoomController().setZoom(ZoomController.ZOOM_PRECISION);
						mActivity.animateTo(gp, false, null);
					}
				}
			}).show();
		
		super.onPostExecute(result);
	}

	@Override
	protected Cursor doInBackground(Void... params) {
		ContentResolver cr = mActivity.getContentResolver();
		// Contact postal addresses, sorted by display name, with the street and city columns the
		// click handler reads.
		Cursor cursor = cr.query(
				ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
				new String[] {
						ContactsContract.CommonDataKinds.StructuredPostal._ID,
						ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
						ContactsContract.CommonDataKinds.StructuredPostal.STREET,
						ContactsContract.CommonDataKinds.StructuredPostal.CITY,
						ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID,
						ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME, },
						null,
						null,
						ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME);

		Cursor ridesCursor = RidesManager.getInstance().getHistory(null);
		// History rows come first in the merged cursor, so they appear above contacts in the
		// dialog.
		MergeCursor mcursor = new MergeCursor(
				new Cursor[] { ridesCursor, cursor });
		// Both cursors are handed to the activity to manage with its lifecycle.
		mActivity.startManagingCursor(ridesCursor);
		mActivity.startManagingCursor(cursor);
		return mcursor;
	}
}
