package com.veltario.solutions.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Static UI helpers: message dialogs and soft keyboard.
 */
public final class ViewHelper {

	/** The last message dialog shown, kept so it can be dismissed. */
	private static AlertDialog msgDialog;

	private ViewHelper() {

	}

	/**
	 * Shows the message in a dialog that only OK closes.
	 */
	public static void displayMsgInDialog(String msg, Context context) {
		if (context instanceof Activity && ((Activity) context).isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		msgDialog = builder.create();
		msgDialog.show();
	}

	/**
	 * Shows the message in a dialog whose OK button also goes back from the activity.
	 */
	public static void displayMsgInDialogWithBack(String msg, Activity activity) {
		displayMsgInDialogWithBack(null, msg, activity);
	}

	/**
	 * Same as displayMsgInDialogWithBack(String, Activity) with a title.
	 */
	public static void displayMsgInDialogWithBack(String title, String msg, final Activity activity) {
		if (activity.isFinishing())
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				activity.onBackPressed();
			}
		});
		msgDialog = builder.create();
		msgDialog.show();
	}

	public static void dismissMsgDialog() {
		if (msgDialog != null && msgDialog.isShowing())
			msgDialog.dismiss();
	}

	public static void hideKeyBoardFromWindow(Context context, View view) {
		if (view == null)
			return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyBoardOnWindow(Context context, View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}
}
