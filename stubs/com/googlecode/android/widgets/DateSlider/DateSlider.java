// Small working replacement for the DateSlider widget library (com.googlecode.android.widgets.DateSlider),
// which can't be had here: a dialog with a date and a time picker and a button that hands the
// chosen moment to its OnDateSetListener.
package com.googlecode.android.widgets.DateSlider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class DateSlider extends Dialog {
	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	protected final OnDateSetListener onDateSetListener;
	protected final Calendar time;
	protected DatePicker datePicker;
	protected TimePicker timePicker;

	public DateSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context);
		onDateSetListener = listener;
		time = (Calendar) initialTime.clone();
	}

	protected int getMinuteInterval() {
		return 1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		datePicker = new DatePicker(getContext());
		datePicker.updateDate(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH));
		timePicker = new TimePicker(getContext());
		timePicker.setIs24HourView(true);
		timePicker.setHour(time.get(Calendar.HOUR_OF_DAY));
		timePicker.setMinute(time.get(Calendar.MINUTE));
		Button set = new Button(getContext());
		set.setId(android.R.id.button1);
		set.setText(android.R.string.ok);
		set.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int interval = getMinuteInterval();
				time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getHour(), timePicker.getMinute() / interval * interval, 0);
				if (onDateSetListener != null)
					onDateSetListener.onDateSet(DateSlider.this, time);
				dismiss();
			}
		});
		layout.addView(datePicker);
		layout.addView(timePicker);
		layout.addView(set);
		setContentView(layout);
	}
}
