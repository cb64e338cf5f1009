package tmc.taxiid.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * Registration dialog that submits only when the updates checkbox is ticked. It cannot be
 * cancelled, so it closes only after a successful registration or when no listener is set.
 */
public class RegisterDialog extends Dialog
{
	public interface OnRegisterListener
	{
		/**
		 * Called when the user wants to register and has checked the updates checkbox. Can return false if some additional condition is unmet.
		 * 
		 * @param dialog
		 *            The aanmelden dialog.
		 * @param name
		 *            The name of the user.
		 * @param phoneNumber
		 *            The phone number of the user.
		 * @param email
		 *            The email of the user.
		 * @param wantsUpdates
		 *            The boolean which indicates whether or not the updates checkbox is checked.
		 * @return Return true if successfully registered and to close the dialog.
		 */
		boolean onRegister(RegisterDialog dialog, String name, String phoneNumber, String email, boolean wantsUpdates);
	}

	private Object				application;

	/**
	 * Throws ClassCastException if the application object is not a TaxiClientApplication.
	 */
	public TaxiClientApplication getApp()
	{
		return (TaxiClientApplication) application;
	}

	private EditText			naam_input;
	private EditText			email_input;
	private EditText			phone_input;
	private CheckBox			chUpdates;
	private Button				bAanmelden;

	private OnRegisterListener	onRegisterListener;

	public RegisterDialog(final Context context, OnRegisterListener onRegisterListener)
	{
		super(context,android.R.style.Theme_Dialog);
		// The context must be an Activity, or this cast throws ClassCastException.
		application = ((Activity)context).getApplication();
		setTitle(getApp().getString("scherm_aanmelden_titel"));
		// The back key does not close the dialog. The user has to get through the register button.
		setCancelable(false);
		setContentView(R.layout.register_dialog);
		this.onRegisterListener = onRegisterListener;
		naam_input = (EditText) findViewById(R.id.register_naam);
		naam_input.setHint(getApp().getString("scherm_aanmelden_naam"));
		email_input = (EditText) findViewById(R.id.register_email);
		email_input.setHint(getApp().getString("scherm_aanmelden_mail"));
		phone_input = (EditText) findViewById(R.id.register_phone);
		phone_input.setHint(getApp().getString("scherm_aanmelden_mobiel"));
		chUpdates = (CheckBox) findViewById(R.id.register_want_updates);
		chUpdates.setText(getApp().getString("scherm_aanmelden_toekomst"));
		chUpdates.setChecked(false);
		bAanmelden = (Button) findViewById(R.id.register_aanmelden);
		bAanmelden.setText(getApp().getString("scherm_aanmelden_knop"));
		bAanmelden.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With the box unticked, the listener is never called and the dialog stays open.
				// Because of this, wantsUpdates always reaches the listener as true.
				if(!chUpdates.isChecked())
				{
					new AlertDialog.Builder(context)
						.setMessage(getApp().getString("scherm_aanmelden_afvinken_verplicht"))
						.setNeutralButton(getApp().getString("message_ok"), null)
						.show();
				}
				else if(RegisterDialog.this.onRegisterListener != null)
				{
					// Arguments follow the interface order (name, phone, email), not the order of
					// the input fields. If the listener returns false, the dialog stays open so
					// the user can correct the input.
					final boolean registered = RegisterDialog.this.onRegisterListener.onRegister(RegisterDialog.this,naam_input.getText().toString(),phone_input.getText().toString(),email_input.getText().toString(),chUpdates.isChecked());
					if(registered)
					{
						dismiss();
						// The feedback plays even when the user has turned off haptics
						// system-wide.
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					}
				}
				else
				{
					// With no listener set, a click just closes the dialog and nothing is
					// registered.
					dismiss();
				}
			}
		});
	}
	public void setOnRegisterListener(OnRegisterListener onRegisterListener)
	{
		this.onRegisterListener = onRegisterListener;
	}
	public OnRegisterListener getOnRegisterListener()
	{
		return onRegisterListener;
	}
}
