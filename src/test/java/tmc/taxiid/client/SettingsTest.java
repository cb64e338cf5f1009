/*
 * Drives the settings screen, opened from the main screen's options menu, and the My taxis screen
 * reached from it. The tests check the results on the main screen, in the stub server's customer
 * and crash records, and in the host's request codes and outgoing intents. The settings helper
 * opens the screen. The choose helper ticks an entry by its ListKeuze code in the latest alert and
 * confirms it; passing -1 as the button skips the click when the dialog is already open. The tests
 * call finish on the settings screen and only then expect changes to show or to be refused.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import tmc.taxiid.client.data.Bedrijf;

/** My taxis, the settings and crash reports. */
public class SettingsTest extends AppTest {

	private SettingActivity settings(ClientMainActivity main) throws Exception {
		// The screen is reached through the options menu item, not through a view.
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertTrue(host.runUntil(() -> host.activity instanceof SettingActivity, 10));
		return (SettingActivity) host.activity;
	}

	/** Picks the choice with the code in the dialog that the button opens, and confirms it. */
	private void choose(SettingActivity settings, int button, String code) throws Exception {
		if (button != -1)
			settings.findViewById(button).performClick();
		AlertDialog dialog = OrderTest.latestAlert();
		ListView list = dialog.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((ListKeuze) list.getAdapter().getItem(i)).code.equals(code))
				list.setItemChecked(i, true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	@Test
	public void settingsTakeEffectOnTheMainScreenAndReachTheServer() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		SettingActivity settings = settings(main);
		((TextView) settings.findViewById(R.id.settings_email)).setText("anna@elders.example");
		choose(settings, R.id.settings_taxi_voorkeuren, "prijs");
		choose(settings, R.id.settings_weergave, "satelliet");
		settings.finish();
		assertTrue(host.runUntil(() -> host.activity == main
				&& "anna@elders.example".equals(Host.server().getCustomer(Long.parseLong(Host.app().getClientID()))[2]), 30));
		assertTrue(main.mapView.isSatellite());
		// Choosing prijs must leave the companies sorted by eurosigns, lowest first. Each item is
		// compared with the one before it, starting at index 1: 1,2,2 passes, 2,1 fails, and a
		// list of 0 or 1 items passes.
		for (int i = 1; i < ClientMainActivity.bedrijfAdapter.getCount(); i++)
			assertTrue(((Bedrijf) ClientMainActivity.bedrijfAdapter.getItem(i - 1)).eurosigns
					<= ((Bedrijf) ClientMainActivity.bedrijfAdapter.getItem(i)).eurosigns);
	}

	@Test
	public void aBadEmailAddressKeepsTheSettingsOpen() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		SettingActivity settings = settings(main);
		((TextView) settings.findViewById(R.id.settings_email)).setText("anna@");
		// With an address that has nothing after the @, finishing must be refused: the screen
		// stays current and an alert whose title contains the email text string is shown.
		settings.finish();
		host.step();
		assertTrue(host.activity == settings);
		assertTrue(shadowOf(OrderTest.latestAlert()).getTitle().toString().contains(Host.app().getString("scherm_aanmelden_mail")));
	}

	@Test
	public void favouriteCompaniesAreAddedByCodeAndRemoved() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		SettingActivity settings = settings(main);
		settings.findViewById(R.id.settings_mijntaxis).performClick();
		assertTrue(host.runUntil(() -> host.activity instanceof MijnTaxisActivity, 10));
		// a code that the server refuses, and the customer leaves before it answers
		((TextView) host.activity.findViewById(R.id.add_taxi).findViewById(android.R.id.title)).setText("99999");
		// The screen is left before any reply arrives, and the test then returns to settings and
		// opens a fresh My taxis screen.
		host.activity.findViewById(R.id.add_taxi).findViewById(android.R.id.button1).performClick();
		host.activity.onBackPressed();
		assertTrue(host.runUntil(() -> host.activity == settings, 10));
		host.runUntil(() -> false, 5);
		settings.findViewById(R.id.settings_mijntaxis).performClick();
		assertTrue(host.runUntil(() -> host.activity instanceof MijnTaxisActivity, 10));
		MijnTaxisActivity taxis = (MijnTaxisActivity) host.activity;
		TextView code = (TextView) taxis.findViewById(R.id.add_taxi).findViewById(android.R.id.title);
		code.setText("123");
		taxis.findViewById(R.id.add_taxi).findViewById(android.R.id.button1).performClick();
		// The check runs straight after the click with no wait, so a three-digit code must be
		// refused before any server round trip.
		assertEquals(Host.app().getString("mijntaxis_fout"), shadowOf(OrderTest.latestAlert()).getMessage().toString());
		code.setText("23456");
		taxis.findViewById(R.id.add_taxi).findViewById(android.R.id.button1).performClick();
		ListView list = (ListView) taxis.findViewById(R.id.share_items);
		assertTrue(host.runUntil(() -> list.getAdapter().getCount() == 1, 30));
		// getView builds a new row view and clicks its remove button; this only works if the
		// adapter sets the row's listener inside getView.
		list.getAdapter().getView(0, null, list).findViewById(android.R.id.button1).performClick();
		taxis.onBackPressed();
		assertTrue(host.runUntil(() -> host.activity == settings && Host.app().getMijnTaxis().isEmpty(), 30));
		// Removing the company must send request 142.
		assertTrue(host.requests.contains(142));
	}

	@Test
	public void aReportedExceptionReachesTheCrashUrl() throws Exception {
		host.startAt(52.3702, 4.8952);
		// Asking for a status name that is not known must end with a crash report on the server
		// whose text contains that name.
		Ritstatus.getRitstatus("zwevend");
		assertTrue(host.runUntil(() -> !Host.server().getCrashReports().isEmpty(), 50));
		assertTrue(Host.server().getCrashReports().get(0).contains("zwevend"));
	}

	@Test
	public void aNewLanguageComesFromTheServerAndTheScreensShowIt() throws Exception {
		ClientMainActivity main = host.startAt(52.3702, 4.8952);
		SettingActivity settings = settings(main);
		// Picks whichever of nl and en is not current, so the language always changes.
		String other = "nl".equals(Host.app().getLang().code) ? "en" : "nl";
		settings.findViewById(R.id.settings_taal).performClick();
		// The language dialog is opened by the click above and may not be up at once, so the test
		// waits for an alert with a list before choosing with -1.
		assertTrue(host.runUntil(() -> OrderTest.latestAlert() != null && OrderTest.latestAlert().getListView() != null, 20));
		choose(settings, -1, other);
		// The string language_short must then read the new code, and the settings and main screen
		// titles must be redrawn in that language.
		assertTrue(host.runUntil(() -> other.equals(Host.app().getString("language_short")), 30));
		assertEquals(Host.app().getString("scherm_instellingen_titel"), ((TextView) settings.findViewById(R.id.settings_title)).getText().toString());
		settings.finish();
		assertTrue(host.runUntil(() -> host.activity == main, 20));
		assertEquals(Host.app().getString("scherm_bestel_titel"), ((TextView) main.findViewById(R.id.menuoverlay_title)).getText().toString());
	}

	@Test
	public void helpAndFeedbackLeaveTheApp() throws Exception {
		SettingActivity settings = settings(host.startAt(52.3702, 4.8952));
		settings.findViewById(R.id.settings_help).performClick();
		settings.findViewById(R.id.settings_feedback).performClick();
		host.step();
		java.util.Set<String> actions = new java.util.HashSet<String>();
		for (android.content.Intent intent : host.outside)
			actions.add(intent.getAction());
		// Together, help and feedback must send out exactly one view action and one chooser
		// action; the set merges repeats.
		assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(android.content.Intent.ACTION_VIEW,
				android.content.Intent.ACTION_CHOOSER)), actions);
	}
}
