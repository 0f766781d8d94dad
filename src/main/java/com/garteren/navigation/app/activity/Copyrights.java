package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

public class Copyrights
{
	/**
	 * The private constructor leaves the static show method as the only entry point.
	 */
	private Copyrights() {};
	  
	public static void show(Context context)
	{
		View copyrightsView = View.inflate(
				new ContextThemeWrapper(context, R.style.PTV_Style_Dialog),
				R.layout.copyright, null);

		AlertDialog.Builder dlgBuilder = AlertDialogFactory.createAlertDialogBuilder(context);
		
		dlgBuilder.setView(copyrightsView);
				
		final AlertDialog dlg = dlgBuilder.create();

		// The listener is empty because an AlertDialog button dismisses the dialog on its own.
		dlg.setButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		
		dlg.setTitle(R.string.dlg_settings_copyright);
		dlg.show();
	}
}
