// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): a form row made of a label and a field view that subclasses
// create.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class LabeledFieldController extends FormElementController {

	private final String labelText;
	private final boolean isRequired;

	public LabeledFieldController(Context ctx, String name, String labelText, boolean isRequired) {
		super(ctx, name);
		this.labelText = labelText;
		this.isRequired = isRequired;
	}

	@Override
	protected View createView() {
		LinearLayout row = new LinearLayout(getContext());
		row.setOrientation(LinearLayout.VERTICAL);
		TextView label = new TextView(getContext());
		label.setText(isRequired ? labelText + " *" : labelText);
		row.addView(label);
		row.addView(createFieldView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return row;
	}

	/**
	 * Called once, when the row is built; the model is already set.
	 */
	protected abstract View createFieldView();
}
