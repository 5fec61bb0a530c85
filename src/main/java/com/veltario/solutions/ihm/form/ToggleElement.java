/*
 * Form field that shows a toggle button whose checked state comes from the model value stored
 * under its field name. Check changes are passed to a listener given at construction.
 * createFieldView inflates the button and sets its first state, and refresh re-reads the model
 * later; nothing here writes the new state back to the model.
 */
package com.veltario.solutions.ihm.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.veltario.solutions.ihm.R;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;

public class ToggleElement extends LabeledFieldController {
	private CompoundButton.OnCheckedChangeListener checkedListener;

	public ToggleElement(Context ctx, String fieldName, String title, CompoundButton.OnCheckedChangeListener onCheckedListener) {
		super(ctx, fieldName, title, false);
		this.checkedListener = onCheckedListener;

	}

	@Override
	protected View createFieldView() {
		ToggleButton toggleButton = (ToggleButton) LayoutInflater.from(getContext()).inflate(R.layout.form_toggle_element, null);
		// The first state is set before the listener is attached, so that first setChecked never
		// reaches the caller's listener; a later refresh() that changes the state does reach it.
		refresh(toggleButton);
		toggleButton.setTag(getName());

		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				checkedListener.onCheckedChanged(buttonView, isChecked);

			}
		});
		return toggleButton;
	}

	private ToggleButton getToggleButton() {
		return (ToggleButton) getView().findViewById(R.id.toggle);
	}

	private void refresh(ToggleButton toggleButton) {

		Object value = getModel().getValue(getName());
		// Only a value whose text is "Yes" in any letter case checks the button; null, "No" or any
		// other text leaves it unchecked.
		toggleButton.setChecked(value != null ? value.toString().equalsIgnoreCase("Yes") : false);

	}

	@Override
	public void refresh() {
		refresh(getToggleButton());
	}

}
