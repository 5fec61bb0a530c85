package com.veltario.solutions.entities;

import java.util.LinkedHashMap;

/**
 * A SharePoint list item. Its attributes are keyed by the "ows_"-prefixed field name, in the order
 * they were set.
 */
public class ListItem extends BPAItemBase {

	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	private String listID;
	private String viewsID;

	public ListItem() {

	}

	public LinkedHashMap<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Stores the attribute. "ows_ID" also sets the item ID and "ows_Title" its title.
	 */
	public void setProperty(String key, String value) {

		attributes.put(key, value);
		if (key.equals("ows_ID"))
			setID(value);
		else if (key.equals("ows_Title"))
			setTitle(value);
	}

	public String getListID() {
		return listID;
	}

	public void setListID(String listID) {
		this.listID = listID;
	}

	public void setViewsID(String viewsID) {
		this.viewsID = viewsID;
	}
}
