// Small working replacement for the DateSlider widget library: the DateSlider that picks a date
// and a time in steps of MINUTEINTERVAL minutes.
package com.googlecode.android.widgets.DateSlider;

import android.content.Context;

import java.util.Calendar;

public class DateTimeSlider extends DateSlider {
	public static int MINUTEINTERVAL = 1;

	public DateTimeSlider(Context context, OnDateSetListener listener, Calendar initialTime) {
		super(context, listener, initialTime);
	}

	@Override
	protected int getMinuteInterval() {
		return MINUTEINTERVAL;
	}
}
