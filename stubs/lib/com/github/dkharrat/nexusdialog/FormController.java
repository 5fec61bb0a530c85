// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): holds the model and the sections of a form, builds their
// views into a container, and refreshes the element named by each model change.
package com.github.dkharrat.nexusdialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.github.dkharrat.nexusdialog.controllers.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class FormController {

	private final Context context;
	private final FormModel model = new FormModel();
	private final List<FormSectionController> sections = new ArrayList<FormSectionController>();

	public FormController(Context context) {
		this.context = context;
		model.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				FormElementController element = getElement(event.getPropertyName());
				if (element != null) {
					// Builds the row first if needed, so refresh() always has a view to fill.
					element.getView();
					element.refresh();
				}
			}
		});
	}

	public FormModel getModel() {
		return model;
	}

	public void addSection(FormSectionController section) {
		sections.add(section);
		section.setModel(model);
	}

	public List<FormSectionController> getSections() {
		return sections;
	}

	public FormElementController getElement(String name) {
		for (FormSectionController section : sections) {
			for (FormElementController element : section.getElements()) {
				if (element.getName().equals(name)) {
					return element;
				}
			}
		}
		return null;
	}

	/**
	 * Replaces the container's content with each section's header followed by its elements' rows.
	 */
	public void recreateViews(ViewGroup container) {
		container.removeAllViews();
		for (FormSectionController section : sections) {
			addView(container, section.getView());
			for (FormElementController element : section.getElements()) {
				addView(container, element.getView());
			}
		}
	}

	private void addView(ViewGroup container, View view) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
	}
}
