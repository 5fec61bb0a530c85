/*
 * Form field for the nexusdialog form library that shows the model value stored under its field
 * name as text. Taps on the text are forwarded to a listener given at construction.
 * createFieldView inflates and fills the view once, and refresh later re-reads the model value
 * into the same view.
 */
package com.veltario.solutions.ihm.form;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.veltario.solutions.ihm.R;
import com.github.dkharrat.nexusdialog.controllers.LabeledFieldController;

public class ClickableElement extends LabeledFieldController {
	private View.OnClickListener clickListener;

	public ClickableElement(Context ctx, String fieldName, String title, View.OnClickListener onClickListener) {
		super(ctx, fieldName, title, false);
		this.clickListener = onClickListener;

	}

	@Override
	protected View createFieldView() {
		TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.form_clickable_element, null);
		refresh(textView);
		textView.setTag(getName());

		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				clickListener.onClick(v);

			}
		});
		return textView;
	}

	private TextView getTextView() {
		return (TextView) getView().findViewById(R.id.value_text);
	}

	private void refresh(TextView textView) {

		Object value = getModel().getValue(getName());
		// A null model value shows as empty text rather than the string "null".
		textView.setText(value != null ? value.toString() : "");

	}

	@Override
	public void refresh() {
		refresh(getTextView());
	}

}
