package com.veltario.solutions.ihm;

import android.app.Application;

import com.veltario.solutions.utils.ApplicationHelper;

/**
 * The app's start: SoapHelper and SyncManager read ApplicationHelper.getInstance().
 */
public class BPAApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationHelper.InitApplicationHelper(this);
	}
}
