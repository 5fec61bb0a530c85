package com.veltario.solutions.ihm;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.github.dkharrat.nexusdialog.FormController;
import com.github.dkharrat.nexusdialog.FormModel;
import com.github.dkharrat.nexusdialog.controllers.EditTextController;
import com.github.dkharrat.nexusdialog.controllers.FormElementController;
import com.github.dkharrat.nexusdialog.controllers.FormSectionController;

/**
 * Base of the form screens: shows the form_activity layout and builds the form once the
 * subclass's onCreate has run, since initForm reads what that onCreate loads (intent extras,
 * list fields). The form's values live in getModel(), keyed by field name.
 */
public abstract class BPAFormActivity extends BPAFragmentActivity {

	private FormController formController;
	private boolean formBuilt = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_activity);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		formController = new FormController(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (!formBuilt) {
			formBuilt = true;
			initForm();
			recreateViews();
		}
	}

	/**
	 * Adds the form's sections to the model; called once, after onCreate.
	 */
	protected abstract void initForm();

	public FormController getFormController() {
		return formController;
	}

	public FormModel getModel() {
		return formController.getModel();
	}

	protected void addSection(FormSectionController section) {
		formController.addSection(section);
	}

	/**
	 * Puts the sections' views into the form container. A subclass that listens to focus changes
	 * is told about its edit fields.
	 */
	protected void recreateViews() {
		formController.recreateViews((ViewGroup) findViewById(R.id.form_elements_container));
		if (this instanceof View.OnFocusChangeListener) {
			for (FormSectionController section : formController.getSections()) {
				for (FormElementController element : section.getElements()) {
					if (element instanceof EditTextController) {
						((EditTextController) element).getEditText().setOnFocusChangeListener((View.OnFocusChangeListener) this);
					}
				}
			}
		}
	}
}
