package tmc.taxiid.client;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Rows of ListKeuze for the choice dialogs: the title in text1 and, where the row has it, the
 * info text in text2.
 */
public class ListKeuzeAdapter extends ArrayAdapter<ListKeuze> {
	private final int resource;

	public ListKeuzeAdapter(Context context, int resource, ListKeuze[] keuzes) {
		super(context, resource, keuzes);
		this.resource = resource;
	}

	public ListKeuzeAdapter(Context context, int resource, List<ListKeuze> keuzes) {
		super(context, resource, keuzes);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(resource, parent, false);
		ListKeuze keuze = getItem(position);
		((TextView) row.findViewById(android.R.id.text1)).setText(keuze.title);
		TextView info = (TextView) row.findViewById(android.R.id.text2);
		if (info != null)
			info.setText(keuze.info);
		return row;
	}
}
