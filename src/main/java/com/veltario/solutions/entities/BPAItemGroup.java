package com.veltario.solutions.entities;

import java.util.LinkedList;

/**
 * Group holding a single list item (the "Details" group of an item). It is deliberately not a
 * BPAGroup: adapters show the item's fields for this kind of group.
 */
public class BPAItemGroup implements IBPAItem {

	private String title;
	private ListItem listItem;

	public BPAItemGroup(String title, ListItem listItem) {

		this.title = title;
		this.listItem = listItem;
	}

	public ListItem getListItem() {
		return listItem;
	}

	@Override
	public String getID() {
		return listItem.getID();
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public String getBPAType() {
		return null;
	}

	@Override
	public LinkedList<IBPAItem> getGroup_items() {
		return null;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public boolean isFavorite() {
		return false;
	}
}
