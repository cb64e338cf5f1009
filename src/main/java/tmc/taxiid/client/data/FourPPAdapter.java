/*
 * Suggestions come from a cache of answers keyed by prefix, with the filter and the reply handler
 * working around it. The filter serves a cached answer, or asks the service and shows an empty
 * list until the answer arrives. The reply handler, on the main looper, stores the answer. It
 * filters again only if that prefix is still the one the list last showed.
 */
package tmc.taxiid.client.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tmc.taxiid.client.Utils;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

/**
 * Suggestions of the postcode service for an AutoCompleteTextView: city names for the typed
 * prefix (mode 0), or street names in the city set with setCity (mode 1). Each prefix is asked once
 * with action 200; the answer, read by FourPPParseHandler, refilters the list.
 */
public class FourPPAdapter extends ArrayAdapter<String> {
	public static final int MODE_CITY = 0;
	public static final int MODE_STREET = 1;

	private final int mode;
	private String city = "";
	private CharSequence lastConstraint;
	/**
	 * The filter reads this map on its worker thread while the reply handler writes it on the main
	 * thread, so it must be concurrent.
	 */
	private final Map<String, List<String>> answers = new ConcurrentHashMap<String, List<String>>();

	private final Filter filter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();
			List<String> suggestions = new ArrayList<String>();
			if (constraint != null) {
				String prefix = constraint.toString();
				List<String> answer = answers.get(prefix);
				// A miss sends a request and publishes an empty list for now.
				if (answer == null)
					request(prefix);
				else
					suggestions = answer;
			}
			results.values = suggestions;
			results.count = suggestions.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Records what the list now shows, so that a late answer can tell whether it still
			// matters.
			lastConstraint = constraint;
			// Switched off so that clear and addAll don't each notify the view; the single
			// notifyDataSetChanged below does, and turns notifying back on.
			setNotifyOnChange(false);
			clear();
			addAll((List<String>) results.values);
			notifyDataSetChanged();
		}
	};

	public FourPPAdapter(Context context, int mode) {
		super(context, android.R.layout.simple_dropdown_item_1line);
		this.mode = mode;
	}

	/** The city whose streets are suggested. */
	public void setCity(String city) {
		this.city = city;
		// Cached street answers belong to the old city, so they are dropped and asked again.
		answers.clear();
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	private void request(final String prefix) {
		Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// A failed answer is not cached, so a later filter of the same prefix asks again.
				if (msg.arg1 != 1)
					return;
				ArrayList<String> answer = msg.getData().getStringArrayList(mode == MODE_CITY ? "cities" : "streetnames");
				// A missing list is stored as empty, so the prefix counts as answered.
				answers.put(prefix, answer == null ? new ArrayList<String>() : answer);
				// Typing "Ams" then "Amst" caches the late answer for "Ams" but does not show it.
				if (lastConstraint != null && prefix.equals(lastConstraint.toString()))
					filter.filter(prefix);
			}
		});
		if (mode == MODE_CITY)
			Utils.doRequest(getContext(), TaxiIDCommunicationService.ACTION_FOURPP, messenger, "city", prefix);
		else
			Utils.doRequest(getContext(), TaxiIDCommunicationService.ACTION_FOURPP, messenger, "city", city, "street", prefix);
	}
}
