/*
 * Pairs a BPAView with a checked flag starting false; the view stays null until setView is called.
 */
package com.veltario.solutions.entities;

public class CheckableView {

	private BPAView view;
	private boolean isChecked = false;
	
	public BPAView getView() {
		return view;
	}
	public void setView(BPAView view) {
		this.view = view;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
}
