/*
 * Sign-in screen. It prefills the credentials saved in preferences when "remember" was on, then
 * logs in through LoadSites. The connect button and the keyboard Done action both go through
 * onConnectClicked. That method stores the credentials according to the checkbox, then runs
 * getSites with the username and password. A String result is treated as an error message and
 * shown in a dialog. Any other result records the login time, opens HomeActivity and finishes this
 * activity. onPause stores the fields again, so edits survive leaving the screen.
 */
package com.veltario.solutions.ihm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltario.solutions.com.LoadSites;
import com.veltario.solutions.utils.BPAPrefsManager;
import com.veltario.solutions.utils.ViewHelper;

import java.util.Date;

public class Login extends Activity {

	private EditText login_edit ;
	private EditText pwd_edit ;
	private CheckBox remember_checkbox ;

	private Button connectBtn ;
	private TextView register;
	private LinearLayout loader ;

	private TextView version ;

	private Dialog msgDialog = null ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);


		TextView loadingTxt = (TextView) findViewById(R.id.loadingTxt);
		loader =(LinearLayout) findViewById(R.id.loader_container);
		loadingTxt.setText(R.string.connecting);
		// Raised above the form so the loader covers it while a request runs.
		loader.bringToFront();
		connectBtn = (Button) findViewById(R.id.connect_btn);

		connectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onConnectClicked();



			}

		});

		register = (TextView) findViewById(R.id.register);
		version = (TextView) findViewById(R.id.version);
		// Shows the app's version name. If the package lookup fails, the label keeps its layout
		// text.
		try {
			String txt_version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText(txt_version);
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}

		register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				startActivity(  new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/Account/Register")));

			}
		});


		login_edit = (EditText)findViewById(R.id.usernameEt);
		pwd_edit = (EditText)findViewById( R.id.passwordEt);
		remember_checkbox = (CheckBox)findViewById(R.id.rememberCheck);

		//Remember Login 

		boolean isRem  = BPAPrefsManager.getInstance(this).isRememberLogin();

		String user = BPAPrefsManager.getInstance(this).getUsername();
		String pass = BPAPrefsManager.getInstance(this).getPassword();

		remember_checkbox.setChecked(isRem);

		// Fields are only prefilled when the remember flag is set, even if values are stored.
		if (isRem ) {
			login_edit.setText(user);
			pwd_edit.setText(pass);
		}

		pwd_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) { 
				boolean handled = false;
				// Only the Done action submits. Other actions return false so the system handles
				// them.
				if (actionId == EditorInfo.IME_ACTION_DONE) { 


					onConnectClicked();

					handled = true;
				} 
				return handled;
			}
		}); 

	}

	public void onConnectClicked(){

		ViewHelper.hideKeyBoardFromWindow(this, pwd_edit);

		String username = login_edit.getText().toString();
		String password = pwd_edit.getText().toString();
		boolean isRemember = remember_checkbox.isChecked();

		Log.i("", "username = "+username) ;

		// Credentials are stored before the request starts, whatever its outcome.
		saveCredentialsIfNeeded(username, password, isRemember);
		new getSites(Login.this).execute(username,password);


	}

	/**
	 * The flag is always written. When it is false, the stored username and password are left as
	 * they are.
	 */
	private void saveCredentialsIfNeeded(String username , String password , boolean isRemember){

		BPAPrefsManager.getInstance(this).setRememberLogin(isRemember);
		if (isRemember){

			BPAPrefsManager.getInstance(this).setUsername(username);
			BPAPrefsManager.getInstance(this).setPassword(password);
		}

	}


	private class getSites extends LoadSites{

		public getSites(Context context) {
			super(context, true);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Disabled while the request runs so it cannot be submitted twice. It is re-enabled in
			// onPostExecute on both success and error.
			connectBtn.setEnabled(false);
			loader.setVisibility(View.VISIBLE);

		}

		@Override
		protected void onPostExecute(Object result) {


			loader.setVisibility(View.GONE);
			// LoadSites reports failure as a String message.
			if (result instanceof String) {

				String message = (String)result;
				displayErrorLoginDialog(message);
			}else {

				// Milliseconds since the epoch.
				BPAPrefsManager.getInstance(Login.this).setLastLoginTime(new Date().getTime());
				Intent i = new Intent(Login.this,HomeActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.up_in,R.anim.up_out);
				// Finishing removes the login screen, so pressing back from home does not return
				// here.
				finish();
			}
			connectBtn.setEnabled(true);


		}
	}

	/**
	 * Not cancelable, so the user has to press OK, which just closes the dialog.
	 */
	private void displayErrorLoginDialog(String error_msg ){

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setMessage(error_msg).setCancelable(false).setIcon(android.R.drawable.ic_dialog_alert)

		.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int id) {


			}

		});

		// Kept in a field so onDestroy can dismiss it if it is still showing.
		msgDialog = alertDialogBuilder.create();
		msgDialog.show();

		// The message view only exists once the dialog is shown, so centring happens after show().
		TextView txt = (TextView)msgDialog.findViewById(android.R.id.message);
		txt.setGravity(Gravity.CENTER);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Reads the current field contents so that saveCredentialsIfNeeded stores what is on
		// screen when the activity pauses.
		String username = login_edit.getText().toString();
		String password = pwd_edit.getText().toString();
		boolean isRemember = remember_checkbox.isChecked();

		saveCredentialsIfNeeded(username, password, isRemember);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (msgDialog != null && msgDialog.isShowing()) {
			msgDialog.dismiss();
		}
	}


}
