package com.veltario.solutions.utils;

/**
 * Interface for eventual communication between current fragment and its activity
 * 
 * 
 */
public interface IBPAFragmentActivityListener {
	/**
	 * Called by a fragment on its activity after an item is deleted.
	 */
	public void onItemDeleted();

}
