/*
 * Shows a modal FAQ dialog built from the faq layout, with contactFaq choosing between the general
 * text and title and the contact variant.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

public class Faq {
	private Faq() {}

	public static void show(Context context, boolean contactFaq)
	{
		// The layout is inflated with the dialog style theme so that its views match the dialog.
		ContextThemeWrapper sampleContext = new ContextThemeWrapper(context, R.style.PTV_Style_Dialog);
		View root = View.inflate(sampleContext, R.layout.faq, null);
		AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(context);
		builder.setView(root);
		final AlertDialog alertDialog = builder.create();
		// The OK listener is empty, so the button only closes the dialog, as alert dialog buttons
		// do by default.
		alertDialog.setButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		TextView tv = (TextView)root.findViewById(R.id.faqTextView);

		if (contactFaq){
			tv.setText(R.string.popup_faq_contact);
			alertDialog.setTitle(R.string.dlg_settings_faq_contact);
		} else {
			tv.setText(R.string.popup_faq);
			alertDialog.setTitle(R.string.dlg_settings_faq);
		}

		alertDialog.show();
	}

}
