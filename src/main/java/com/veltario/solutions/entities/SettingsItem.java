package com.veltario.solutions.entities;

/**
 * One entry of an item's action menu. hasNext is true when the entry opens another screen.
 */
public class SettingsItem {

	private String title;
	private boolean hasNext;

	public SettingsItem(String title, boolean hasNext) {

		this.title = title;
		this.hasNext = hasNext;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isHasNext() {
		return hasNext;
	}
}
