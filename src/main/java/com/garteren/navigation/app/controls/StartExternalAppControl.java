package com.garteren.navigation.app.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.sdk.JunctionType;
import com.garteren.navigation.sdk.NavigationInformation;
import com.garteren.navigation.segin.ExternalAppIntent;
import com.garteren.navigation.segin.Kernel;

/**
 * Button in the navigation view that launches an external app configured in the preferences.
 */
public class StartExternalAppControl extends NavigationControl {

    /**
     * Fixed at construction from the preferences; later preference changes do not update it.
     */
    boolean visible;
    private Activity activity;
    private Button buttonStartDestinationApp;
    private SharedPreferences preferences;
    private String destinationAppIntent;
    private String destinationAppClass;

    private boolean destinationAppEnabled = false;

    private String destinationAppText = "";


    /**
     * Construct a new control for starting application that can start external apps also not
     * belonging to the routing application package
     * @param activity activity, where the control should be displayed
     */
    public StartExternalAppControl(Activity activity) {
        super(activity);
        this.activity = activity;
        // The base class field main holds the button; it stays hidden until the checks below allow
        // it.
        main = activity.findViewById(R.id.startDestinationApp);
        main.setVisibility(View.GONE);
        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        initializeStartDestinationButton();
    }


    /**
     * depending on junction event show control
     */
    public void onJunction(int junction) {
        // Only when the app is configured does the junction type switch the button: shown for an
        // undefined junction, hidden for any other.
        if (visible) {
            if (JunctionType.UNDEFINED == JunctionType.fromValue(junction))
                main.setVisibility(View.VISIBLE);
            else
                main.setVisibility(View.GONE);
        }
    }


    /**
     * The preferences must be read before the text and the visibility are set below.
     */
    private void initializeStartDestinationButton() {
        readStartDestinationAppInformation();

        buttonStartDestinationApp = (Button) main;

        // allows user to set own icon
        String externalPath = Kernel.getInstance().getExternalDrawablePath(activity);
        // The custom icon is loaded from a fixed file name under the external drawable path; if it
        // is missing or cannot be decoded, the layout icon stays.
        Bitmap bm = BitmapFactory.decodeFile(externalPath + "buttonbar_extapp.png");
        if(bm != null) {
            // use the display density so the bitmap gets the right size
            bm.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
            Drawable icon = new BitmapDrawable(activity.getResources(), bm);

            // get bounds of compound drawable, to set the custom drawable to the same bounds
            Rect bounds = buttonStartDestinationApp.getCompoundDrawables()[1].getBounds();
            icon.setBounds(bounds);
            buttonStartDestinationApp.setCompoundDrawables(null, icon, null, null);
        }

        buttonStartDestinationApp.setText(destinationAppText);
        // The click listener is attached only when the button is visible.
        visible = hasToBeVisble();

        if (visible) {
            buttonStartDestinationApp.setVisibility(View.VISIBLE);
            buttonStartDestinationApp.setOnClickListener(generateOnClickListenerForStartAppButton());
        } else {
            buttonStartDestinationApp.setVisibility(View.GONE);
        }
    }


    /**
     * Reads and saves information about the used external app
     */
    private void readStartDestinationAppInformation() {
        // The intent and class strings default to null; hasToBeVisble rejects a null or empty
        // intent.
        destinationAppIntent = preferences.getString("destination_app_intent", null);
        destinationAppClass = preferences.getString("destination_app_class", null);
        destinationAppEnabled = preferences.getBoolean("destination_app_enabled", false);
        destinationAppText = preferences.getString("destination_app_text", "");
    }

    /**
     * @return the listener to handle the click action to start the external application
     */
    private View.OnClickListener generateOnClickListenerForStartAppButton() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The class may be null or empty; the dialog below leaves out the class line in
                // that case.
                Intent intent = ExternalAppIntent.getIntent(destinationAppClass, destinationAppIntent);

                boolean intentFound = false;
                // Any exception while starting, such as a missing activity, only leads to the
                // alert dialog instead of a crash.
                try {
                    activity.startActivity(intent);
                    intentFound = true;
                } catch (Exception e) {
                    // do nothing
                }

                if (!intentFound) {
                    showAlertDialog(R.string.dlg_main_title_IntentNotFound,
                                    R.string.dlg_main_text_IntentNotFound,
                                    destinationAppIntent,
                                    destinationAppClass);
                }
            }
        };
    }


    /**
     * Displays a alert dialog with all required information about the missing application
     * @param dialogTitle dialog title string resource id
     * @param dialogText dialog text string resource id
     * @param appPackage app package name, that could not be found
     * @param appClass app class name, that could not be found
     */
    private void showAlertDialog(int dialogTitle, int dialogText, String appPackage, String appClass) {
        String messagePackage = "Package: " + appPackage;
        String messageClass = "";
        if (appClass != null && !appClass.isEmpty())
            messageClass = "\nClass: " + appClass;
        // For example "Package: p" followed by "\nClass: c" when a class is set, then ":" and the
        // localized text on a new line.
        String messageString = messagePackage + messageClass + ":\n" + activity.getString(dialogText);

        AlertDialog.Builder alertDialog = AlertDialogFactory.createAlertDialogBuilder(activity, activity.getString(dialogTitle), messageString);

        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
        alertDialog.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dlg, int sumthin) {
                dlg.cancel();
            }
        });

        alertDialog.create().show();
    }


    @Override
    public void onNavigationStopped() {
    }

    @Override
    public void onUpdate(NavigationInformation information) {
    }

    /**
     * @return  true, if the control has to be visible, false otherwise
     */
    public boolean hasToBeVisble() {
        // Visible only with a non-empty intent and the enable flag set; the flag alone is not
        // enough.
        return destinationAppIntent != null && destinationAppIntent.length() > 0 && destinationAppEnabled;
    }



    @Override
    public String getName() {
        return "StartExternalAppControl";
    }

}
