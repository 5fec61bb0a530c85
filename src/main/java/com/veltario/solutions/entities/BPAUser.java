/*
 * Item subclass whose setTitle override writes the inherited Title field directly.
 */
package com.veltario.solutions.entities;

public class BPAUser extends BPAItemBase {

	
	@Override
	public void setTitle(String title){
	    Title = title;
	}
	
}
