package com.garteren.navigation.app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.garteren.navigation.app.activity.BaseActivity;

/**
 * Base of the app's modal dialogs. The activity disables its content while such a dialog is open;
 * the dialog enables it again when it stops.
 */
public class BaseAlertDialog extends AlertDialog {
	/**
	 * The activity showing the dialog
	 */
	protected Activity activity;

	/**
	 * @param context
	 *            The activity showing the dialog
	 */
	public BaseAlertDialog(Context context) {
		super(context);
		// The context must be an Activity; any other Context throws ClassCastException here.
		this.activity = (Activity) context;
	}

	/**
	 * @param context
	 *            The activity showing the dialog
	 * @param theme
	 *            Resource id of the dialog theme
	 */
	public BaseAlertDialog(Context context, int theme) {
		super(context, theme);
		this.activity = (Activity) context;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Runs whenever the dialog stops, whether it closes by a button, by back or from code.
		BaseActivity.enableDisableActivity(activity, true);
	}
}
