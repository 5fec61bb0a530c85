/*
 * Shows a fading splash image and starts the sync timer, then after a fixed wait opens Login or
 * Home and finishes. The wait runs in an AsyncTask started from onCreate. A back press during the
 * wait only sets a flag, which the task reads after sleeping, and the splash then closes without
 * opening anything.
 */
package com.veltario.solutions.ihm;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.veltario.solutions.com.SyncManager;
import com.veltario.solutions.utils.BPAFonts;
import com.veltario.solutions.utils.BPAPrefsManager;

import java.util.Date;

public class SplashScreen  extends Activity{

	private static String TAG = SplashScreen.class.getName();
	/**
	 * This is multiplied by 1000 before sleeping, so 2 gives a 2000 ms wait.
	 */
	private static long SLEEP_TIME = 2;	// Splash duration in seconds
	ImageView appTitle;
	Animation fade_in, fade_out;
	boolean isBackPressed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		BPAFonts.InitBPAFonts(this);//init fonts
		
		// start sync timer
		SyncManager.getInstance(this).startSyncTimer();
		
		appTitle=(ImageView) findViewById(R.id.appTitle);
		fade_in = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

		asyncLauncher.execute();
	}

	AsyncTask<Void, Void, Boolean> asyncLauncher = new AsyncTask<Void, Void, Boolean>() {

		@Override
		protected void onPreExecute()
		{
			appTitle.startAnimation(fade_in);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try
			{
				Thread.sleep(SLEEP_TIME*1000);
			}
			catch (Exception e)
			{
				Log.e(TAG, e.getMessage());
			}

			// isBackPressed is read only after the sleep, so a back press at any point during the
			// wait is seen.
			return isBackPressed;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			appTitle.startAnimation(fade_out);

			if(result){
				finish();
			}else {
				Intent intent = new Intent(SplashScreen.this, HomeActivity.class);

				// The current time in milliseconds is passed to shouldLogin, and a true answer
				// swaps the target to Login.
				if(BPAPrefsManager.getInstance(SplashScreen.this).shouldLogin(new Date().getTime()))
					intent = new Intent(SplashScreen.this, Login.class);

				startActivity(intent);
				finish();
				// This is called right after finish so that the exit uses these animations.
				overridePendingTransition(R.anim.left_in, R.anim.left_out);
			}
		}
	};

	@Override
	protected void onDestroy()
	{
		// cancel(false) lets a running sleep end, but then onCancelled runs instead of
		// onPostExecute.
		super.onDestroy();
		// A splash recreated on rotation runs a task of its own, so this one must not open the
		// next screen too.
		asyncLauncher.cancel(false);
	}

	@Override
	public void onBackPressed()
	{
		// super is not called, so back never closes the splash directly; it only takes effect when
		// the wait ends.
		isBackPressed=true;
	}
}
