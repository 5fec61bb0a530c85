// Stand-in for NexusDialog (com.github.dkharrat.nexusdialog), written for this app from its own call sites (only the
// members it and BPAFormActivity use): the values of a form, keyed by field name. Setting a value
// tells the listeners (the FormController) which refresh the row showing it.
package com.github.dkharrat.nexusdialog;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

public class FormModel {

	private final Map<String, Object> values = new HashMap<String, Object>();
	private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	/**
	 * Returns null for a name that was never set.
	 */
	public Object getValue(String name) {
		return values.get(name);
	}

	/**
	 * Listeners are told only when the value really changes.
	 */
	public void setValue(String name, Object newValue) {
		Object oldValue = values.put(name, newValue);
		changeSupport.firePropertyChange(name, oldValue, newValue);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		changeSupport.addPropertyChangeListener(listener);
	}
}
