// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): a labeled, read-only text showing the model value.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ValueController extends LabeledFieldController {

	private TextView valueText;

	public ValueController(Context ctx, String name, String labelText) {
		super(ctx, name, labelText, false);
	}

	@Override
	protected View createFieldView() {
		valueText = new TextView(getContext());
		refresh();
		return valueText;
	}

	@Override
	public void refresh() {
		Object value = getModel().getValue(getName());
		valueText.setText(value != null ? value.toString() : "");
	}
}
