/*
 * Robolectric tests of the registration dialog shown at a first start. fillIn launches the app at
 * a set location, fills in name, phone and e-mail in the latest dialog, checks the updates box and
 * presses the sign-up button. The tests then check that the server stored the customer under the
 * client id it made, or that a bad e-mail address sends nothing.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Registering in the dialog of the first start. */
public class RegisterTest extends AppTest {
	private RegisterDialog fillIn(String email) throws Exception {
		Host.locate(52.3702, 4.8952);
		host.launch();
		host.runUntil(() -> host.activity instanceof ClientMainActivity, 100);
		// At a first start, the latest dialog is expected to be the RegisterDialog.
		RegisterDialog dialog = (RegisterDialog) ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.register_naam)).setText("Bram Jansen");
		((TextView) dialog.findViewById(R.id.register_phone)).setText("06 1234 5678");
		((TextView) dialog.findViewById(R.id.register_email)).setText(email);
		((CheckBox) dialog.findViewById(R.id.register_want_updates)).setChecked(true);
		dialog.findViewById(R.id.register_aanmelden).performClick();
		return dialog;
	}

	@Test
	public void aRegistrationKeepsTheClientIdThatTheServerMade() throws Exception {
		RegisterDialog dialog = fillIn("bram@mail.example");
		// the customer's details go over https: plain http is shut meanwhile
		Host.proxiesAt(1, null, () -> {
			// Waits for the client id that the server made, within 30.
			assertTrue(host.runUntil(() -> Host.app().hasClientID(), 30));
			return null;
		});
		assertFalse(dialog.isShowing());
		// Field 0 of the server's customer record holds the name.
		assertEquals("Bram Jansen", Host.server().getCustomer(Long.parseLong(Host.app().getClientID()))[0]);
	}

	@Test
	public void aBadEmailAddressGetsItsMessageAndNothingIsSent() throws Exception {
		fillIn("bram@");
		// A missing extra reads as 0, so no started service may carry action 10.
		for (Intent started : shadowOf(Host.app()).getAllStartedServices())
			assertTrue(started.getIntExtra("TaxiIDCommunicationService.EXTRA_ACTION", 0) != 10);
		// No progress dialog may still be showing, as nothing went out.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof ProgressDialog && shown.isShowing());
		Dialog message = ShadowDialog.getLatestDialog();
		// The message's title should contain the name of the e-mail field.
		assertTrue(shadowOf(message).getTitle().toString().contains(Host.app().getString("scherm_aanmelden_mail")));
	}
}
