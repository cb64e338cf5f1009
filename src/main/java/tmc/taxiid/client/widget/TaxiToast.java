/*
 * Shows text in a custom toast layout and reuses instances: multiton holds one toast per
 * caller-supplied key, and one shared toast serves the plain makeText overload. The factories
 * create a toast on first use, then only update its text and duration and return it; the caller
 * must call show.
 */
package tmc.taxiid.client.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import tmc.taxiid.client.R;

public class TaxiToast extends Toast {
	
	// One reusable toast per context string
	private static HashMap<String, TaxiToast> multiton = new HashMap<String, TaxiToast>();
	// Shared toast for the plain makeText variants
	private static TaxiToast oneToast;

	private Context _mContext;
	private ViewGroup _view;
	
	private TextView _textLabel;

	/**
	 * Same signature as Toast.makeText, but it returns the shared instance instead of a new one.
	 */
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return makeSharedText(context, text, duration);
	}
	
	public TaxiToast(Context context) {
		super(context);
		_mContext = context;
		LayoutInflater inflater = (LayoutInflater)
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _view = (ViewGroup) inflater.inflate(R.layout.taxi_toast, null);
		_textLabel = (TextView) _view.findViewById(android.R.id.text1);
        setView(_view);
	}

	public static TaxiToast makeText(final Context context, final String contextString, final CharSequence text, final int duration) {
		// Equal keys always get the same instance, including null, which HashMap accepts.
		TaxiToast t = multiton.get(contextString);
		if (t == null){
			t = createToast(context, text, duration);
			multiton.put(contextString, t);
		} else {
			final TaxiToast tt = t;
			// The update runs only when the context is an Activity; otherwise the toast keeps its
			// old text and duration. From a background thread the update is posted, so the
			// returned toast may still hold the old text.
			if (context instanceof Activity){
				((Activity) context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						tt.updateText(text);
						tt.setDuration(duration);
					}
				});
			}
		}
		
		return t;
	}
	
	public void updateText(CharSequence txt){
		_textLabel.setText(txt);
	}
	
	public void updateText(String txt){
		_textLabel.setText(txt);
	}
	
	public void updateText(int res){
		// Resolves the string through the context this toast was built with, which for a cached
		// toast is the first caller's.
		_textLabel.setText(_mContext.getResources().getString(res));
	}

	private static TaxiToast createToast(Context context, CharSequence text, int duration) {
		final TaxiToast t = new TaxiToast(context);
		t.updateText(text);
		t.setDuration(duration);
		return t;
	}
	
	
	public static TaxiToast makeSharedText(final Context context, final CharSequence text, final int duration) {
		if (oneToast == null){
			oneToast = createToast(context, text, duration);
		} else {
			if (context instanceof Activity){
				((Activity) context).runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						oneToast.updateText(text);
						oneToast.setDuration(duration);
					}
				});
			}
		}
		return oneToast;
	}

}
