/*
 * Receives connectivity changes from InternetAvailability, plus whether an alert is wanted.
 */
package com.veltario.solutions.utils;

/*
 * Listener for Network availability
 * 
 * 
 */
public interface OnInternetAvailableListener {

	public void onInternetStatusChanged(boolean isAvailable, boolean isAlertRequired);

}
