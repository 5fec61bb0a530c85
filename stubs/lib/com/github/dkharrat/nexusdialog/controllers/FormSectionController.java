// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): a titled group of form elements, kept in insertion order;
// its view is the section header.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.github.dkharrat.nexusdialog.FormModel;

import java.util.ArrayList;
import java.util.List;

public class FormSectionController extends FormElementController {

	private final String title;
	private final List<FormElementController> elements = new ArrayList<FormElementController>();

	public FormSectionController(Context ctx, String title) {
		super(ctx, title);
		this.title = title;
	}

	public FormElementController addElement(FormElementController element) {
		elements.add(element);
		element.setModel(getModel());
		return element;
	}

	public List<FormElementController> getElements() {
		return elements;
	}

	/**
	 * The section's elements share its model.
	 */
	@Override
	public void setModel(FormModel model) {
		super.setModel(model);
		for (FormElementController element : elements) {
			element.setModel(model);
		}
	}

	@Override
	protected View createView() {
		TextView header = new TextView(getContext());
		header.setText(title);
		return header;
	}

	@Override
	public void refresh() {
	}
}
