/*
 * Holds a title with a list of BPAGroup objects; the no-argument constructor leaves both null, and
 * getCollection returns the stored list itself rather than a copy.
 */
package com.veltario.solutions.entities;

import java.util.ArrayList;

public class BPAGroupCollection {

	
	private String title;
	private ArrayList<BPAGroup> collection;
	
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ArrayList<BPAGroup> getCollection() {
		return collection;
	}
	public void setCollection(ArrayList<BPAGroup> collection) {
		this.collection = collection;
	}
		
	public BPAGroupCollection(String title, ArrayList<BPAGroup> collection){
		
		this.title = title;
		this.collection = collection;
		
	}
	
	
	public BPAGroupCollection(){
		
	}
	
	
}
