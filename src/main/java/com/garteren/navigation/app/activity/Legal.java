/*
 * Shows the legal information in a modal dialog built through AlertDialogFactory, with a single OK
 * button.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

public class Legal {
    /**
     * Private constructor, since only the static show method is used.
     */
    private Legal() {
    }

    static public void show(Context context) {
        // Inflates the content under the dialog style theme so its widgets take that styling.
        View view = View.inflate(new ContextThemeWrapper(context, R.style.PTV_Style_Dialog),
                R.layout.dialog_legal, null);
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(context);
        builder.setView(view);
        AlertDialog dlg = builder.create();
        // The listener is empty, so OK only closes the dialog.
        dlg.setButton(context.getString(R.string.general_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dlg.setTitle(R.string.dlg_settings_legal_title);
        dlg.show();
    }
}
