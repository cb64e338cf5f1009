/*
 * Sets the preference to "prijs" and starts the app in Utrecht, where the stub server has no free
 * taxi. The test declines the no-taxi dialog and checks that the company list shows, ordered by
 * eurosigns. It then taps the first row's icon and expects a tel: intent for that company's phone.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tmc.taxiid.client.data.Bedrijf;

/** No taxi free, so the companies, sorted by the preference, are offered to call. */
public class CompanyListTest extends AppTest {
	@Test
	public void withNoTaxiFreeTheCompaniesAreListedByPriceAndCalled() throws Exception {
		Host.app().getPreferences().edit().putString("settings_voorkeur", "prijs").commit();
		ClientMainActivity main = host.startAt(52.0907, 5.1214);
		assertTrue(host.runUntil(() -> ClientMainActivity.bedrijfAdapter.getCount() > 0, 30));
		// The no-taxi dialog below only shows when no taxi is counted.
		assertEquals(0, ClientMainActivity.taxiCount);
		main.findViewById(R.id.menuoverlay_header).performClick();
		AlertDialog noTaxi = ShadowAlertDialog.getLatestAlertDialog();
		noTaxi.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		assertEquals(View.VISIBLE, main.findViewById(R.id.menuoverlay_contents_list).getVisibility());
		ListView list = (ListView) main.findViewById(R.id.menuoverlaylist_list);
		// Compares each neighbouring pair, so 1, 2, 2, 3 passes and 2, 1 fails.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			assertTrue(((Bedrijf) list.getAdapter().getItem(i - 1)).eurosigns <= ((Bedrijf) list.getAdapter().getItem(i)).eurosigns);
		// A null convertView makes the adapter build a fresh row, whose icon is tapped.
		View row = list.getAdapter().getView(0, null, list);
		row.findViewById(android.R.id.icon).performClick();
		host.step();
		// host.outside holds the intents the app sent to other apps; the first must dial this
		// company.
		assertEquals("tel:" + ((Bedrijf) list.getAdapter().getItem(0)).phone, host.outside.get(0).getDataString());
	}
}
