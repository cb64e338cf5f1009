/*
 * Feeds a list of companies into taxilist_item rows. Each row shows the city in title case, the
 * name, price as four euro icons and rating as five stars, with labels taken from the app's
 * translated strings. The row's call button carries its company as a tag, and this adapter, as its
 * click listener, opens the dialer with that company's phone. The list is replaced through
 * setBedrijven and can be reordered in place through sort.
 */
package tmc.taxiid.client.data;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tmc.taxiid.client.R;
import tmc.taxiid.client.TaxiClientApplication;

public class BedrijfAdapter extends BaseAdapter implements View.OnClickListener {

	private LayoutInflater mInflater;

	private Activity mContext;

	/**
	 * Row views looked up once per inflated row and kept in its tag, so recycled rows skip
	 * findViewById.
	 */
	private class Holder {
		public TextView city;
		public TextView title;

		public TextView prijslabel;
		public ImageView[] prijsicons;
		public LinearLayout prijs;

		public TextView servicelabel;
		public ImageView[] serviceicons;
		public LinearLayout service;

		public ImageButton button;
	}

	@Override
	public void onClick(View v) {

		if (v != null && v.getTag() != null && v.getTag() instanceof Bedrijf) {
			// ACTION_DIAL only fills in the number in the dialer; the user still places the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + ((Bedrijf) v.getTag()).phone));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		}

	}

	public BedrijfAdapter(Activity context) {
		mInflater = context.getLayoutInflater();
		mContext = context;
	}

	/**
	 * The caller's list is kept as is, not copied, so sort reorders the caller's list too.
	 */
	private ArrayList<Bedrijf> items;

	private TaxiClientApplication getApp() {
		return (TaxiClientApplication) mContext.getApplication();
	}

	public void setBedrijven(ArrayList<Bedrijf> bedrijven) {
		items = bedrijven;
		notifyDataSetChanged();
	}

	public int getCount() {
		return this.items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		// Positions outside the list give null, and getItemId then gives 0.
		return position >= 0 && position < getCount() ? items.get(position) : null;
	}

	public long getItemId(int position) {
		Bedrijf b = (Bedrijf) getItem(position);
		return b != null ? b.id : 0L;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		int i;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.taxilist_item, null);
			holder = new Holder();

			holder.city = (TextView) convertView.findViewById(R.id.city);

			holder.title = (TextView) convertView.findViewById(android.R.id.title);

			holder.prijslabel = (TextView) convertView.findViewById(R.id.prijs_label);
			holder.servicelabel = (TextView) convertView.findViewById(R.id.service_label);

			holder.prijs = (LinearLayout) convertView.findViewById(R.id.prijs);
			holder.prijsicons = new ImageView[4];

			holder.service = (LinearLayout) convertView.findViewById(R.id.service);
			holder.serviceicons = new ImageView[5];

			holder.button = (ImageButton) convertView.findViewById(android.R.id.icon);
			holder.button.setClickable(true);
			holder.button.setOnClickListener(this);

			// The layout must hold at least 4 ImageView children in prijs and 5 in service, or the
			// casts and later calls fail.
			for (i = 0; i < 4; i++) {
				holder.prijsicons[i] = (ImageView) holder.prijs.getChildAt(i);
			}

			for (i = 0; i < 5; i++) {
				holder.serviceicons[i] = (ImageView) holder.service.getChildAt(i);
			}

			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}

		Bedrijf b = (Bedrijf) getItem(position);

		for (i = 0; i < 4; i++) {
			// With eurosigns 2, icons 0 and 1 are filled and 2 and 3 are empty; values of 4 or
			// more fill all four.
			holder.prijsicons[i].setImageResource(i < b.eurosigns ? R.drawable.prijs1 : R.drawable.prijs0);
		}

		for (i = 0; i < 5; i++) {
			// The float rating rounds partial stars up: 3.5 fills stars 0 to 3 (3 < 3.5), giving
			// four.
			holder.serviceicons[i].setImageResource(i < b.rating ? R.drawable.star1 : R.drawable.star0);
		}

		holder.prijslabel.setText(getApp().getString("scherm_bestel_geentaxi_prijs"));
		holder.servicelabel.setText(getApp().getString("scherm_bestel_geentaxi_service"));

		// Letters where a word starts are title-cased and all others are left alone, so "den haag"
		// shows as "Den Haag" while "AMSTERDAM" stays unchanged.
		char[] chars = b.city.toCharArray();
		for (i = 0; i < b.city.length(); i++) {
			int c = TextUtils.getCapsMode(b.city, i, TextUtils.CAP_MODE_WORDS);
			if ((c & TextUtils.CAP_MODE_WORDS) > 0) {
				chars[i] = Character.toTitleCase(chars[i]);
			}
		}
		holder.city.setText(String.valueOf(chars));

		holder.title.setText(b.name);

		// The tag is reset on every bind, so a recycled button dials the company now in its row.
		holder.button.setTag(b);

		return convertView;
	}

	/**
	 * Reorders the held list but does not call notifyDataSetChanged; the new order shows only when
	 * the list is next redrawn.
	 */
	public void sort(Comparator<Bedrijf> comparator) {
		if (items != null && items.size() > 0 && comparator != null) {
			Collections.sort(items, comparator);
		}
	}

}
