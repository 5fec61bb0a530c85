package com.veltario.solutions.ihm.datetimeslider;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.Calendar;

/**
 * Dialog for picking a moment: the pickers a subclass builds, then Set and Cancel buttons. Set
 * hands the picked time to the listener and closes the dialog; the pickers keep their state for
 * the next showing.
 */
public abstract class DateSlider extends Dialog {

	public interface OnDateSetListener {
		void onDateSet(DateSlider view, Calendar selectedDate);
	}

	private final OnDateSetListener onDateSetListener;
	protected final Calendar mTime;

	public DateSlider(Context context, OnDateSetListener l, Calendar initialTime) {
		super(context);
		onDateSetListener = l;
		mTime = (Calendar) initialTime.clone();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(createPickers());

		LinearLayout buttons = new LinearLayout(getContext());
		Button set = new Button(getContext());
		set.setText(android.R.string.ok);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				readPickers();
				onDateSetListener.onDateSet(DateSlider.this, getTime());
				dismiss();
			}
		});
		Button cancel = new Button(getContext());
		cancel.setText(android.R.string.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.addView(set, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		layout.addView(buttons);

		// Date and time pickers together are taller than small screens.
		ScrollView scroll = new ScrollView(getContext());
		scroll.addView(layout);
		setContentView(scroll);
	}

	public void setDialogTitle(String title) {
		setTitle(title);
	}

	/**
	 * The picked time, a copy.
	 */
	public Calendar getTime() {
		return (Calendar) mTime.clone();
	}

	/**
	 * Builds the pickers, showing mTime.
	 */
	protected abstract View createPickers();

	/**
	 * Copies the pickers' values into mTime.
	 */
	protected abstract void readPickers();
}
