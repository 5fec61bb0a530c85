/*
 * Common view of items: id, title, type text, grouped children, section and favorite flags.
 */
package com.veltario.solutions.entities;

import java.util.LinkedList;

public interface IBPAItem
{
	public String getID();
	
	public String getTitle();
	
	public String getBPAType();

	public LinkedList<IBPAItem> getGroup_items();

	public boolean isSection();

	public boolean isFavorite();
}
