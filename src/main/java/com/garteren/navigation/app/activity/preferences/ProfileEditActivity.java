/*
 * Lets the user change the dimension and weight limits of the profile that the ProfileManager
 * holds open for editing, using preferences loaded from the profile XML resource. During setup the
 * fixed metric upper limits are converted into the user's display units through NavigationSDK.
 * Each limit is shown in the dialog header of its EditTextPreference and is also handed to a
 * TextWatcher that rolls the text back when the input is malformed or too large. Any
 * shared-preference change sets the static modified flag, and the back and close-menu handlers
 * save the edited profile only while that flag is set. Deleting the profile writes a random UUID
 * into routing_profile_name and finishes the activity.
 */
package com.garteren.navigation.app.activity.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.ProfileManager;
import com.garteren.navigation.segin.preferences.EditTextPreference;
import com.garteren.navigation.segin.preferences.ProfilePreferenceScreen;

import java.util.UUID;

/**
 * Enables the user to edit an existing profile
 */
public class ProfileEditActivity extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{


    /** Shared Preferences */
    private SharedPreferences preferences;

    //Upper limits that are not allowed to be exceeded for profiles
    private double MaxHeightMetric = 8.0;
    private double MaxWidthMetric = 5.5;
    private double MaxLengthMetric = 40.0;
    private double MaxWeightMetric = 80.0;
    private double MaxAxleLoadMetric = 25.0;

    /**
     * Limits in the current display units, filled by adaptMaxValuesToCurrentMetric. Each keeps 0.0
     * until it is converted, and a limit left at 0.0 makes setInputAnalyzer reject every positive
     * entry.
     */
    double MaxLength = 0.0;
    double MaxHeight = 0.0;
    double MaxWidth = 0.0;
    double MaxWeight = 0.0;
    double MaxAxleLoad = 0.0;

    private EditTextPreference profileWidth;
    private EditTextPreference profileLength;
    private EditTextPreference profileWeight;
    private EditTextPreference profileAxleLoad;
    private EditTextPreference profileHeight;

    /**
     * Text of a field just before its latest edit. beforeTextChanged stores it and onTextChanged
     * restores it when the new text is rejected. It is one field shared by all five watchers, so
     * it always belongs to whichever field changed last.
     */
    private String buffer;

    /** The SegIn ProfileManager instance */
    private ProfileManager manager;

    /** Indicates if the edited profile was modified  */
    private static boolean modified = false;

    /**
     * Creates the activity
     */
    public ProfileEditActivity() {
        super(true);
    }

    /**
     * Builds the screen after the base class's kernel check. The order matters because
     * adaptMaxValuesToCurrentMetric must fill the Max fields before they are formatted into the
     * headers and passed to setInputAnalyzer. That method copies each limit into its watcher as a
     * final parameter, so a later change to a Max field would not reach it.
     */
    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState) {
        super.onAfterKernelCheck(savedInstanceState);



        initActionBar();
        
        //Add preferences
        addPreferencesFromResource(R.xml.profile);
        setContentView(R.layout.profiles_edit);

        manager = Kernel.getInstance().getProfileManager();

        //Hide the button bar when the edited profile is the current profile
        if (manager.getCurrentEditedProfile().equals(manager.getCurrentProfile())) {
            // The bar is hidden when the profile being edited is the active one, matching the
            // overview screen, which gives the active profile no context menu. findViewById
            // returns null if the layout has no such view, hence the check.
            final View buttonBar = findViewById(R.id.main_button_bar);
            if (buttonBar != null) {
                buttonBar.setVisibility(View.GONE);
            }
        }

        //Get shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Must run after preferences is assigned, because isUSMetric reads the system_metric key
        // from it.
        boolean isUSMetric = this.isUSMetric();

        // The unit names fall back to m and t when the SDK throws. The height unit also labels the
        // width and length limits.
        final String heightUnitName = this.getHeightUnitForCurrentMetric();
        final String weightUnitName = this.getWeightUnitForCurrentMetric();

        adaptMaxValuesToCurrentMetric();

        
        //Initializing the corresponding EditTextPreference objects
        profileWidth = (EditTextPreference) findPreference("routing_profile_width");
        // The keys must match those in the profile preference XML. findPreference returns null for
        // an unknown key, and the calls below would then fail.
        profileHeight = (EditTextPreference) findPreference("routing_profile_height");
        profileLength = (EditTextPreference) findPreference("routing_profile_length");
        profileWeight = (EditTextPreference) findPreference("routing_profile_weight");
        profileAxleLoad = (EditTextPreference) findPreference("routing_profile_axle_load");

        
        //Set the info text and allowed input of the corresponding EditTextPreference objects
        profileWidth.setDialogHeaderInformation(" (max. " + MetricFormatter.buildProfileMetricString(isUSMetric, MaxWidth, MaxWidthMetric, heightUnitName, true, true) + ")");
        
        // true marks a length value, which in US mode also accepts the dash form of feet and
        // inches, e.g. 6-5.
        setInputAnalyzer(profileWidth, MaxWidth, true);
        
        profileHeight.setDialogHeaderInformation(" (max. " + MetricFormatter.buildProfileMetricString(isUSMetric, MaxHeight, MaxHeightMetric, heightUnitName, true, true) + ")");
        setInputAnalyzer(profileHeight, MaxHeight, true);
        
        
        
        profileLength.setDialogHeaderInformation(" (max. " + MetricFormatter.buildProfileMetricString(isUSMetric, MaxLength, MaxLengthMetric, heightUnitName, true, true) + ")");
        setInputAnalyzer(profileLength, MaxLength, true);

        profileWeight.setDialogHeaderInformation(" (max. " + MetricFormatter.buildProfileMetricString(isUSMetric, MaxWeight, MaxWeightMetric, weightUnitName, false, true) + ")");
        // Weight and axle load pass false, so they accept only plain decimals even in US mode.
        setInputAnalyzer(profileWeight, MaxWeight, false);

        profileAxleLoad.setDialogHeaderInformation(" (max. " + MetricFormatter.buildProfileMetricString(isUSMetric, MaxAxleLoad, MaxAxleLoadMetric, weightUnitName, false, true) + ")");
        setInputAnalyzer(profileAxleLoad, MaxAxleLoad, false);



        new ProfilePreferenceScreen(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Registered last. From here on, a change to any key in the default shared preferences
        // sets modified, not only a change to the profile keys.
        preferences.registerOnSharedPreferenceChangeListener(this);


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // preferences is assigned only in onAfterKernelCheck, so it can still be null here if that
        // setup never ran.
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    
    
    
    /**
     * Converts the maximum allowed values according to current metric
     */
    private void adaptMaxValuesToCurrentMetric() {

        // unit type 1 is length, 3 is weight
        try {
            // Each call converts one metric limit into the display unit. If a call throws, the
            // rest of the block is skipped and the remaining limits keep their previous values.
            MaxHeight = NavigationSDK.getLocalizedUnitValue(1, false, MaxHeightMetric);
            MaxWidth = NavigationSDK.getLocalizedUnitValue(1, false, MaxWidthMetric);
            MaxLength = NavigationSDK.getLocalizedUnitValue(1, false, MaxLengthMetric);
            MaxWeight = NavigationSDK.getLocalizedUnitValue(3, false, MaxWeightMetric);
            MaxAxleLoad = NavigationSDK.getLocalizedUnitValue(3, false, MaxAxleLoadMetric);
        } catch (NavigationException e) {
        }
    }

    /**
     * Gets the appropriate unit for the current metric
     */
    private String getHeightUnitForCurrentMetric(){

        String heightUnitName="m";

        try {
            heightUnitName = NavigationSDK.getLocalizedUnitName(1, false);
        } catch (NavigationException e) {
        }

        return heightUnitName;
    }


    /**
     * Gets the appropriate weight unit for the current metric
     *
     * @return the unit name
     */
    private String getWeightUnitForCurrentMetric(){

        String weightUnitName="t";

        try {
            weightUnitName = NavigationSDK.getLocalizedUnitName(3, false);
        } catch (NavigationException e) {
        }

        return weightUnitName;
    }


    /**
     * Called if user clicks on "DeleteProfile"
     *
     * @param view the clicked view
     */
    public void onButtonBar_deleteProfileClick(View view) {

        AlertDialog.Builder alert = AlertDialogFactory.createAlertDialogBuilder(this,
                getString(R.string.dlg_settings_profile_delete_question_title),
                getString(R.string.dlg_settings_profile_delete_question));

        alert.setPositiveButton(R.string.general_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Deletes the profile that is currently open for editing, not the active one. The
                // button bar is hidden for the active one.
                manager.deleteProfile(manager.getCurrentEditedProfile());


                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ProfileEditActivity.this).edit();
                // A fresh random UUID always changes the stored value, so every listener
                // registered on the default preferences is notified.
                editor.putString("routing_profile_name", UUID.randomUUID().toString());
                // commit writes synchronously, so the value is stored before finish closes the
                // screen.
                editor.commit();
                ProfileEditActivity.this.finish();
            }
        });
        alert.setNegativeButton(R.string.general_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        AlertDialog d = alert.create();
        d.show();
    }

    /**
     * Defines what is allowed for input in vehicle profile dialog
     *
     * @param editTextProfile Dialog-Object
     * @param maxVal is the maximum value allowed
     * @param isLengthUnit is true, if the expected value is a length unit
     */
        private void setInputAnalyzer(android.preference.EditTextPreference editTextProfile, final double maxVal, final boolean isLengthUnit) {
        // After every change the watcher checks the full text: it picks a pattern, parses the
        // number, compares it with maxVal and restores buffer on failure. Example: the limit is
        // 8.0, the field holds 8 and the user types 9. The text 89 is above 8.0, so the field
        // returns to 8 and a toast appears.
        editTextProfile.getEditText().addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s != null) {

                    // Empty text skips all checks, so the field can be cleared completely.
                    if (s.length() > 0) {

                        String input = s.toString();
                        boolean isInputIsInvalid = false;
                        double processedInput = 0;

                        String number_pattern = "";


                        // The US length pattern accepts one dot or one dash, e.g. 6-5. The default
                        // pattern accepts digits with at most one dot, e.g. 7.5. A leading
                        // separator such as .5 fails both patterns.
                        if (ProfileEditActivity.this.isUSMetric() && isLengthUnit) {
                            number_pattern = "[0-9]+(\\.|-)?[0-9]*"; //just for the US all up-values with separator (feet and inches) allowed
                        } else {
                            number_pattern = "[0-9]+\\.?[0-9]*";

                        }


                        //check it the input is valid
                        if (input.matches(number_pattern)) { //if pattern matches, the input is image of a number
                            //ok
                        } else {
                            isInputIsInvalid = true;
                        }


                        //process the number
                        if (!isInputIsInvalid) {
                            // Dash input such as 6-5 is converted by MetricFormatter.feetToDouble
                            // before the limit check. Any other input is parsed as a plain double.
                            if (input.contains("-")) {
                                if (input.matches("[0-9]+-[0-9]*")) {
                                    processedInput = MetricFormatter.feetToDouble(input);
                                } else {
                                    isInputIsInvalid = true;
                                }
                            } else {
                                try {
                                    // A trailing dot such as 7. parses as 7.0, so a number still
                                    // being typed stays in the field.
                                    processedInput = Double.valueOf(input);
                                } catch (NumberFormatException e) {
                                    isInputIsInvalid = true;
                                }
                            }
                        }


                        //depending on validitiy of input do whatever
                        if (processedInput > maxVal || isInputIsInvalid) {

                            // Rolls the field back to its text before this edit, moves the cursor
                            // to the edit offset and warns with a toast.
                            EditText editText = editTextProfile.getEditText();
                            // setText fires this same watcher again with buffer as the new text,
                            // so the restored value passes through the same checks.
                            editText.setText(buffer);
                            if (start > 0) {
                                editText.setSelection(start);
                            }
                            ProfileEditActivity.this.highlightEditText(editText);
                        }

                    }
                }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the pre-edit text for a possible rollback in onTextChanged.
                buffer = s.toString();
            }

            public void afterTextChanged(Editable s) {

            }

        });

    }




    /**
     * Handles the event if the input was out of allowed range
     */
    private void highlightEditText(EditText ET) {

        Toast.makeText(getApplicationContext(), getResources().getString(R.string.dlg_settings_warning_value_invalid), Toast.LENGTH_SHORT).show();

    }


    /**
     * Closes the activity and saves the currently edited profile
     */
    @Override
    public void onMenuCloseButtonClicked() {

        try {

            // modified is static, so every instance shares it and it survives the activity being
            // recreated. It is cleared only after a save succeeds, so after a failed save it stays
            // set for the next close.
            if (modified) {
                manager.saveCurrentEditedProfile();
                modified = false;
            }

        } catch (Exception e) {
            // The failure is only logged and closing continues, so the user gets no notice that
            // the profile was not saved.
            Log.e("ProfileEditActivity::onMenuCloseButtonClicked", "manager.saveCurrentEditedProfile() failed");
        }

        super.onMenuCloseButtonClicked();

    }


    /**
     * Saves the edited profile on back press
     */
    @Override
    public void onBackPressed() {

        try {

            // Same save-if-modified step as the close-menu handler, run before the default back
            // navigation.
            if (modified) {
                manager.saveCurrentEditedProfile();
                modified = false;
            }

        } catch (Exception e) {
            Log.e("ProfileEditActivity::onMenuCloseButtonClicked", "manager.saveCurrentEditedProfile() failed");
        }

        super.onBackPressed();

    }

    /**
     * Called if user changes preferences
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Any key sets the flag, so the close and back handlers save even when the change came
        // from elsewhere in the default preferences.
        modified = true;

    }

    @Override
    protected void initActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        actionBar.setTitle(R.string.dlg_settings_profile_edit);


    }

    /**
     * Check if the displays metrics are US or not
     * @return <code>true</code> if the checked metric is US, otherwise <code>false</code>
     */
    private boolean isUSMetric(){

        // Falls back to Km when the key is unset. Only the exact value MiUs counts as US.
        String metric = preferences.getString("system_metric", "Km");

        if (metric.equals("MiUs"))
            return true;
        else return false;

    }


}
