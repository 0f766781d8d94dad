/*
 * Moves the home or office mark from the currently stored station to a new one, and asks the user
 * to confirm such a replacement. Each define method clears the flag on the previous holder, flags
 * the new station, stores it through the shared UserDataAccess and shows a toast. The ask methods
 * only open a Yes/No dialog whose Yes listener comes from the caller.
 */
package com.garteren.navigation.app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.Toast;

import com.garteren.navigation.app.R;
import com.garteren.navigation.segin.Station;
import com.garteren.navigation.segin.UserDataAccess;
import com.garteren.navigation.segin.exception.DiskFullException;

/**
 * Sets an office/home destination for a given station.
 *
 */
public class DestinationHandler {

    private Activity activity;
    private Resources resources;
    private UserDataAccess userDataAccess;

    public DestinationHandler (Context context, UserDataAccess userDataAccess_) {
        userDataAccess = userDataAccess_;
        // The context must be an Activity, otherwise this cast throws ClassCastException; the
        // activity hosts the toasts and dialogs.
        activity = (Activity) context;
        resources = context.getResources();
    }

    public void defineNewOfficeDestination(Station station) throws DiskFullException {
        Station lastOfficeStation = userDataAccess.getOfficeDestination();
        // An empty name on the returned station means no office is set, so there is no previous
        // flag to clear.
        if (lastOfficeStation.getName().length() > 0) {
            lastOfficeStation.setIsOffice(false);
            // The previous holder is updated before the new station is flagged; if a storage call
            // throws DiskFullException, the remaining steps, toast included, are skipped.
            userDataAccess.modifyDestinationState(lastOfficeStation);
        }
        station.setIsOffice(true);
        userDataAccess.addDestination(station);
        userDataAccess.modifyDestinationState(station);
        String s = resources.getString(R.string.dlg_startNavigationOfficeChanced);
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    public void defineNewHomeDestination(Station station) throws DiskFullException {
        Station lastHomeStation = userDataAccess.getHomeDestination();
        // Same sequence as the office variant, using the home flag.
        if (lastHomeStation.getName().length() > 0) {
            lastHomeStation.setIsHome(false);
            userDataAccess.modifyDestinationState(lastHomeStation);
        }
        station.setIsHome(true);
        userDataAccess.addDestination(station);
        userDataAccess.modifyDestinationState(station);
        String s = resources.getString(R.string.dlg_startNavigationHomeChanced);
        Toast.makeText(activity, s, Toast.LENGTH_LONG).show();
    }

    public void askForReplaceHomeDestination(DialogInterface.OnClickListener listener) {
        showYesNoDialog(listener,
                resources.getString(R.string.contextmenu_new_Home),
                resources.getString(R.string.contextmenu_new_Home_Destination)
        );
    }

    public void askForReplaceOfficeDestination(DialogInterface.OnClickListener listener) {
        showYesNoDialog(listener,
                resources.getString(R.string.contextmenu_new_Office),
                resources.getString(R.string.contextmenu_new_Office_Destination)
        );
    }

    public void showYesNoDialog(DialogInterface.OnClickListener listener, String title, String message) {
        AlertDialog.Builder builder = AlertDialogFactory.createAlertDialogBuilder(activity, title, message);
        // Only Yes runs the caller's listener; No gets an empty listener, so the dialog just
        // closes.
        builder.setPositiveButton(R.string.general_yes, listener);
        builder.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.create().show();
    }
}
