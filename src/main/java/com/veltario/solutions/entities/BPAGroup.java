/*
 * Gathers IBPAItem children under a title and type, and is itself an IBPAItem; it reports a null
 * ID and false for section and favorite.
 */
package com.veltario.solutions.entities;

import java.util.LinkedList;

public class BPAGroup implements IBPAItem {

	private IBPAItem parent;
	/**
	 * Starts empty for the no-argument constructor; the other constructors and setGroup_items
	 * store the caller's list reference, so later changes to that list show through here.
	 */
	private LinkedList<IBPAItem> group_items = new LinkedList<IBPAItem>();
	private String title;
	private String type;
	
	public BPAGroup(){
		
	}
	
	/**
	 * parent must be non-null, because its title is read to become this group's title; type stays
	 * null.
	 */
	public BPAGroup(IBPAItem parent, LinkedList<IBPAItem> group_items){
		
		this.setParent(parent);
		this.group_items = group_items;
		this.title = parent.getTitle();
		
	}
	
	public BPAGroup(String title, LinkedList<IBPAItem> group_items, String type){
		
		this.title = title;
		this.group_items = group_items;
		this.type = type;
		
	}
	
	@Override
	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	@Override
	public LinkedList<IBPAItem> getGroup_items() {
		return group_items;
	}

	public void setGroup_items(LinkedList<IBPAItem> group_items) {
		this.group_items = group_items;
	}

	@Override
	public String getBPAType() {
		return this.type;
	}
	
	public void setType(String type){
		
		this.type = type;
		
	}

	@Override
	public String getID() {
		return null;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	public IBPAItem getParent() {
		return parent;
	}

	public void setParent(IBPAItem parent) {
		this.parent = parent;
	}

	@Override
	public boolean isFavorite() {
		return false;
	}

	
}
