// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): a labeled EditText; typing writes the model and model
// changes are shown in the text.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

public class EditTextController extends LabeledFieldController {

	private final String placeholder;
	private final int inputType;
	private EditText editText;

	public EditTextController(Context ctx, String name, String labelText, String placeholder, boolean isRequired) {
		this(ctx, name, labelText, placeholder, isRequired, InputType.TYPE_CLASS_TEXT);
	}

	public EditTextController(Context ctx, String name, String labelText, String placeholder, boolean isRequired,
			int inputType) {
		super(ctx, name, labelText, isRequired);
		this.placeholder = placeholder;
		this.inputType = inputType;
	}

	public EditText getEditText() {
		getView();
		return editText;
	}

	@Override
	protected View createFieldView() {
		editText = new EditText(getContext());
		editText.setInputType(inputType);
		editText.setHint(placeholder);
		refresh();
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				getModel().setValue(getName(), s.toString());
			}
		});
		return editText;
	}

	/**
	 * Leaves the text (and the cursor) alone when it already shows the model value.
	 */
	@Override
	public void refresh() {
		Object value = getModel().getValue(getName());
		String text = value != null ? value.toString() : "";
		if (!text.equals(editText.getText().toString())) {
			editText.setText(text);
		}
	}
}
