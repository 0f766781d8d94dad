/*
 * Builds the system settings screen from an XML preference resource and wires one click handler
 * per entry, mostly opening other screens through Kernel state requests or activities, or sharing
 * data through Android share intents. Setup runs once in onAfterKernelCheck. It then removes
 * entries according to build flavour, registration mode, stored flags and the traffic service.
 * Developer entries are collected into devOptions before any removal, so they can be hidden or
 * shown again later. A hidden gesture of repeated clicks on the version entry toggles the stored
 * developer_mode flag. A shared-preference listener is registered in onResume and unregistered in
 * onStop. It reacts to routing-engine and speaker-engine changes while the screen is visible.
 */
package com.garteren.navigation.app.activity.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.ShareCompat;
import android.support.v7.app.ActionBar;
import android.widget.Toast;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.Copyrights;
import com.garteren.navigation.app.activity.Faq;
import com.garteren.navigation.app.activity.GPSInfoDialog;
import com.garteren.navigation.app.activity.Legal;
import com.garteren.navigation.app.activity.Privacy;
import com.garteren.navigation.app.dialog.ChooseFolderDialog;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.SpeakerEngineManager;
import com.garteren.navigation.segin.StartNavigationHelper;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.Station;

import java.io.File;
import java.io.FileFilter;
import java.util.HashSet;
import java.util.Set;

public class SystemPreferencesActivity extends BasePreferenceActivity
{
    /**
     * Computed once in faqButton; the FAQ click handler reads this field, so the title and the
     * contact option passed to Faq.show stay in step.
     */
    private boolean showContactEmail;

    /**
     * Both counters are static, so they live as long as the process rather than one activity
     * instance. Only versionClickCount is reset in onResume; userIdClickCount keeps its count
     * across visits to this screen.
     */
    private static int versionClickCount = 0;
    private static int userIdClickCount = 0;

    /**
     * The developer-only Preference objects, kept so they can be put back into developerCategory
     * after removal. Once removed, findPreference can no longer find them.
     */
    Set<Preference>    devOptions = new HashSet<Preference>();
    /**
     * Null when the XML has no developer category; the add and remove helpers then do nothing.
     */
    private PreferenceCategory developerCategory;

    public SystemPreferencesActivity()
    {
        super(true);
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState)
    {
        super.onAfterKernelCheck(savedInstanceState);

        // Must run before any findPreference call below, since every button helper looks up its
        // entry by key and most dereference the result without a null check.
        addPreferencesFromResource(R.xml.system_preferences);

        initActionBar();

        // Listeners are attached before the removal steps below, so entries that are removed and
        // later re-added still carry their click handlers.
        localeButton();
        ttsButton();
        exportButton();
        exportEnvironmentButton();
        gpsInfoButton();
        mobileDataButton();
        copyrightButton();
        versionButton();
        legalButton();
        privacyButton();
        deviceIdButton();
        imeiButton();
        userIdButton();
        faqButton();

        removeSupportButtons();
        loadTestEnvironmentButton();
        setPleaseCrashMeButton();

        // Must come before removeDeveloperButtons. Otherwise devOptions would be empty, and the
        // removed entries could not be found again for addDeveloperButtons.
        saveDeveloperButtons();

        if (!Application.isTrunkOrDeveloperMode(this)) {
            removeDeveloperButtons();
        }
        // Unless system_external_engines is set, the routing engine and isochrone provider entries
        // are dropped from the preferences_system screen.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("system_external_engines", false)) {
            PreferenceScreen systemPreferences = (PreferenceScreen)findPreference( "preferences_system" );
            systemPreferences.removePreference(getPreferenceScreen().findPreference("routing_engine"));
            systemPreferences.removePreference(getPreferenceScreen().findPreference("isochrone_service_provider"));
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(routingEngineListener);
    }

    @Override
    protected void onResume()
    {
        // Called first, before the speaker-button state is set and before super.onResume.
        HACKRefreshPreferenceListAdapterToAvoidNPFLEX958( );

        // Resetting here means the seven-click developer toggle must be finished within a single
        // visit to this screen.
        versionClickCount = 0;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is stored in a field so the same instance is registered here and
        // unregistered in onStop.
        prefs.registerOnSharedPreferenceChangeListener(routingEngineListener);

        // The stored engine id is an int, defaulting to 0. The speaker settings entry is enabled
        // only for the three engine types checked below; any other status disables it. The same
        // rule is repeated in the listener.
        SpeakerEngineManager.SpeakerEngineType status = SpeakerEngineManager.SpeakerEngineType.getStatus(prefs.getInt("system_speaker_engine",
                                                                                 0));
        if (status == SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR || status == SpeakerEngineManager.SpeakerEngineType.WAV || status == SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID) {
            enableSpeakerButton(true);
        } else {
            enableSpeakerButton(false);
        }

        super.onResume();
    }

    /**
     * Shared by onResume and routingEngineListener so the entry's enabled state follows the
     * current speaker engine.
     */
    private void enableSpeakerButton(boolean enable) {
        Preference ttsPrefs = (Preference) findPreference( "system_speaker_settings" );
        ttsPrefs.setEnabled(enable);
    }

    private void setPleaseCrashMeButton()
    {
        Preference crashMeButton = (Preference) findPreference("system_please_crash_me");
        crashMeButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // The exception leaves the click handler, so clicking this developer entry ends
                // the app with an uncaught RuntimeException.
                throw new RuntimeException("Oh no you didn't have!");
            }
        });
    }

    private void ttsButton()
    {
        Preference ttsPrefs = (Preference) findPreference( "system_speaker_settings" );
        ttsPrefs.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                // Navigation to the speaker settings goes through the Kernel state machine, not a
                // direct activity start.
                Kernel.getInstance().RequestAction( StateID.StateTTSPreferences , SystemPreferencesActivity.this );
                return true;
            }
        } );
    }

    private void localeButton()
    {
        Preference localePrefs = (Preference) findPreference( "system_locale_settings" );
        localePrefs.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                Kernel.getInstance().RequestAction( StateID.StateLocalePreferences , SystemPreferencesActivity.this );
                return true;
            }
        } );
    }

    @SuppressWarnings("deprecation")
    private void exportButton()
    {
        Preference importExportButton = (Preference) findPreference( "system_export" );
        importExportButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                // The toast appears only when exportPreferences reports success; on failure the
                // click is consumed silently.
                if(Kernel.getInstance().exportPreferences()) {
                    Toast.makeText( SystemPreferencesActivity.this , getString( R.string.notification_settings_exported ) , Toast.LENGTH_SHORT ).show();
                }
                return true;
            }
        } );
    }

    private void exportEnvironmentButton()
    {
        Preference shareEnvironmentButton = (Preference) findPreference("system_export_environment");
        shareEnvironmentButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // Nothing happens unless the Kernel reports the environment was saved. The archive
                // is then expected under getSdCardPath as test_environment.zip.
                if (Kernel.getInstance().saveTestEnvironment())
                {
                    File meFile = new File(Kernel.getInstance().getSdCardPath(), "test_environment.zip");
                    Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("application/octet-stream");
                    shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Send Environment");
                    shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "My Environment");
                    if (meFile.exists() || meFile.canRead())
                    {
                        // The file is attached as a file Uri and handed to a share chooser with a
                        // generic binary MIME type.
                        shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(meFile));
                        startActivity(Intent.createChooser(shareIntent, "Send email..."));
                	}

                    // This toast is shown whenever saving succeeded, whether or not the chooser
                    // was started.
                    Toast.makeText(SystemPreferencesActivity.this, getString(R.string.notification_settings_exported),
                                   Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
    }

    private void loadTestEnvironmentButton()
    {
        Preference loadTestEnvironmentButton = (Preference) findPreference("system_load_test_environment");
        loadTestEnvironmentButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                // The "tests" folder of the shared storage (/mnt/sdcard), not of getSdCardPath.
                // Only subdirectories are offered.
                File[] testEnvironments = (new File(Environment.getExternalStorageDirectory(), "tests")).listFiles(new FileFilter()
                {
                    @Override
                    public boolean accept(File pathname)
                    {
                        return pathname.isDirectory();
                    }
                });

                // listFiles returns null when the folder is missing, is not a directory, or cannot
                // be read, and then no dialog is shown. An existing but empty folder still opens
                // the dialog with no choices.
                if (testEnvironments == null)
                {
                    return true;
                }

                ChooseFolderDialog dialog = new ChooseFolderDialog(SystemPreferencesActivity.this, "Load Test Environment",
                                                                   testEnvironments, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        File directory = ((ChooseFolderDialog)dialog).getSelectedFolder();

                        // The chosen folder's absolute path is passed to the Kernel. If any
                        // destination is still unreached afterwards, navigation starts from a
                        // fresh Station set as the start.
                        Kernel.getInstance().loadTestEnvironment(directory.getAbsolutePath());
                        if (!Kernel.getInstance().getNavigationService().allDestinationsReached())
                        {
                        	Kernel.getInstance().getNavigationService().setStartStation(new Station());
                            StartNavigationHelper.startNavigation(SystemPreferencesActivity.this);
                        }

                        // Dismissed explicitly after loading; the negative button's empty handler
                        // leaves dismissal to the dialog itself.
                        dialog.dismiss();
                    }
                }, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // empty
                    }
                });

                dialog.show();

                return true;
            }
        });
    }

    private void gpsInfoButton()
    {
        Preference gpsInfoButton = (Preference) findPreference("system_gps_info");
        gpsInfoButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick(Preference preference)
            {
                GPSInfoDialog.show( SystemPreferencesActivity.this );
                return true;
            }
        });
    }

    private void copyrightButton()
    {
        Preference cpButton = (Preference) findPreference( "system_copyright" );
        cpButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference pref )
            {
                Copyrights.show(SystemPreferencesActivity.this);
                // Returning false leaves the click unconsumed so default preference handling can
                // still run; the version, legal, privacy, ID and FAQ handlers do the same.
                return false;
            }
        } );
    }

    private void mobileDataButton()
    {
        // The entry may be absent from the XML, so every use is guarded.
        Preference mobileDataPreferences = (Preference) findPreference("system_mobile_data");
        if (mobileDataPreferences != null)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            boolean enableMobileData = prefs.getBoolean("traffic_enable", false);

            // The entry is removed outright when the traffic info service is disabled or offline
            // registration is used. The else branch is therefore reached only with the service
            // enabled and online registration.
            if (!Kernel.getInstance().getTrafficInfoService().isEnabled() || Application.useOfflineRegistration())
            {
                PreferenceScreen systemPreferences = (PreferenceScreen)findPreference("preferences_system");
                if (systemPreferences != null) {
                    systemPreferences.removePreference(mobileDataPreferences);
                }
            }
            else if (!Application.useOfflineRegistration())
            {
                // Enabled and clickable only when traffic_enable is stored as true. Otherwise it
                // stays visible but greyed out, with no listener attached.
                if (enableMobileData) {
                    mobileDataPreferences.setEnabled(true);
                    mobileDataPreferences.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        public boolean onPreferenceClick(Preference pref) {
                            Kernel.getInstance().RequestAction(StateID.StateMobileDataPreferences, SystemPreferencesActivity.this);
                            return true;
                        }
                    });
                } else
                    mobileDataPreferences.setEnabled(false);
            }
        }
    }

    private void versionButton()
    {
        Preference versionButton = (Preference) findPreference( "system_version" );
        // The summary shows the Kernel build number followed by the package name, separated by a
        // space.
        versionButton.setSummary( Kernel.getInstance().getBuildNumber() + " " + this.getPackageName() );
        versionButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                // Counting from the reset in onResume: clicks one to six raise the count to 6, and
                // the seventh click sees 6 and toggles. Each further seven clicks toggle again.
                if (versionClickCount >= 6) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    boolean developer_mode_active = prefs.getBoolean( "developer_mode" , false );
                    // commit writes synchronously, so the new flag is stored before the developer
                    // entries are added or removed.
                    prefs.edit().putBoolean( "developer_mode" , !developer_mode_active ).commit();
                    // The old value decides the direction: if developer mode was off, it is now on
                    // and the hidden entries are restored; if it was on, they are removed.
                    if (!developer_mode_active) {
                        addDeveloperButtons();
                    } else {
                        removeDeveloperButtons();
                    }
                    // SDK debug mode is switched off on every toggle, whichever way developer mode
                    // went.
                    Kernel.getInstance().setSDKDebugMode(false);
                    versionClickCount = 0;
                } else {
                    versionClickCount++;
                }
                return false;
            }
        } );
    }

    private void legalButton()
    {
        Preference legalButton = (Preference) findPreference( "system_legal" );
        legalButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                Legal.show(SystemPreferencesActivity.this);
                return false;
            }
        } );
    }

    private void privacyButton()
    {
        Preference privacyButton = (Preference) findPreference( "system_privacy" );
        privacyButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            public boolean onPreferenceClick( Preference preference )
            {
                Privacy.show(SystemPreferencesActivity.this);
                return false;
            }
        } );
    }

    private void deviceIdButton()
    {
        Preference deviceIdButton = (Preference) findPreference( "system_device_id" );
        // The summary shows the same device id that the OK button later puts into the mail text.
        deviceIdButton.setSummary( Utils.getDeviceId() );
        deviceIdButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference pref )
            {
                // Clicking asks for confirmation first; only the positive button builds the share
                // intent.
                AlertDialog dialog = AlertDialogFactory.createAlertDialog( SystemPreferencesActivity.this , getString( R.string.dlg_settings_send_device_id_title ) , getString( R.string.dlg_settings_send_device_id_message ) , true );
                dialog.setButton( DialogInterface.BUTTON_POSITIVE , getString( R.string.general_ok ) , new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface aDialog , int which )
                    {
                        ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from( SystemPreferencesActivity.this );
                        // The message/rfc822 type steers the chooser toward mail apps. The body is
                        // the localized message with the device id appended.
                        shareIntentBuilder.setType( "message/rfc822" );
                        shareIntentBuilder.setSubject( getString( R.string.dlg_settings_send_device_id_mail_subject ) );
                        shareIntentBuilder.setText( getString( R.string.dlg_settings_send_device_id_mail_message ) + Utils.getDeviceId() );
                        shareIntentBuilder.setChooserTitle( R.string.dlg_settings_send_device_id_chooser_title );
                        shareIntentBuilder.startChooser();
                    }
                } );
                dialog.setButton( DialogInterface.BUTTON_NEGATIVE , getString( R.string.general_cancel ) , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface aDialog , int which )
                    {
                    }
                } );
                dialog.show();
                return false;
            }
        } );
    }

    private void imeiButton()
    {
        Preference imeiButton = (Preference) findPreference( "system_imei" );
        // Follows the same confirm-then-share flow as deviceIdButton, using the IMEI value in
        // place of the device id.
        imeiButton.setSummary( Utils.getIMEIWithDefault("") );
        imeiButton.setOnPreferenceClickListener( new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick( Preference pref )
            {
                AlertDialog dialog = AlertDialogFactory.createAlertDialog( SystemPreferencesActivity.this , getString( R.string.dlg_settings_send_imei_title ) , getString( R.string.dlg_settings_send_imei_message ) , true );
                dialog.setButton( DialogInterface.BUTTON_POSITIVE , getString( R.string.general_ok ) , new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface aDialog , int which )
                    {
                        ShareCompat.IntentBuilder shareIntentBuilder = ShareCompat.IntentBuilder.from( SystemPreferencesActivity.this );
                        shareIntentBuilder.setType( "message/rfc822" );
                        shareIntentBuilder.setSubject( getString( R.string.dlg_settings_send_imei_mail_subject ) );
                        shareIntentBuilder.setText( getString( R.string.dlg_settings_send_imei_mail_message ) + Utils.getIMEIWithDefault("") );
                        // Reuses the device id chooser title string.
                        shareIntentBuilder.setChooserTitle( R.string.dlg_settings_send_device_id_chooser_title );
                        shareIntentBuilder.startChooser();
                    }
                } );
                dialog.setButton( DialogInterface.BUTTON_NEGATIVE , getString( R.string.general_cancel ) , new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface aDialog , int which )
                    {
                    }
                } );
                dialog.show();
                return false;
            }
        } );
    }


    private void userIdButton()
    {
        // With no current account, the entry keeps its XML summary and gets no click listener.
        Account account = Account.getCurrent();
        if(account != null) {
            Preference userIdButton = (Preference) findPreference( "system_user_id" );
            userIdButton.setSummary(account.getName());
            userIdButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Works like the version counter: the seventh click dumps the key ring
                    // database through the Kernel, shows a toast and restarts the count. Because
                    // this counter is not reset in onResume, clicks add up across visits.
                    if (userIdClickCount >= 6) {
                        Kernel.getInstance().dumpKeyRingDB();
                        Toast.makeText(SystemPreferencesActivity.this, getString(R.string.notification_settings_exportkeyring), Toast.LENGTH_SHORT).show();
                        userIdClickCount = 0;
                    } else {
                        userIdClickCount++;
                    }
                    return false;
                }
            });
        }
    }

	private void faqButton() {
        Preference faqButton = (Preference) findPreference("system_faq");
        boolean upgradeCompleted = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upgrade_completed", false);
        // isLicenseDurationUnlimited returns false, so in practice the contact variant depends
        // only on the stored upgrade_completed flag.
        showContactEmail = isLicenseDurationUnlimited() || upgradeCompleted;
        if (showContactEmail) {
            faqButton.setTitle( R.string.dlg_settings_faq_contact );
        } else {
            faqButton.setTitle( R.string.dlg_settings_faq );
        }
        faqButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick( Preference preference ) {
				// Passes the field rather than a local, so the click uses the value computed at
				// setup.
				Faq.show(SystemPreferencesActivity.this, showContactEmail);
                return false;
            }
        });
    }

    private void removeSupportButtons() {
        // Applies only when the app is not a Play Store build. There the FAQ entry is always
        // removed, and the user and device ID entries only under offline registration.
        if (!LicenseManager.isPlayStoreApplication(this)) {
            PreferenceCategory supportCategory = (PreferenceCategory) findPreference("preferences_category_support");
            // Returns early when the support category is absent, so the lookups below are never
            // used against a missing category.
            if (supportCategory == null) return;
            Preference userIdButton = (Preference) findPreference( "system_user_id" );
            Preference deviceIdButton = (Preference) findPreference( "system_device_id" );
            Preference faqButton = (Preference) findPreference("system_faq");

    		// Offline registration - remove User ID, Device ID
            if ( Application.useOfflineRegistration() ) {
                supportCategory.removePreference(userIdButton);
                supportCategory.removePreference(deviceIdButton);
            }
            supportCategory.removePreference(faqButton);
        }
    }

    private void saveDeveloperButtons() {
        developerCategory = (PreferenceCategory) findPreference("preferences_category_developer");
        if (developerCategory == null) return;

        // All six entries are looked up by key; the set keeps each Preference object even after it
        // leaves the screen.
        Preference developerMode = getPreferenceScreen().findPreference("navigation_gps_mode");
        Preference developerLogging = getPreferenceScreen().findPreference("traffic_logging");
        Preference developerSim = getPreferenceScreen().findPreference("traffic_simulation");
        Preference crashMe = getPreferenceScreen().findPreference("system_please_crash_me");
        Preference testEnv = getPreferenceScreen().findPreference("system_load_test_environment");
        Preference exportEnv = (Preference) findPreference("system_export_environment");

        devOptions.add(developerMode);
        devOptions.add(developerLogging);
        devOptions.add(developerSim);
        devOptions.add(crashMe);
        devOptions.add(testEnv);
        devOptions.add(exportEnv);
    }

    /**
     * Detaches every saved entry from the developer category. The objects stay in devOptions for a
     * later addDeveloperButtons.
     */
    private void removeDeveloperButtons() {
        if (developerCategory == null) return;
        for (Preference pref : devOptions) {
            developerCategory.removePreference(pref);
        }
    }
    
    /**
     * The inverse of removeDeveloperButtons, called when the version-click toggle turns developer
     * mode on.
     */
    private void addDeveloperButtons() {
        if (developerCategory == null) return;
        for (Preference pref : devOptions) {
            developerCategory.addPreference(pref);
        }
    }    

    private boolean isLicenseDurationUnlimited() {
        // The feature-version query result is discarded; the method's return value does not depend
        // on it.
        new FeatureDBAccess().getAllFeatureVersionIds(FeatureVersion.DownloadStatus.Installed);
        return false;
    }

    /**
     * Active only between onResume and onStop. Key equality is checked on the changed key, so
     * unrelated preference writes are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener routingEngineListener = new SharedPreferences.OnSharedPreferenceChangeListener()
    {
        public void onSharedPreferenceChanged( SharedPreferences prefs , String key )
        {
            if(key.equals( "routing_engine" )) {
                // routing_engine is stored as a string and parsed to an int; a value that is not a
                // number would make Integer.valueOf throw NumberFormatException. The default is
                // "0".
                Kernel.getInstance().setCurrentRoutingEngine(Integer.valueOf(prefs.getString(key, "0")));
            } else if (key.equals( "system_speaker_engine" )) {
                // Repeats the onResume speaker rule so the settings entry is enabled or disabled
                // as soon as the engine choice changes.
                SpeakerEngineManager.SpeakerEngineType status = SpeakerEngineManager.SpeakerEngineType.getStatus(prefs.getInt("system_speaker_engine",
                                                                                         0));
                if (status == SpeakerEngineManager.SpeakerEngineType.TTS_NAVIGATOR || status == SpeakerEngineManager.SpeakerEngineType.WAV
                        || status == SpeakerEngineManager.SpeakerEngineType.TTS_ANDROID)
                {
                    enableSpeakerButton(true);
                } else {
                    enableSpeakerButton(false);
                }
            }
        }
    };


    @Override
    protected void initActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Shows the up arrow in the action bar and sets the system settings title.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        actionBar.setTitle( R.string.dlg_settings_system );
    }
}
