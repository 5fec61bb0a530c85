/*
 * Builds a date picker above a time picker, both set from the inherited mTime, and copies their
 * values back into mTime when Set is pressed. createPickers runs while the dialog is created, and
 * readPickers depends on the two picker fields it fills, so readPickers only works after the
 * dialog has been shown.
 */
package com.veltario.solutions.ihm.datetimeslider;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * DateSlider picking a date and a time of day, starting at initialTime. A non-null minTime is the
 * earliest date that can be picked.
 */
public class DateTimeSlider extends DateSlider {

	/**
	 * May be null, in which case the date picker keeps its own lower bound.
	 */
	private final Calendar minTime;
	private DatePicker datePicker;
	private TimePicker timePicker;

	public DateTimeSlider(Context context, OnDateSetListener l, Calendar initialTime, Calendar minTime) {
		super(context, l, initialTime);
		this.minTime = minTime;
	}

	@Override
	protected View createPickers() {
		LinearLayout pickers = new LinearLayout(getContext());
		pickers.setOrientation(LinearLayout.VERTICAL);

		datePicker = new DatePicker(getContext());
		if (minTime != null) {
			// Only the date part limits the choice, since the time picker has no bound.
			datePicker.setMinDate(minTime.getTimeInMillis());
		}
		datePicker.updateDate(mTime.get(Calendar.YEAR), mTime.get(Calendar.MONTH), mTime.get(Calendar.DAY_OF_MONTH));

		timePicker = new TimePicker(getContext());
		// Follows the device's 12/24-hour setting.
		timePicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		timePicker.setCurrentHour(mTime.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(mTime.get(Calendar.MINUTE));

		pickers.addView(datePicker);
		pickers.addView(timePicker);
		return pickers;
	}

	@Override
	protected void readPickers() {
		// Both DatePicker and Calendar count months from 0, so the month passes straight through;
		// the six-argument set also zeroes the seconds.
		mTime.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
				timePicker.getCurrentMinute(), 0);
		// set(...) leaves milliseconds untouched, so any left over from initialTime are cleared
		// here.
		mTime.set(Calendar.MILLISECOND, 0);
	}
}
