/*
 * Lets the user share a ride as plain text. onCreate reads the ride from the rit extra, may
 * override its sharing options, and closes at once when no ride is given. updateText fills the
 * text field with the default share text and asks the communication service for a share URL for
 * that ride; mHandler appends the URL when the reply succeeds. The send button hands the edited
 * text to the system chooser, and any result from that chooser closes the screen.
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import tmc.taxiid.client.data.Ride;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class ShareRitActivity extends Activity {

	private ProgressDialog cpd;
	private ProgressDialog pd;
	protected ArrayList<ShareItem> contacts = null;

	private EditText inputText;
	private ListView list;
	/**
	 * Target count for pd's progress; both the handler and onResume close the screen once the
	 * progress reaches it.
	 */
	protected int verzend_count_total;
	private Ride ride;

	private boolean sendingTwitter, sendingFacebook;

	public boolean requestShowContacts;

	/**
	 * mMessenger below wraps this handler and serves as the reply channel for the share URL
	 * request.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reply to request 121. The share URL is appended on its own line after the default
			// text, when the server gave one.
			if (msg.what == TaxiIDCommunicationService.ACTION_GETTAXISHAREURL) {
				
				if (msg.arg1 == 1) {
					String url = msg.getData().getString("taxishareUrl");
					inputText.setText(getDelenText() + "\n"	+ url);
				}

			} else {
				// Any other message counts as a send step: when pd exists and its progress is at
				// or past the total, the screen closes.
				if (pd != null && pd.getProgress() >= verzend_count_total) {
					pd.dismiss();
					finish();
				}
			}
		}
	};

	/**
	 * A share target whose text form is its title; CharSequence is implemented by delegating to
	 * title. Types 4 and 8 get fixed titles, and every other type starts with an empty one.
	 */
	public static class ShareItem implements CharSequence {
		public ShareItem(int type) {
			this.type = type;
			if (type == 4) {
				title = "Twitter";
			} else if (type == 8) {
				title = "Facebook";
			} else {
				title = "";
			}
		}

		public String title, data, email, phone;
		public int type;

		public String toString() {
			return title;
		}

		@Override
		public int length() {
			return title.length();
		}

		@Override
		public char charAt(int index) {
			return title.charAt(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			return title.subSequence(start, end);
		}

	}

	/**
	 * Field initializers run in declaration order, so mHandler already exists here.
	 */
	private Messenger mMessenger = new Messenger(mHandler);

	private String getDelenText() {
		return getApp().getString("scherm_delen_link");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 999 is the request code of the share chooser, so returning from it closes this screen
		// whatever the result code.
		if (requestCode == 999) {
			finish();
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.share);

		ride = (Ride) getIntent().getSerializableExtra("rit");
		if (ride != null) {
			// When present, forceSharingOptions overrides the ride's own sharing options;
			// getIntExtra falls back to 0 if the extra holds no int.
			if (getIntent().hasExtra("forceSharingOptions")) {
				ride.sharingOptions = getIntent().getIntExtra(
						"forceSharingOptions", 0);
			}
		}
		
		// updateText needs ride.id, so without a ride the activity finishes before any view work.
		if (ride == null) {
			finish();
			return;
		}

		updateText();

		Button button = (Button) findViewById(android.R.id.button1);
		button.setOnClickListener(verzendClick);
	}

	/**
	 * Called when the activity loses focus.
	 */
	@Override
	protected void onPause() {
		getApp().unregisterPushMessageBroadcastReceiver(this);
		super.onPause();
	}

	/**
	 * Called when the activity receives focus.
	 */
	@Override
	protected void onResume() {
		getApp().registerPushMessageBroadcastReceiver(this);

		if (pd != null) {
			// Unlike the check in the handler, this one also requires a positive total.
			if (verzend_count_total > 0 && pd.getProgress() >= verzend_count_total) {
				pd.dismiss();
				finish();
			}
		}

		super.onResume();

	}

	private TaxiClientApplication getApp() {
		return (TaxiClientApplication) getApplication();
	}

	private void updateText() {
		((TextView) findViewById(R.id.share_info_tekst)).setText(getApp()
				.getString("scherm_delen_info"));

		((TextView) findViewById(R.id.share_title)).setText(getApp().getString(
				"scherm_delen_titel"));

		((TextView) findViewById(android.R.id.button1)).setText(getApp()
				.getString("scherm_delen_stuur"));

		// inputText is assigned before the request goes out, so the URL reply finds the field
		// already set.
		inputText = (EditText) findViewById(R.id.share_tekst);

		inputText.setText(getDelenText());

		// The ride id is sent as a decimal string alongside the client id.
		Utils.doRequest(this, TaxiIDCommunicationService.ACTION_GETTAXISHAREURL, mMessenger, "client_id",
				getApp().getClientID(), "rit_id", Long.toString(ride.id));
	}

	private View.OnClickListener verzendClick = new View.OnClickListener() {
		public void onClick(View v) {
			String txt = inputText.getText().toString();
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The edited text, including any appended URL, is sent as EXTRA_TEXT, with a subject
			// for mail apps.
			intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getApp()
					.getString("taxishare_email_subject"));
			startActivityForResult(Intent.createChooser(intent, getApp()
					.getString("scherm_delen_stuuremail_knop")), 999);
		}
	};

}
