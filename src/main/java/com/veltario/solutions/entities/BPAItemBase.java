/*
 * Serializable base item that stores an ID, title, type, favorite flag and last-update text; its
 * fields are package-visible, so subclasses in this package such as Choice assign them directly.
 */
package com.veltario.solutions.entities;

import java.io.Serializable;
import java.util.LinkedList;

public class BPAItemBase implements IBPAItem, Serializable{
	String ID;
	String Title;
	String BPAType;
	boolean itemFavorite = false;
	String LastUpdate;
	
	public BPAItemBase(){

	}

	public BPAItemBase(String ID, String Title, boolean itemFavorite){
		
		this.ID = ID;
		this.Title= Title;
		this.itemFavorite = itemFavorite;
		
		}
	
	public String getLastUpdate() {
		return LastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		LastUpdate = lastUpdate;
	}

	public void setItemFavorite(boolean itemfavorite){
		
		this.itemFavorite = itemfavorite;
		
	}
	
	public void setTitle(String title){
		this.Title = title;
	}
	
	public String getTitle() {
		return Title;
	}
	/**
	 * A plain item has no children, so this returns null; callers walking IBPAItem trees must
	 * check for null.
	 */
	@Override
	public LinkedList<IBPAItem> getGroup_items() {
		return null;
	}
	
	public void setID(String id){
		this.ID = id;
	}
	
	public String getID() {
		return ID;
	}
	
	public void setBPAtype(String bpa_type){
		this.BPAType = bpa_type;
	}

	@Override
	public String getBPAType() {
		return BPAType;
	}

	
	@Override
	public boolean isSection() {
		return false;
	}

	public boolean isFavorite(){
		
		return itemFavorite;
		
	}
	
	/**
	 * Example: ID "7" and Title "A" with nothing else set gives "ID 7\n Title A\n TYPE null\n
	 * LastUpdate null".
	 */
	@Override
	public String toString(){
	
		return "ID " + ID + "\n Title " + Title + "\n TYPE " + BPAType + "\n LastUpdate " + LastUpdate;
	}
	
}
