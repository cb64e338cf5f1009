/*
 * Android screen that shows, adds and removes entries in the user's saved list of taxi companies,
 * using requests sent through Utils.doRequest to the communication service. onCreate builds the
 * input row and the list, fills the list from the application's cached copy, and updateText starts
 * a fetch whose reply reaches mHandler through mMessenger. That handler turns Bedrijf records into
 * MijnTaxiItem rows, gives them to the adapter and stores them on the application. Adding sends
 * the typed code and on success fetches the list again. Removing sends the row's data as
 * company_id and on success drops the row locally. One lazily created ProgressDialog is shared by
 * all these paths and hidden when a chain of requests ends.
 */
package tmc.taxiid.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Pattern;

import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class MijnTaxisActivity extends Activity {
    private EditText inputText;
    private MijnTaxisAdapter adapter;
    private ListView list;
    protected ArrayList<MijnTaxiItem> contacts = null;
    private ProgressDialog pd;
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mijntaxis);
        
        RelativeLayout addTaxiLayout = (RelativeLayout) findViewById(R.id.add_taxi);
        
        inputText = (EditText) addTaxiLayout.findViewById(android.R.id.title);
        
        ImageButton button = (ImageButton) addTaxiLayout.findViewById(android.R.id.button1);
        // Only a key event with ACTION_DOWN adds the entry; when the event is null the method
        // returns false and the editor keeps its default handling. addItem ignores its view
        // argument, so passing null is enough.
        inputText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
					addItem.onClick(null);
					return true;
				}
				return false;
			}
		});
        inputText.setText(null);
        inputText.setHint(getApp().getString("mijntaxis_veld_placeholder"));
        
        
        button.setImageResource(R.drawable.icon_add);
        button.setOnClickListener(addItem);
        
        // Besides setting the labels, updateText starts the first fetch; until its reply arrives,
        // the list shows the cached entries set below.
        updateText();
        
        list = (ListView) findViewById(R.id.share_items);
        adapter = new MijnTaxisAdapter();
        adapter.setItems( getApp().getMijnTaxis() );
        list.setAdapter(adapter);
        
        
	}
    
    public View.OnClickListener addItem = new View.OnClickListener() {
		public void onClick(View v) {
			String value = inputText.getText().toString();
			// Pattern.matches must match the whole input, so it needs five or more digits and
			// nothing else: "12345" passes, while "1234" and "12a45" show the error.
			if( !Pattern.matches("\\d{5,}", value) ) {
				getApp().showPersonalMessageDialog(MijnTaxisActivity.this, "Error", getApp().getString("mijntaxis_fout"));
				if( pd != null )
	        		pd.hide();
				return;
			}
			if( pd == null ) {
        		pd = new ProgressDialog(MijnTaxisActivity.this);
        		pd.setMessage(getApp().getString("message_laden"));
        	}
        	pd.show();
	        
			Utils.doRequest(MijnTaxisActivity.this, TaxiIDCommunicationService.ACTION_ADD_MIJN_TAXIS, new Messenger(new Handler() {
				@Override
				public void handleMessage(Message msg) {
					// arg1 of 1 means success. The dialog stays visible here because the follow-up
					// fetch through mMessenger hides it in mHandler.
					if( msg.arg1 == 1 ) {
						// Opnieuw alle mijn taxis opvragen en lijst opnieuw opbouwen
						Utils.doRequest(MijnTaxisActivity.this, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
						inputText.setText(null);
					} else {
						getApp().showErrorDialog(MijnTaxisActivity.this, msg, "mijntaxis_fout");
						if( pd != null )
							pd.hide();
					}
				}
			}), "client_id", getApp().getClientID(), "code", value);
		}
	};
    
	public void okClick(final View v) {
		finish();
	}
	
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only fetch replies are handled; messages with any other what are ignored and leave
			// the dialog as it is.
			if( msg.what == TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS ) {
				ArrayList<Bedrijf> mti = (ArrayList<Bedrijf>)msg.getData().getSerializable("mijntaxis");
				// A missing or empty list leaves the current rows and the cached copy unchanged,
				// but the dialog is still hidden.
				if( mti != null && mti.size() > 0 ) {
					ArrayList<MijnTaxiItem> mijntaxis = new ArrayList<MijnTaxiItem>(mti.size());
					for( Bedrijf b : mti ) {
						MijnTaxiItem nmti = new MijnTaxiItem();
						nmti.title = b.name;
						// data holds the company id as text; removeItem sends it as company_id.
						nmti.data = Long.toString(b.id);
						nmti.id = b.id;
						mijntaxis.add(nmti);
					}
					adapter.setItems(mijntaxis);
					getApp().setMijnTaxis(mijntaxis);
				}
				
				if( pd != null )
	        		pd.hide();
			}
		}
	};
	/**
	 * Wraps mHandler so that the first fetch and each fetch after an add send their replies to the
	 * same place.
	 */
	private Messenger mMessenger = new Messenger(mHandler);
	
	@Override
	protected void onPause() {
		// The push receiver is registered only while the screen is in the foreground, and is
		// paired with the registration in onResume.
		getApp().unregisterPushMessageBroadcastReceiver(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		getApp().registerPushMessageBroadcastReceiver(this);
		super.onResume();
	}
	
	private TaxiClientApplication getApp() {
		 return (TaxiClientApplication) getApplication();
	}
	
	private void updateText() {
		((TextView)this.findViewById(android.R.id.button3)).setText( getApp().getString("message_ok") );
		((TextView)this.findViewById(R.id.share_info_tekst)).setText( getApp().getString("mijntaxis_uitleg") );
		((TextView)this.findViewById(R.id.share_title)).setText( getApp().getString("scherm_instellingen_mijntaxis") );
		
		Utils.doRequest(MijnTaxisActivity.this, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
	}
	
	/**
	 * items is the adapter's list. setItems stores the given list itself and does not copy it, so
	 * the application's cached list and the adapter can hold the same object.
	 */
	public class MijnTaxisAdapter extends BaseAdapter {
    	public ArrayList<MijnTaxiItem> items = new ArrayList<MijnTaxiItem>();
    	
    	public void setItems(ArrayList<MijnTaxiItem> tis) {
    		items = tis;
    		notifyDataSetInvalidated();
    	}
    	
		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			if( position >= items.size() || position < 0 )
				return null;
			return items.get(position);
		}

		public long getItemId(int position) {
			// The id is just the position, which is why hasStableIds returns false.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final MijnTaxiItem item = (MijnTaxiItem)getItem(position);

	        View view;
	        if (convertView == null) {
	            view = getLayoutInflater().inflate(R.layout.share_item, parent, false);
	        } else {
	            view = convertView;
	        }

	        TextView title = (TextView)view.findViewById(android.R.id.title);
	        ImageView icon = (ImageView)view.findViewById(android.R.id.icon);
	        ImageButton button = (ImageButton)view.findViewById(android.R.id.button1);
	        button.setImageResource(R.drawable.icon_close);
	        // The tag carries this row's item, so the one shared removeItem listener knows which
	        // entry to delete.
	        button.setTag(item);
	        button.setOnClickListener(removeItem);
	        title.setText( item.toString() );
	        
	        icon.setImageResource( R.drawable.icon_taxi );
	        
	        return view;
		}

		public boolean hasStableIds() {
			return false;
		}
		
		public View.OnClickListener removeItem = new View.OnClickListener() {
			public void onClick(View v) {
				final MijnTaxiItem item = (MijnTaxiItem)v.getTag();
				if( item != null ) {
					if( pd == null ) {
		        		pd = new ProgressDialog(MijnTaxisActivity.this);
		        		pd.setMessage(getApp().getString("message_laden"));
		        	}
		        	pd.show();
					
					Utils.doRequest(MijnTaxisActivity.this, TaxiIDCommunicationService.ACTION_DELETE_MIJN_TAXIS, new Messenger(new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if( msg.arg1 == 1 ) {
								// The item was captured when the button was clicked. MijnTaxiItem
								// does not override equals, so remove finds it by identity.
								items.remove(item);
								notifyDataSetInvalidated();
								adjustLayout();
								getApp().setMijnTaxis(items);
								if( pd != null )
									pd.hide();
							} else {
								getApp().showErrorDialog(MijnTaxisActivity.this, msg, "error_message_onbekend");
								if( pd != null )
									pd.hide();
							}
						}
					}), "client_id", getApp().getClientID(), "company_id", item.data);
				}
			}
		};
		
		protected void adjustLayout() {
			if( adapter != null ) {
				int count = Math.min( adapter.getCount(), 3 );
				// The height fits at most three rows of 45dp plus 4dp, converted to pixels. For
				// example, 2 items at density 1.5 give 94 × 1.5 = 141 px, and 5 items are capped
				// at 3, giving ceil(139 × 1.5) = 209 px.
				int height = (int)FloatMath.ceil((float) (count * 45 + 4) * getResources().getDisplayMetrics().density);
				ViewGroup.LayoutParams lp = list.getLayoutParams();
				lp.height = height;
				list.setLayoutParams(lp);
				// Enables the activity's view with id button1 only while at least one item
				// remains.
				MijnTaxisActivity.this.findViewById(android.R.id.button1).setEnabled(adapter.items.size() > 0);
			}
		}
	}
	
	/**
	 * Acts as a CharSequence by delegating to title, so title must be set before length, charAt or
	 * subSequence is called.
	 */
	public static class MijnTaxiItem implements CharSequence {
		public Long id;
		public int type;
		public String title;
		public String data;
		public String email;
		public String phone;
		
		public String toString() {
			return this.title;
		}

		public int length() {
			return title.length();
		}

		public char charAt(int index) {
			return title.charAt(index);
		}

		public CharSequence subSequence(int start, int end) {
			return title.subSequence(start, end);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Dismissing the dialog and clearing the reference means the next request creates a fresh
		// dialog for this activity.
		if( pd != null ) {
			pd.dismiss();
			pd = null;
		}
	}
}
