// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): base of every form element: its name (the model key), the
// model it reads and writes, and its view, created on first use.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;

import com.github.dkharrat.nexusdialog.FormModel;

public abstract class FormElementController {

	private final Context context;
	private final String name;
	private FormModel model;
	private View view;

	protected FormElementController(Context ctx, String name) {
		this.context = ctx;
		this.name = name;
	}

	public Context getContext() {
		return context;
	}

	public String getName() {
		return name;
	}

	public void setModel(FormModel model) {
		this.model = model;
	}

	public FormModel getModel() {
		return model;
	}

	public View getView() {
		if (view == null) {
			view = createView();
		}
		return view;
	}

	protected abstract View createView();

	/**
	 * Shows the model's current value in the view; called once the view exists.
	 */
	public abstract void refresh();
}
