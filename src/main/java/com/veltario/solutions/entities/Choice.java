/*
 * Item subclass adding field, list and site ids to the inherited ID and Title, for one choice
 * value.
 */
package com.veltario.solutions.entities;

public class Choice extends BPAItemBase{
	
	private String field_id;
	
	private String list_id;
	
	private String site_id;

	/**
	 * Writes the inherited ID and Title fields directly; itemFavorite stays false, and BPAType and
	 * LastUpdate stay null.
	 */
	public Choice(String id, String title,String field_id, String list_id, String site_id) {

		this.ID = id;
		this.Title = title;
		this.field_id = field_id;
		this.list_id = list_id;
		this.site_id = site_id;
		
	}
	
	public Choice (){
		
	}
	
	public String getField_id() {
		return field_id;
	}

	public void setField_id(String field_id) {
		this.field_id = field_id;
	}

	public String getList_id() {
		return list_id;
	}

	public void setList_id(String list_id) {
		this.list_id = list_id;
	}

	public String getSite_id() {
		return site_id;
	}

	public void setSite_id(String site_id) {
		this.site_id = site_id;
	}

}
