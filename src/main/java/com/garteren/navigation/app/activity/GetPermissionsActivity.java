/*
 * Gates app start-up on acceptance of the privacy text and on the runtime permissions. Each
 * onResume reads the stored acceptance flag and refreshes the PermissionsHandler state. Without
 * acceptance it builds the screen, where the OK button stays disabled until the checkbox is
 * ticked. With acceptance it either asks for the missing permissions or hands over to
 * IntroActivity. Pressing OK stores acceptance and then takes that same branch, using the state
 * read at the last resume.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.PermissionsHandler;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;

import java.util.List;

public class GetPermissionsActivity extends AppCompatActivity
{

    private static String TAG = "GetPermissionsActivity";

    /**
     * Request code passed to requestPermissions; the result arrives with it in
     * onRequestPermissionsResult and is forwarded to PermissionsHandler.
     */
    private static final int MY_PERMISSIONS = 1;

    private SharedPreferences preferences;

    /**
     * The linear layout of the dialog.
     */
    private LinearLayout linearLayout;
    private LinearLayout linearLayoutImagePlace;
    private TextView textView;
    private Button buttonOk;
    private CheckBox acceptPrivacyCheckBox;

    /**
     * Kept outside the views so the checkbox and the OK button get their state back when
     * initializeGUI inflates the layout again.
     */
    private boolean acceptPrivacyCheckBoxChecked = false;

    /**
     * Refreshed in each onResume; initializeGUI and the OK handler read it, so it must be set
     * before either runs.
     */
    private PermissionsHandler.PermissionsState permissionsState;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // the creation of the dialog is part of onResume()

        preferences = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Same key that putPrivacyAcceptedIntoPreferences writes; if it is absent, acceptance is
        // treated as not given.
        boolean privacyAccepted = preferences.getBoolean("system_privacy_accepted", false);

        permissionsState = PermissionsHandler.getPermissionsState(this);

        if (privacyAccepted)
        {
            // Returning from the system permission prompt resumes the activity, so this check runs
            // again with freshly read state.
            if (permissionsState.shallRequestPermissionsFromUser())
            {
                requestPermissionsFromUser();
            }
            else
            {
                Intent intent = getIntent();
                // getExtras may return null; startIntroActivity handles that case.
                startIntroActivity(intent.getExtras());
            }
        }
        else
        {
            initializeGUI();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration configuration)
    {
        super.onConfigurationChanged(configuration);
        // Rebuilds the whole screen so the splash image matches the new orientation. The checkbox
        // state survives through acceptPrivacyCheckBoxChecked.
        initializeGUI();
    }

    public void initializeGUI()
    {
        setContentView(R.layout.get_permissions);
        initializeGuiControls();

        // The text is the optional permission description, a blank line, then the privacy text.
        // The description is left out when no permission request is due.
        CharSequence dialogText = "";
        if (permissionsState.shallRequestPermissionsFromUser())
        {
            int descriptionRessourceId;
            if (Application.useOfflineRegistration())
            {
                descriptionRessourceId = R.string.dlg_getpermissions_offline_infotext;
            }
            else
            {
                descriptionRessourceId = R.string.dlg_getpermissions_online_infotext;
            }

            // TextUtils.concat keeps styling spans from the resource text, which plain string
            // concatenation would drop.
            dialogText = TextUtils.concat("", getResources().getText(descriptionRessourceId), "\n\n");
        }

        dialogText = TextUtils.concat(dialogText, getResources().getText(R.string.popup_privacy_dialog));

        textView.setText(dialogText);
        // Lets the long combined text scroll inside the text view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Tapping the text opens the full privacy dialog.
                Privacy.show(GetPermissionsActivity.this);
            }
        });

        buttonOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // save the fact that the data privacy agreement has been accepted
                putPrivacyAcceptedIntoPreferences();

                // Same branch as in onResume, taken right after acceptance is stored.
                if (permissionsState.shallRequestPermissionsFromUser())
                {
                    requestPermissionsFromUser();
                }
                else
                {
                    Intent intent = getIntent();
                    startIntroActivity(intent.getExtras());
                }
            }
        });

        // is the checkbox checked already?
        buttonOk.setEnabled(acceptPrivacyCheckBoxChecked);
        acceptPrivacyCheckBox.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // get the state of the checkbox
                acceptPrivacyCheckBoxChecked = acceptPrivacyCheckBox.isChecked();

                // enable/disable ok button
                buttonOk.setEnabled(acceptPrivacyCheckBoxChecked);
            }
        });
    }

    private void putPrivacyAcceptedIntoPreferences()
    {
        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putBoolean("system_privacy_accepted", true);
        // commit writes synchronously, so the flag is stored before the permission prompt or the
        // next activity can lead to another onResume.
        editor.commit();
    }

    private void requestPermissionsFromUser()
    {
        List<PermissionsHandler.Permission> permissionsToGrant = permissionsState.permissionsToGrant;
        // An empty list while a request is still due leaves nothing to pass to the system prompt.
        // The user is offered the app's settings page instead.
        if (!permissionsToGrant.isEmpty())
        {
            String[] permissionsToRequest = new String[permissionsToGrant.size()];
            // Copies each Permission's permission string, keeping list order.
            for (int i = 0; i < permissionsToGrant.size(); i++)
            {
                permissionsToRequest[i] = permissionsToGrant.get(i).permissionString;
            }

            ActivityCompat.requestPermissions(this, permissionsToRequest, MY_PERMISSIONS);
        }
        else
        {
            showAlertDialogGoToSettings();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The outcome is handled by PermissionsHandler; this activity only reacts when onResume
        // runs again.
        PermissionsHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Start the introduction activity if everything is ok.
     */
    private void startIntroActivity(Bundle extras)
    {
        Intent intent = new Intent(this, IntroActivity.class);
        // NEW_TASK together with CLEAR_TASK starts IntroActivity in a fresh task and removes this
        // activity, so Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Forwards the launch extras unchanged, and is skipped when there were none.
        if (extras != null)
        {
            intent.putExtras(extras);
        }
        startActivity(intent);
    }

    private void initializeGuiControls()
    {
        linearLayout = (LinearLayout) findViewById(R.id.linearLayoutOfIntro);
        textView = (TextView) linearLayout.findViewById(R.id.dlg_intro_driverWarning);
        buttonOk = (Button) linearLayout.findViewById(R.id.buttonCopyrightClose2);
        acceptPrivacyCheckBox = (CheckBox) linearLayout.findViewById(R.id.checkBoxAccept);
        // Restores the remembered check state on the newly inflated checkbox.
        acceptPrivacyCheckBox.setChecked(acceptPrivacyCheckBoxChecked);
        linearLayoutImagePlace = (LinearLayout) findViewById(R.id.imagePlaceholder);
        // The placeholder is new after each setContentView, so it only ever holds one image view.
        ImageView imageView = new ImageView(this);

        int orientation = Application.getScreenOrientation(this);

        final DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width, height;
        Drawable drawable;
        if (orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            drawable = getResources().getDrawable(R.drawable.splashscreen_portrait);
        }
        else
        {
            drawable = getResources().getDrawable(R.drawable.splashscreen_landscape);
        }
        // The cast requires the splash drawables to be bitmaps; any other drawable type throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        width = metrics.widthPixels;
        // Fills the screen width while keeping the bitmap's aspect ratio; multiplying before
        // dividing limits integer rounding. For example, a 1080x1920 bitmap on a 720-pixel-wide
        // screen gives 720*1920/1080 = 1280.
        height = (width * bitmap.getHeight()) / bitmap.getWidth();
        imageView.setBackgroundDrawable(drawable);

        linearLayoutImagePlace.addView(imageView, new LinearLayout.LayoutParams(width, height));
    }

    private void showAlertDialogGoToSettings()
    {
        // No dialog is shown once the activity is finishing, since it could not be attached to a
        // closing window.
        if (!isFinishing())
        {
            AlertDialog alertDialog = AlertDialogFactory.createAlertDialog(this, getResources().getString(R.string.popup_permissions_online_permanently_non_granted_title), getResources().getString(R.string.popup_permissions_online_permanently_non_granted_text), true);
            alertDialog.setButton(getResources().getString(R.string.general_ok), new DialogInterface.OnClickListener()
          {
              public void onClick(DialogInterface dialog, int which)
              {
                  Intent intent = new Intent();
                  intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                  // Builds a package: URI for this app, which ACTION_APPLICATION_DETAILS_SETTINGS
                  // uses to open the app's details page.
                  Uri uri = Uri.fromParts("package", getPackageName(), null);
                  intent.setData(uri);
                  startActivity(intent);
              }
          }

            );
            alertDialog.show();
        }
    }
}
