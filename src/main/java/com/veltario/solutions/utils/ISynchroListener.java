package com.veltario.solutions.utils;

/**
 * Listener notified when a synchronization starts and finishes
 * 
 * 
 */
public interface ISynchroListener {

	/**
	 * Pair of callbacks announcing the start and end of a synchronization.
	 */
	public void onSyncStarted();
	public void onSyncFinished();

}
