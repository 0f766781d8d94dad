/*
 * Shows a privacy dialog built from the dialog_privacy layout, themed with PTV_Style_Dialog, with
 * a title and an OK button.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

public class Privacy {
	/**
	 * Private constructor; the class is used only through the static show method.
	 */
	private Privacy() {
	}

	public static void show(Context context) {
		View view = View.inflate(
				new ContextThemeWrapper(context, R.style.PTV_Style_Dialog), 
				R.layout.dialog_privacy, null);

		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(context);		
		builder.setView(view);			

		AlertDialog alertDialog = builder.create();	
		// The listener does nothing, so OK simply closes the dialog, as AlertDialog buttons do by
		// default.
		alertDialog.setButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertDialog.setTitle(R.string.dlg_settings_privacy_title);
		alertDialog.show();
	}
}
