package com.veltario.solutions.utils;

import android.content.Context;

/*
 * Application instance singleton allow to access all context accross all classes
 */
public class ApplicationHelper {
	final String TAG = "BPA : " + this.getClass().getSimpleName();
	/**
	 * Stays null until InitApplicationHelper runs, so getInstance() returns null before that.
	 */
	static Context appInstance = null;

		
	public static void InitApplicationHelper(Context app) { appInstance = app;		}
	
	
	public static Context getInstance() {
		return appInstance;
	}
}
