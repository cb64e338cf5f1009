/*
 * Shows the settings screen, where the user edits name, phone and email, picks a taxi preference,
 * a display mode and a language through single-choice dialogs, and opens the saved-taxis screen, a
 * feedback mail or the help page. Dialog choices are written to the application's shared
 * preferences at once. The three text fields are only packed into a result Intent that is handed
 * to the application through setSettingsResult. onCreate takes a snapshot of the language and the
 * taxi preference so updateData can report whether either changed. finish is overridden to run
 * close, which validates the three fields and only ends the activity when all of them pass.
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tmc.taxiid.client.data.Lang;
import tmc.taxiid.client.widget.SettingsButton;
import tmc.taxiid.client.widget.TaxiToast;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class SettingActivity extends Activity implements View.OnClickListener {

	SettingsButton bTaxiVoorkeuren, bWeergave, bHelp, bFeedback;
	TextView tvTitle;
	private ScrollView scrollView;
	private SettingsButton bMijnTaxid, bTaal;

	EditText naam_input, phone_input, email_input;

	/**
	 * One result Intent is kept for the life of the screen: updateData overwrites its extras on
	 * each call, and the taxi preference dialog adds its own extra to it.
	 */
	private Intent settingsData = new Intent();
	/**
	 * Captured in onCreate before any dialog can change them; updateData compares the current
	 * values against these to set the two change flags.
	 */
	private Lang langBefore;
	private String voorkeurBefore;

	/**
	 * Stays null until the first successful language-list reply; while it is null, tapping the
	 * language button fetches the list instead of showing the dialog.
	 */
	protected ListKeuze[] talen;
	/**
	 * Shared by the language-list load and the language-file load; each reply handler dismisses it
	 * and clears the reference.
	 */
	private ProgressDialog pd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);

		// Keeps the keyboard closed when the screen opens, even though the first views are
		// editable fields.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		langBefore = getApp().getLang();
		voorkeurBefore = getApp().getPreferences().getString(
				"settings_voorkeur", "snelheid");
		
		tvTitle = ((TextView) findViewById(R.id.settings_title));
		bTaxiVoorkeuren = (SettingsButton) findViewById(R.id.settings_taxi_voorkeuren);

		bWeergave = (SettingsButton) findViewById(R.id.settings_weergave);
		bTaal = (SettingsButton) findViewById(R.id.settings_taal);
		bMijnTaxid = ((SettingsButton) findViewById(R.id.settings_mijntaxis));
		bFeedback = (SettingsButton) findViewById(R.id.settings_feedback);
		bHelp = (SettingsButton) findViewById(R.id.settings_help);

		naam_input = ((EditText) findViewById(R.id.settings_naam));
		phone_input = ((EditText) findViewById(R.id.settings_phone));
		email_input = ((EditText) findViewById(R.id.settings_email));

		naam_input.setText(getApp().getName());
		phone_input.setText(getApp().getPhone());
		email_input.setText(getApp().getEmail());

		email_input
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard action closes the screen only when more than four
						// characters were typed; with four or fewer, returning false leaves the
						// default action handling in place.
						if (email_input.getText().toString().length() > 4) {
							close();
							return true;
						}
						return false;
					}
				});

		// Labels come from the application's string lookup rather than the layout, so they follow
		// the current language.
		updateText();

		bHelp.setOnClickListener(this);
		bFeedback.setOnClickListener(this);
		bTaxiVoorkeuren.setOnClickListener(this);
		bWeergave.setOnClickListener(this);
		bTaal.setOnClickListener(this);
		bMijnTaxid.setOnClickListener(this);

		// A long list of saved taxi names is cut with an ellipsis at the end of the lower line.
		bMijnTaxid.setLowerTextEllipsize(TextUtils.TruncateAt.END);

		// Slide-up entry animation; finish plays the matching slide-down exit.
		overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
	}

	protected void onStart() {
		super.onStart();

		// Looked up here rather than in onCreate; if the layout has no such view, the scroll hint
		// is skipped.
		if (scrollView == null)
			scrollView = ((ScrollView) findViewById(R.id.scroll));

		if (scrollView != null) {
			scrollView.setSmoothScrollingEnabled(true);
			// briefly scroll down and back up along a parabola to hint that the view scrolls
			int i = 1;
			int delay = 1500;
			int x = 0;
			// Each step posts the offset i = 50 - (x/2 - 7)^2, truncated to int, 40 ms after the
			// previous message: x=0 gives 1, x=14 gives the peak of 50, x=28 gives 1 again, and
			// x=29 gives -6, the first value that is not positive, which ends the loop after 30
			// messages sent between 1540 and 2700 ms.
			while (i > 0) {
				i = (int) ((-((x / 2f) - 7f) * ((x / 2f) - 7f)) + 50f);
				mScrollHandler.sendEmptyMessageDelayed(i, delay += 40);
				x += 1;
			}
			// A final offset of 0 at 2760 ms puts the view back at the top.
			mScrollHandler.sendEmptyMessageDelayed(0, delay += 60);
		}
	}

	/**
	 * Message.what is used as the vertical scroll offset, so the messages queued in onStart replay
	 * the curve one step at a time.
	 */
	private Handler mScrollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scrollView.scrollTo(0, msg.what);
		}
	};

	/**
	 * Rebuilds every result extra from the current field texts and preferences and records the
	 * result as RESULT_OK; if validation then fails, close overwrites the code.
	 */
	private void updateData() {
		settingsData.putExtra("name", naam_input.getText().toString());
		settingsData.putExtra("phone", phone_input.getText().toString());
		settingsData.putExtra("email", email_input.getText().toString());
		// True when the stored taxi preference differs from the snapshot; both reads fall back to
		// the same default when the preference is unset.
		settingsData.putExtra("settings_did_change", !voorkeurBefore
				.equals(getApp().getPreferences().getString("settings_voorkeur",
						"snelheid")));
		settingsData.putExtra("lang_did_change", !langBefore.code.equals(getApp().getLang().code));
		setSettingsResult(RESULT_OK, settingsData);
	}

	/**
	 * Checks name, then phone, then email, and stops at the first failure. On a failure it shows a
	 * dialog naming that field, marks the result RESULT_CANCELED and leaves the screen open.
	 */
	private void close() {
		updateData();
		if (!Utils.isNameValid(naam_input.getText().toString())) {
			getApp()
					.showPersonalMessageDialog(
							SettingActivity.this,
							getApp().getString("scherm_aanmelden_naam"),
							getApp().getString("message_check_velden")
									+ "\n\n"
									+ getApp().getString("scherm_aanmelden_naam"));
			setSettingsResult(RESULT_CANCELED, settingsData);
		} else if (!Utils.isPhoneValid(phone_input.getText().toString())) {
			getApp()
					.showPersonalMessageDialog(
							SettingActivity.this,
							getApp().getString("scherm_aanmelden_mobiel"),
							getApp().getString("message_check_velden")
									+ "\n\n"
									+ getApp().getString(
											"scherm_aanmelden_mobiel"));
			setSettingsResult(RESULT_CANCELED, settingsData);
		} else if (!Utils.isEmailValid(email_input.getText().toString())) {
			getApp()
					.showPersonalMessageDialog(
							SettingActivity.this,
							getApp().getString("scherm_aanmelden_mail"),
							getApp().getString("message_check_velden")
									+ "\n\n"
									+ getApp().getString("scherm_aanmelden_mail"));
			setSettingsResult(RESULT_CANCELED, settingsData);
		} else {
			// super.finish is needed here, because this.finish calls close again and would recurse
			// without end.
			super.finish();
		}
	}

	/**
	 * Stores the result on the application object instead of going through Activity.setResult.
	 */
	public void setSettingsResult(int response, Intent settingsData) {
		getApp().setSettingsResult(response, settingsData);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered while the screen is visible and unregistered again in onPause.
		getApp().registerPushMessageBroadcastReceiver(this);
		// Refreshes the labels on every return, for example after the saved-taxis screen has
		// changed the list shown on its button.
		updateText();
	}

	@Override
	protected void onPause() {
		super.onPause();
		getApp().unregisterPushMessageBroadcastReceiver(this);
	}

	/**
	 * Finds the tapped button by identity. Each dialog branch reads the stored choice, preselects
	 * it and saves the new one on OK.
	 */
	public void onClick(final View v) {
		if (v == bMijnTaxid) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			Intent intent = new Intent(this, MijnTaxisActivity.class);
			startActivity(intent);
		} else if (v == bFeedback) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Builds a plain-text send intent with a fixed recipient and subject, and lets the
			// user pick a mail app through a chooser.
			final Intent emailIntent = new Intent(
					android.content.Intent.ACTION_SEND);
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "feedback@taxi-app.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Feedback taxiID (Android)");
			emailIntent.setType("text/plain");
			startActivity(Intent.createChooser(emailIntent,
					"Stuur feedback via mail..."));
		} else if (v == bHelp) {
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
					HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
			// Requests the help page in the current language by appending its code as a query
			// parameter.
			Intent voorwaardenIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://m.taxi-app.example/android_help.htm?lang="
							+ getApp().getLang().code));
			startActivity(voorwaardenIntent);
		} else if (v == bWeergave) {
			// The display mode has exactly two options, each built from its string key.
			final ListKeuze[] keuzes = new ListKeuze[2];
			keuzes[0] = new ListKeuze(getApp(), "scherm_instellingen_weergave_kaart");
			keuzes[1] = new ListKeuze(getApp(), "scherm_instellingen_weergave_satelliet");

			ListAdapter adapter = new ListKeuzeAdapter(this,
					R.layout.choice_item_single, keuzes);

			// Stays -1 when the stored code matches no option, so the dialog opens with nothing
			// checked.
			int checkedItem = -1;
			int i = 0;
			String checkedItemCode = getApp().getPreferences()
					.getString("settings_weergave", "kaart");
			for (ListKeuze m : keuzes) {
				if (m.code.equals(checkedItemCode)) {
					checkedItem = i;
				}
				i++;
			}

			new Builder(this)
					.setTitle(
							getApp().getString("scherm_instellingen_weergave"))
					.setSingleChoiceItems(adapter, checkedItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Checks the tapped row so that getCheckedItemPosition in the
									// OK handler returns it.
									ListView listView = ((AlertDialog) dialog)
											.getListView();
									listView.setItemChecked(which, true);
								}
							})
					.setPositiveButton(getApp().getString("message_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ListView listView = ((AlertDialog) dialog)
											.getListView();
									int checkedItem = listView
											.getCheckedItemPosition();
									// With nothing checked the position is negative, and OK saves
									// nothing.
									if (checkedItem >= 0) {
										ListKeuze keuze = (ListKeuze) listView
												.getAdapter().getItem(
														checkedItem);
										if (keuze != null) {
											// opslaan
											SharedPreferences.Editor edit = getApp()
													.getPreferences().edit();
											edit.putString("settings_weergave",
													keuze.code);
											// commit writes the preference synchronously before
											// updateText redraws the button's lower text.
											edit.commit();
											updateText();
										}
									}
								}
							})
					.setNegativeButton(getApp().getString("message_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();

		} else if (v == bTaxiVoorkeuren) {

			// The options come from the application. The flow is the same preselect-and-save flow
			// as the display dialog, but with the two-line item layout.
			final ListKeuze[] keuzes = getApp().getTaxiVoorkeurenKeuzes();

			ListAdapter adapter = new ListKeuzeAdapter(this,
					R.layout.choice_item_duo, keuzes);
			int checkedItem = -1;
			int i = 0;
			String checkedItemCode = getApp().getPreferences().getString(
					"settings_voorkeur", "snelheid");
			for (ListKeuze m : keuzes) {
				if (m.code.equals(checkedItemCode)) {
					checkedItem = i;
				}
				i++;
			}
			new Builder(this)
					.setTitle(
							getApp().getString("scherm_instellingen_voorkeur"))
					.setSingleChoiceItems(adapter, checkedItem,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ListView listView = ((AlertDialog) dialog)
											.getListView();
									listView.setItemChecked(which, true);
								}
							})
					.setPositiveButton(getApp().getString("message_ok"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ListView listView = ((AlertDialog) dialog)
											.getListView();
									int checkedItem = listView
											.getCheckedItemPosition();
									if (checkedItem >= 0) {
										ListKeuze keuze = (ListKeuze) listView
												.getAdapter().getItem(
														checkedItem);
										if (keuze != null) {
											// opslaan
											SharedPreferences.Editor edit = getApp()
													.getPreferences().edit();
											edit.putString("settings_voorkeur",
													keuze.code);
											edit.commit();
											// Also recorded in the result Intent; the
											// settings_did_change flag itself is worked out later
											// in updateData from the snapshot.
											settingsData.putExtra(
													"settings_voorkeur",
													keuze.code);
											updateText();
										}
									}
								}
							})
					.setNegativeButton(getApp().getString("message_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							}).show();

		} else if (v == bTaal) {
			// talen is only filled by the language-list reply below, so the first tap always takes
			// the else branch.
			if (talen != null) {

				int checkedItem = -1;
				int i = 0;
				String checkedItemCode = getApp().getLang().code;
				for (ListKeuze m : talen) {
					if (m.code.equals(checkedItemCode)) {
						checkedItem = i;
					}
					i++;
				}

				ListAdapter adapter = new ListKeuzeAdapter(this,
						R.layout.choice_item_single, talen);
				new Builder(this)
						.setTitle(getApp().getString("scherm_instellingen_taal"))
						.setSingleChoiceItems(adapter, checkedItem,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ListView listView = ((AlertDialog) dialog)
												.getListView();
										listView.setItemChecked(which, true);
									}
								})
						.setPositiveButton(getApp().getString("message_ok"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										ListView listView = ((AlertDialog) dialog)
												.getListView();
										int checkedItem = listView
												.getCheckedItemPosition();
										if (checkedItem >= 0) {
											ListKeuze keuze = (ListKeuze) listView
													.getAdapter().getItem(
															checkedItem);
											if (keuze != null) {
												// opslaan
												Lang lang = new Lang();
												lang.code = keuze.code;
												lang.description = keuze.title;
												getApp().setLang(
														lang);
												updateData();

												// reload the language file when the saved one is older than a day
												if (getApp()
														.hasSavedLangBundle(
																getApp()
																		.getLang()) < System
														.currentTimeMillis()
														- (1000 * 60 * 60 * 24)) {
													// The earlier progress dialog is dismissed before
													// the reference is replaced, so it is not left on
													// screen.
													if (pd != null) {
														pd.dismiss();
													}
													pd = ProgressDialog.show(
															SettingActivity.this,
															null,
															getApp()
																	.getString(
																			"message_laden_taal"));
													// Asks the service for the language file of the new
													// code, passing the client id; the reply arrives
													// through the Messenger on the thread that created
													// this Handler.
													Utils.doRequest(
															SettingActivity.this,
															TaxiIDCommunicationService.ACTION_GETLANG,
															new Messenger(
																	new Handler() {
																		@Override
																		public void handleMessage(
																				Message msg) {
																			// Replies for any other action are ignored.
																			if (msg.what == TaxiIDCommunicationService.ACTION_GETLANG) {
																				if (pd != null) {
																					pd.dismiss();
																					pd = null;
																				}
																				// An arg1 of 1 marks success: the returned entries
																				// become the active strings and the screen is
																				// redrawn in the new language.
																				if (msg.arg1 == 1) {
																					Bundle langbundle = msg
																							.getData()
																							.getBundle(
																									"entries");
																					getApp()
																							.setLangBundle(
																									langbundle);
																					updateText();
																				} else {
																					// The toast is shown only while this window is
																					// active, since the reply can arrive after the
																					// screen is gone.
																					if(getWindow()!=null && getWindow().isActive()){
																						TaxiToast.makeText(SettingActivity.this, "error", getApp().getString("error_message_lang_file"), Toast.LENGTH_LONG).show();
																					}
																					// On failure, the active language is replaced by one
																					// built from the language_short and language_long
																					// strings that are currently loaded.
																					getApp().setLang(
																							new Lang(
																									getApp().getString("language_short"),
																									getApp().getString("language_long")));
																					
																				}
																			}
																		}
																	}),
															"client_id",
															getApp()
																	.getClientID(),
															"lang",
															getApp().getLang().code);
												}
												// Runs at once, before any language-file reply, so
												// the labels update from the strings loaded now; on
												// success the reply handler redraws them again.
												updateText();
											}
										}
									}
								})
						.setNegativeButton(getApp().getString("message_cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}).show();
			} else {
				// With no language list yet, a loading dialog is shown while the list is
				// requested; the reply either fills talen and re-enters onClick, or shows an error
				// dialog.
				pd = new ProgressDialog(this);
				pd.setMessage(getApp().getString("message_laden"));
				pd.show();
				Utils
						.doRequest(this, TaxiIDCommunicationService.ACTION_GETLANGUAGES,
								new Messenger(new Handler() {
									@SuppressWarnings("unchecked")
									@Override
									public void handleMessage(Message talenMsg) {
										// Each Lang becomes one ListKeuze in the same order, so a
										// reply with three languages fills talen[0] to talen[2].
										ArrayList<Lang> langs = (ArrayList<Lang>) talenMsg
												.getData().getSerializable(
														"languages");
										// A null or empty list counts as a failure and leaves
										// talen null, so the next tap requests the list again.
										if (langs != null && langs.size() > 0) {
											talen = new ListKeuze[langs.size()];
											int i = 0;
											for (Lang l : langs) {
												talen[i] = new ListKeuze(l);
												i++;
											}

											// Re-entering onClick now that talen is set takes the
											// dialog branch.
											onClick(bTaal);
										} else {
											getApp()
													.showErrorDialog(
															SettingActivity.this,
															talenMsg, null);
										}
										// The loading dialog is cleared in both outcomes.
										if (pd != null) {
											pd.dismiss();
											pd = null;
										}
									}
								}), "client_id", getApp()
										.getClientID());
			}

		}
	}

	@Override
	public void finish() {
		close();
		overridePendingTransition(R.anim.stay, R.anim.slide_down_out);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		finish();
		return false;
	}

	/**
	 * Redraws every label from the application's string lookup, so it is called after each
	 * language or choice change.
	 */
	public void updateText() {
		tvTitle.setText(getApp().getString("scherm_instellingen_titel"));
		bTaxiVoorkeuren.setText(getApp().getString(
				"scherm_instellingen_voorkeur"));
		// The lower-text key is the prefix plus the stored code; for example, the default code
		// gives scherm_instellingen_voorkeur_snelheid.
		bTaxiVoorkeuren.setLowerText(getApp().getString(
				"scherm_instellingen_voorkeur_"
						+ getApp().getPreferences().getString(
								"settings_voorkeur", "snelheid")));

		bWeergave.setText(getApp().getString("scherm_instellingen_weergave"));
		bWeergave.setLowerText(getApp().getString(
				"scherm_instellingen_weergave_"
						+ getApp().getPreferences().getString(
								"settings_weergave", "kaart")));
		bTaal.setText(getApp().getString("scherm_instellingen_taal"));
		bTaal.setLowerText(getApp().getLanguage());
		bMijnTaxid.setText(getApp().getString("scherm_instellingen_mijntaxis"));

		ArrayList<MijnTaxisActivity.MijnTaxiItem> mijnTaxis = getApp().getMijnTaxis();
		String mijnTaxisString = getApp().getString("mijntaxis_leeg");
		// Joins the saved taxi titles with a comma and a space, so titles A, B and C become "A, B,
		// C". A single title is shown alone, and an empty list shows the mijntaxis_leeg text.
		if (mijnTaxis.size() > 1) {
			mijnTaxisString = "";
			for (int i = 0; i < mijnTaxis.size() - 1; i++) {
				mijnTaxisString = mijnTaxisString + mijnTaxis.get(i).title
						+ ", ";
			}
			mijnTaxisString = mijnTaxisString
					+ mijnTaxis.get(mijnTaxis.size() - 1).title;
		} else if (mijnTaxis.size() == 1) {
			mijnTaxisString = mijnTaxis.get(0).title;
		}
		bMijnTaxid.setLowerText(mijnTaxisString);
		bHelp.setText(getApp().getString("scherm_instellingen_help"));
		bFeedback.setText(getApp().getString("scherm_instellingen_feedback"));
		email_input.setHint(getApp().getString("scherm_aanmelden_mail"));
		naam_input.setHint(getApp().getString("scherm_aanmelden_naam"));
		phone_input.setHint(getApp().getString("scherm_aanmelden_mobiel"));

		// Any failure in the version lookup is swallowed, which leaves the version label as the
		// layout set it.
		try {
			((TextView) findViewById(R.id.version_num))
					.setText("v"
							+ this.getPackageManager().getPackageInfo(
									this.getPackageName(), 0).versionName);
		} catch (Exception e) {
		}

	}

	/**
	 * The cast throws ClassCastException unless the application object is a TaxiClientApplication.
	 */
	public TaxiClientApplication getApp() {
		return (TaxiClientApplication) getApplication();
	}

}
