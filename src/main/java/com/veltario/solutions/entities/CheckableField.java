/*
 * Wraps a Field in a serializable item with a checked flag, which the sole constructor sets from
 * its argument.
 */
package com.veltario.solutions.entities;

public class CheckableField extends BPAItemBase{

	private Field field;
	private boolean isChecked = true;
	
	 /**
	  * Fixes the serialized class identity.
	  */
	 private static final long serialVersionUID = 7351789233646092703L;
	
	
	public CheckableField(boolean checked){
		
		this.isChecked = checked;
		
	}
	
	public Field getField() {
		return field;
	}
	public void setField(Field field) {
		this.field = field;
	}
	public boolean isChecked() {
		return isChecked;
	}
	public void setChecked(boolean checked) {
		this.isChecked = checked;
	}
	
}
