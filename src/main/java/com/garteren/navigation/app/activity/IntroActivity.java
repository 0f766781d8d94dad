/*
 * Startup screen that picks a storage folder for app data, unpacks bundled assets into it,
 * prepares the kernel, checks the registration and licenses of downloaded map features, and then
 * opens the main screen or a download, upgrade or account screen. Control runs as a chain:
 * onResume leads to defineInstallationFolder, then onInstallationFolderDefined and the asset
 * Extractor, then onAssetsAvailable, startFeatureIntegrator, onAccountReady,
 * checkOnlineRegistration, onLicensesChecked, fetchMissingFeatureInfo and
 * onMissingFeatureInfoObtained, and finally initializeGUI and startMainActivity. Many links in the
 * chain are asynchronous web tasks, and their callbacks call the next step. The steps share the
 * preferences, featureIntegrator, extDataDir, fullInstall, progressDialog and nonConfirmedAccount
 * fields and the static Extractor.
 */
package com.garteren.navigation.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.LegacyTools;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.RegistrationHelper;
import com.garteren.navigation.app.dialog.ChooseDestinationDialog;
import com.garteren.navigation.app.intents.BCRIntentParser;
import com.garteren.navigation.app.intents.GeoIntentParser;
import com.garteren.navigation.app.util.AlertDialogFactory;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.assets.Assets;
import com.garteren.navigation.assets.Extractor;
import com.garteren.navigation.assets.Job;
import com.garteren.navigation.download.DownloadFolder;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.FeatureIntegrator;
import com.garteren.navigation.download.FeatureRegistrar;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.CheckUserTask;
import com.garteren.navigation.download.webInterface.FetchFeatureVersionInfoTask;
import com.garteren.navigation.download.webInterface.GetDeviceAttributesTask;
import com.garteren.navigation.download.webInterface.GetLicensesForProductTask;
import com.garteren.navigation.download.webInterface.IntegrationFailedException;
import com.garteren.navigation.download.webInterface.LicenseServiceException;
import com.garteren.navigation.download.webInterface.ReplaceAllDeviceIdsTask;
import com.garteren.navigation.download.webInterface.SendImeiTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.registration.FeatureVerifier;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.LibraryLoader;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class IntroActivity extends BaseActivity {

    /**
     * Asset folders inside the APK. onInstallationFolderDefined turns each one into an extraction
     * Job: the external and check folders go to the chosen data folder, and the internal folder
     * goes to the app's private files dir.
     */
    private static final String EXTRACT_ASSET_DIR_INTERNAL = "extract/internal";
    private static final String EXTRACT_ASSET_DIR_EXTERNAL = "extract/external";
    private static final String EXTRACT_ASSET_DIR_CHECK = "extract/check";
    /**
     * Log tag used by the error paths in the feature and registration callbacks.
     */
    private static String TAG = "IntroActivity";
    private LinearLayout linearLayout;
    private Button buttonOk;
    private TextView textViewDeveloper;
    /**
     * Preference key for the time, in milliseconds, at which the driver warning was last read.
     * writeLastTimeWarningRead writes it and showIntroScreen reads it.
     */
    private static String DateReadWarning = "dateReadWarning";

    /**
     * Created only when a skip delay is configured. startMainActivity cancels it so that pressing
     * OK and the timer firing cannot both start MainActivity.
     */
    private Timer skipIntroTimer;
    private SharedPreferences preferences;
    /**
     * Stays null when offline registration is used, because startFeatureIntegrator only creates it
     * on the online path.
     */
    private FeatureIntegrator featureIntegrator = null;
    private ProgressDialog progressDialog;
    private LicenseManager licenseManager;
    /**
     * Account chosen in ChooseAccountActivity that the server has not yet confirmed.
     * checkOnlineRegistration consumes it once, clearing it before the CheckUserTask runs.
     */
    private Account nonConfirmedAccount;
    /**
     * Extra flag. When an incoming intent carries it as true, onAfterKernelCheck ends the whole
     * process.
     */
    public static final String BUNDLE_PLEASE_EXIT_APPLICATION = "bundle_please_exit_application";

    private LinearLayout linearLayoutImagePlace;

    /*
     * Extract metadata
     */
    private File extDataDir;
    /**
     * Static, so an extraction in progress survives this activity being recreated. Non-null means
     * extraction has not yet completed. onComplete resets it, and onConfigurationChanged and
     * onPause check it.
     */
    private static Extractor ex;
    /**
     * True when check.txt is missing or the extractor reports a new installation. It is handed to
     * Application.prepareKernel in onAssetsAvailable.
     */
    protected boolean fullInstall;
    /**
     * Set while ChooseAccountActivity is open, so a configuration change does not build the intro
     * layout underneath it.
     */
    private boolean chooseAccountActivityStarted;
    /**
     * 1024*1024*500 = 524,288,000 bytes. This is the free space a new data folder must have, both
     * in checkExternalSpace and in the folder choice dialog.
     */
    private static final long MIN_INSTALL_SPACE = 1024*1024*500; // 500 MB
    /**
     * Minimum free space for the internal files dir that the Extractor is given, 1,048,576 bytes.
     */
    private static final long MIN_INSTALL_SPACE_INTERNAL = 1024*1024; // 1 MB
    /**
     * Minimum free space for the external data folder that the Extractor is given, 26,214,400
     * bytes.
     */
    private static final long MIN_INSTALL_SPACE_OFFLINE = 1024*1024*25; // 25 MB

    /**
     * 1000*60*60*4 = 14,400,000 ms. showIntroScreen compares the time since the warning was last
     * read against this value.
     */
    private static long msSinceLastTimeDriverWarningRead = 1000*60*60*4;  // 4 Stunden
    /**
     * Id of the most recent BCR intent. It is static so that other screens can read it through
     * getCurrentBcrUuid after this activity is gone.
     */
    private static String bcrUuid;


    public IntroActivity() {
        super(false);
        fullInstall = false;
        chooseAccountActivityStarted = false;
    }

    @Override
    protected void onAfterKernelCheck(Bundle savedInstanceState) {
        // Loaded here, before any of the later steps read it. The installation path and skip
        // settings all come from this default preference file.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An intent coming in from outside is marked in the extras, which are
        // later handed on to MainActivity.
        if(getIntent().getAction() != null &&
                !getIntent().getAction().equals(Intent.ACTION_MAIN) &&
                !Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
            // Only intents with a non-MAIN action are inspected, and only when ensure-navigation
            // is off. A geo scheme is tried first; the BCR parser is used only when the geo parser
            // rejects the scheme.
            GeoIntentParser parser = new GeoIntentParser(getIntent());
            if (parser.isSchemeOk()) {
                getIntent().putExtra("action", "startNavigationGeo");
                getIntent().putExtra("scheme", parser.getSchemeString());
                getIntent().putExtra("data", parser.getDataString());
            } else {
                // The parser object is not kept. The check below is a static call on
                // BCRIntentParser.
                new BCRIntentParser(getIntent(), (Activity) this);
                if (BCRIntentParser.containtsBCR()) {
                    getIntent().putExtra("action", "startNavigationBCR");
                    // The same random id goes both into the intent extras and into the static
                    // field, so code that later receives the forwarded extras can compare it with
                    // getCurrentBcrUuid.
                    String uuid = UUID.randomUUID().toString();
                    getIntent().putExtra("UUID", uuid);
                    setCurrentBcrUuid(uuid);
                }
            }
        }

        // exitApplication kills the process, so when this flag is set the base class step below is
        // never reached.
        if(getIntent().getExtras() != null &&
                getIntent().getExtras().getBoolean(IntroActivity.BUNDLE_PLEASE_EXIT_APPLICATION)) {
            exitApplication();
        }
        super.onAfterKernelCheck(savedInstanceState);
        // Registers this instance as the current activity. The extractor listener and initKernel
        // build their dialogs and kernel setup on it.
        Kernel.getInstance().setCurrentActivity(this);
    }

    public static void setCurrentBcrUuid(String bcrUuid)
    {
        IntroActivity.bcrUuid=bcrUuid;
    }

    public static String getCurrentBcrUuid ()
    {
        return bcrUuid;
    }

    /**
     * finish closes the activity first. Then the process is killed by its own pid, and
     * System.exit(1) follows as a second way out.
     */
    private void exitApplication() {
        this.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
    }

    /**
     * ContextCompat.getExternalFilesDirs returns one entry per storage volume, with null for a
     * volume that is not mounted. Those nulls are dropped, so a phone with internal storage and a
     * removed SD card yields a one-element array.
     */
    public File[] getPossibleInstallationFolders() {
        File[] externalDirs = ContextCompat.getExternalFilesDirs(Application.getContext(), null);
        List<File> result = new ArrayList<File>();
        for (File file : externalDirs) {
            if (file != null) {
                result.add(file);
            }
        }
        return result.toArray(new File[result.size()]);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Without native libraries the rest of startup cannot run, so the activity stays on screen
        // and no folder is chosen.
        if (!LibraryLoader.nativeLibrariesLoaded()) {
            return; // stay in IntroActivity
        }

        PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // With the screen off nothing is started. The next onResume after the screen comes on runs
        // the chain again.
        if (!powerManager.isScreenOn()) {
            // The device is in standby mode
        	return;
        }

        // Runs on every qualifying resume. onInstallationFolderDefined reuses a running static
        // Extractor instead of starting a second one.
        defineInstallationFolder();
    }

    /**
     * Chooses the data folder in this order: a saved path, an existing installation on a candidate
     * volume, a fresh install when no legacy data exists, and otherwise the legacy folder, moved
     * onto a candidate volume when one contains it.
     */
    private void defineInstallationFolder() {
        String legacyExtSdcardDataDir = LegacyTools.verifyAndGetExtDataDir();
        // An empty string means no folder was ever stored. Once onInstallationFolderDefined has
        // saved a path, every later start takes this first branch.
        String extDataPath = preferences.getString("external_data_path", "");
        if (!extDataPath.isEmpty()) {
            // ensure given folder exists
            File extDataDir = new File(extDataPath);
            // A saved folder that no longer exists, such as one on removed storage, leads to a
            // non-cancelable dialog whose only button ends the app.
            if (extDataDir.exists()) {
                onInstallationFolderDefined(extDataPath);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.popup_choose_folder_removable_storage_not_available_title);
                builder.setMessage(R.string.popup_choose_folder_removable_storage_not_available_message);
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        IntroActivity.this.exitApplication();
                    }
                });
                builder.create().show();
            }
            return; // installation folder set
        }

        File[] possibleInstallationFolders = getPossibleInstallationFolders();

        // check for existing installation
        for (File folder : possibleInstallationFolders) {
            // An existing installation is recognised by a tb-navi or download subfolder. The first
            // matching candidate wins.
            if (folder != null && folder.isDirectory()
                    && (new File(folder, "tb-navi").exists() || new File(folder, "download").exists())) {
                onInstallationFolderDefined(folder.getAbsolutePath());
                return;
            }
        }

        // Neither marker folder exists in the legacy location either, so this is treated as a
        // first install.
        if (!new File(legacyExtSdcardDataDir, "tb-navi").exists()
                && !new File(legacyExtSdcardDataDir, "download").exists()) {
            // no existing installation found
            if (possibleInstallationFolders.length == 1) {
                // With exactly one candidate there is nothing to choose and only free space is
                // checked. Zero or several candidates go to the choice dialog below.
                checkExternalSpace(possibleInstallationFolders[0]);
            } else {
                // more than one installation folder candidate -> present the choice dialog
                ChooseDestinationDialog chooseDestinationDialog = new ChooseDestinationDialog(
                        this,
                        possibleInstallationFolders,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The chosen folder still has to pass the 500 MB check before it
                                // is used.
                                File destinationFolder = ((ChooseDestinationDialog) dialog).getSelectedFolder();
                                checkExternalSpace(destinationFolder);
                                dialog.dismiss();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancelling the choice ends the app, because no data folder can
                                // be set.
                                IntroActivity.this.exitApplication();
                            }
                        },
                        MIN_INSTALL_SPACE);

                chooseDestinationDialog.show();
            }
            return; // installation folder set
        }

        // installation to be moved to new location
        File potentialLegacySdcardDataDir = new File(legacyExtSdcardDataDir);
        // Looks for the first candidate volume for which LegacyTools.isSubDirectory holds for the
        // legacy folder.
        File legacySdcardDataDir = null;
        for (File possibleFolder : possibleInstallationFolders) {
            if (LegacyTools.isSubDirectory(potentialLegacySdcardDataDir, possibleFolder)) {
                legacySdcardDataDir = possibleFolder;
                break;
            }
        }

        if (legacySdcardDataDir != null) {
            // The legacy data is moved first, and then the candidate volume becomes the saved data
            // path.
            LegacyTools.moveLegacyDir(potentialLegacySdcardDataDir, legacySdcardDataDir);
            onInstallationFolderDefined(legacySdcardDataDir.getAbsolutePath());
            return; // installation folder set
        }

        // legacy folder not among the possible ones
        // in this case it is left alone
        onInstallationFolderDefined(potentialLegacySdcardDataDir.getAbsolutePath());
    }

    /**
     * Example: a folder with 300 MB free is below 524,288,000 bytes, so the blocking dialog
     * appears and OK exits. A folder with 600 MB free is accepted.
     */
    private void checkExternalSpace(File destinationFolder) {
        if (destinationFolder.getFreeSpace() < MIN_INSTALL_SPACE) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dlg_intro_fewSpaceTitle);
            builder.setMessage(R.string.dlg_intro_fewSpaceMessage);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    IntroActivity.this.exitApplication();
                }
            });
            builder.create().show();
        } else {
            onInstallationFolderDefined(destinationFolder.getAbsolutePath());
        }
    }

    /**
     * Both paths are committed synchronously before anything else happens, so a restart during
     * extraction finds the external path in defineInstallationFolder's first branch.
     */
    public void onInstallationFolderDefined(String extSdcardDataDir) {
        // set external data path
        preferences.edit().putString("external_data_path", extSdcardDataDir).commit();
        // set internal data path
        File intDataDir = this.getApplicationContext().getFilesDir();
        preferences.edit().putString("internal_data_path", intDataDir.getAbsolutePath()).commit();

        // Without an external path no extraction is started, and the startup chain stops here.
        if (extSdcardDataDir == null) {
            Log.e("", "Unable to determine external data directory.");
            return;
        }

        // Kept in a field because onAssetsAvailable later passes this path to prepareKernel.
        extDataDir = new File(extSdcardDataDir);
        File contentFile = new File(extDataDir, "check.txt");
        // The Extractor is created only when none exists. After a pause, the same instance is
        // restarted with the same jobs by the onStart call below.
        if (ex == null) {
            // Three jobs: external assets and the check files into the data folder, and internal
            // assets into the app's files dir.
            List<Job> installationJobs = new ArrayList<Job>();
            installationJobs.add(new Job(extDataDir, new Assets(this.getApplicationContext(), EXTRACT_ASSET_DIR_EXTERNAL)));
            installationJobs.add(new Job(intDataDir, new Assets(this.getApplicationContext(), EXTRACT_ASSET_DIR_INTERNAL)));
            installationJobs.add(new Job(extDataDir, new Assets(this.getApplicationContext(), EXTRACT_ASSET_DIR_CHECK)));
            // Per-folder free-space minimums. When they are not met, the Extractor calls
            // onNotEnoughSpace on the listener.
            Map<File, Long> minAvailableStorageSpace = new HashMap<File, Long>();
            minAvailableStorageSpace.put(extDataDir, MIN_INSTALL_SPACE_OFFLINE);
            minAvailableStorageSpace.put(intDataDir, MIN_INSTALL_SPACE_INTERNAL);
            // check.txt and the kernel build number are handed to the Extractor along with the
            // jobs and space limits.
            ex = new Extractor(this.getApplicationContext(), installationJobs, contentFile, Kernel.getInstance().getBuildNumber(), minAvailableStorageSpace);
        }
        // Evaluated before onStart, so a missing check.txt marks a full install even if extraction
        // creates it now.
        fullInstall = !contentFile.exists() || ex.isNewInstallation();
        // Results come back only through extractorListener: completion, error, low space, and the
        // progress dialog hooks.
        ex.onStart(extractorListener);
    }

    /**
     * Dialogs here are created on the Kernel's current activity, which onAfterKernelCheck sets to
     * this activity.
     */
    Extractor.Listener extractorListener = new Extractor.Listener() {

        @Override
        public void onNotEnoughSpace() {
            showNotEnoughSpaceDialog();
        }

        private void showNotEnoughSpaceDialog() {
            Application.showAlertDialog(
                    Kernel.getInstance().getCurrentActivity(),
                    Application.getContext().getString(R.string.dlg_intro_fewSpaceTitle),
                    Application.getContext().getString(R.string.dlg_intro_fewSpaceMessage),
                    false);

        }

        @Override
        public ProgressDialog makeDialog() {
            // A horizontal bar from 0 to 100 that cannot be cancelled, so extraction cannot be
            // left halfway by the user.
            ProgressDialog p = new ProgressDialog(Kernel.getInstance().getCurrentActivity());
            p.setTitle(R.string.dlg_extractor_progress_title);
            p.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            p.setCancelable(false);
            p.setMax(100);
            return p;
        }

        @Override
        public void dismissDialog(ProgressDialog p) {
            // Dismissing a dialog of a finishing activity is skipped.
            if (!Kernel.getInstance().getCurrentActivity().isFinishing()) {
                p.dismiss();
            }
        }

        @Override
        public void onError(Exception e) {
            showRetryDialog();
        }

        @Override
        public void onComplete() {
            // Cleared before continuing. This lets onConfigurationChanged build the layout, and it
            // makes the next onInstallationFolderDefined build a new Extractor.
            ex = null;
            onAssetsAvailable();
        }

        private void showRetryDialog() {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(IntroActivity.this, R.style.PTV_Style_Dialog));
            alertDialogBuilder
                    .setTitle(R.string.popup_activity_error)
                    .setMessage(IntroActivity.this.getString(R.string.popup_activity_asset_extraction_error))
                    .setCancelable(false)
                    .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Retries with the same static Extractor, its jobs and its listener.
                            ex.onRetry();
                        }
                    })
                    .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            IntroActivity.this.exitApplication();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    };

    /**
     * Run this after all needed asset files are available.
     */
    protected void onAssetsAvailable() {
        // Registered before the kernel is prepared, and before startFeatureIntegrator checks the
        // connection to resume paused downloads.
        Application.registerConnectivityChangeReceiver();

        // Returns whether earlier settings were recovered into the new installation, in which case
        // a short toast reports the import.
        boolean recoveredSettings = Application.prepareKernel(
                this,
                (Application)getApplication(),
                extDataDir.getAbsolutePath(),
                fullInstall);

        if (recoveredSettings) {
            Toast.makeText(getApplicationContext(), getString(R.string.notification_settings_imported), Toast.LENGTH_SHORT).show();
        }
        startFeatureIntegrator();
    }

    /**
     * In offline registration mode no integrator is built and all web checks are skipped.
     * onMissingFeatureInfoObtained then starts the kernel and the GUI at once.
     */
    private void startFeatureIntegrator() {
        // Check: integrate maps, or go online?
        if (!Application.useOfflineRegistration()) {
            DownloadFolder downloadFolder = new DownloadFolder(new File(
                    Kernel.getInstance().getDownloadFolder()), false);
            featureIntegrator = new FeatureIntegrator(this, downloadFolder);

            // A Play Store build starts a license check through LicenseManager. Other builds
            // continue straight to onAccountReady.
            if (LicenseManager.isPlayStoreApplication(this)) {
                licenseManager = new LicenseManager(this, Utils.getDeviceId());
                licenseManager.check();
            } else {
                this.onAccountReady();
            }

            // Paused downloads are resumed only when the current connection meets the WLAN-only
            // preference and the WLAN permission.
            if (Utils.connectionIsValid(
                    Utils.forceWLANForDownloads(),
                    Application.isWLANAllowedByRI())) {
                Application.restartPausedDownloads();
            }
        } else {
            onMissingFeatureInfoObtained();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The intro layout is rebuilt only after extraction has finished and while the account
        // chooser is not open.
        if (ex == null && !chooseAccountActivityStarted) {
            initializeGUI();
        }
    }
    private void initKernel() {
        Application.initializeKernel(Kernel.getInstance().getCurrentActivity());
    }

    /**
     * The intro layout is shown once. After the user has confirmed it, later starts go straight to
     * MainActivity with the original extras.
     */
    public void initializeGUI() {
        if(!Application.introScreenShown()) {
            setContentView(R.layout.intro);

            initialize();

            textViewDeveloper.setText(RegistrationHelper.getLicenseInfoText(this));
            buttonOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The flag is stored before leaving, and the extras carry any geo or BCR tags
                    // added in onAfterKernelCheck.
                    Application.introScreenShown(true);
                    startMainActivity(getIntent().getExtras());
                }
            });
            checkSkipIntro();
        } else {
            startMainActivity(getIntent().getExtras());
        }
    }

    /**
     * skip_intro holds seconds, and 0 turns the timer off. Example: 5 schedules the start after 5
     * * 1000 = 5000 ms, on the Timer's own thread.
     */
    private void checkSkipIntro() {
        int skipSeconds = preferences.getInt("skip_intro", 0);
        if (skipSeconds != 0) {
            skipIntroTimer = new Timer();

            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    startMainActivity(getIntent().getExtras());
                }
            };

            skipIntroTimer.schedule(task, skipSeconds * 1000);
        }
    }

    private void writeLastTimeWarningRead() {
        SharedPreferences.Editor editor = preferences.edit();
        // Milliseconds since the epoch. showIntroScreen compares against this value.
        Long now = new Date().getTime();
        editor.putLong(DateReadWarning, now);

        editor.commit();
    }

    private void startMainActivity(Bundle bundle) {
        // Crash boot handling is enabled only once startup is complete and the main screen is
        // about to open.
        Kernel.getInstance().getCrashBootService().enable();
        // Stops a pending skip timer, so OK and the timer cannot both start the main screen.
        if (skipIntroTimer != null) {
            skipIntroTimer.cancel();
        }

        Intent intent = new Intent(this, MainActivity.class);
        // With NEW_TASK and CLEAR_TASK the existing task is cleared, so MainActivity becomes the
        // root and this screen is not returned to with Back.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (bundle != null) {
            intent.putExtras(bundle);
        }

        startActivity(intent);
    }

    /**
     * Binds the intro views and adds a splash image sized to the full screen width.
     */
    private void initialize() {
        linearLayout = (LinearLayout) this.findViewById(R.id.linearLayoutOfIntro);
        linearLayoutImagePlace = (LinearLayout) this.findViewById(R.id.imagePlaceholder);
        ImageView imageViewSpash = new ImageView(this);
        buttonOk = (Button) linearLayout.findViewById(R.id.buttonCopyrightClose);
        textViewDeveloper = (TextView) linearLayout.findViewById(R.id.dlg_intro_developer);

        int screenOrientation = Application.getScreenOrientation(this);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        Drawable splashImage;
        if (screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            // The portrait or landscape splash is picked from the orientation reported by
            // Application.
            splashImage = getResources().getDrawable(R.drawable.splashscreen_portrait);
        } else {
            splashImage = getResources().getDrawable(R.drawable.splashscreen_landscape);
        }


        Bitmap bitmapImage = ((BitmapDrawable)splashImage).getBitmap();
        int width = displayMetrics.widthPixels;
        // The height keeps the bitmap's aspect ratio at full screen width. Example: an 800x400
        // bitmap on a 1080 px wide screen gives 400*1080/800 = 540. Multiplying first keeps
        // integer precision.
        int height = bitmapImage.getHeight()*width/bitmapImage.getWidth();

        imageViewSpash.setBackgroundDrawable(splashImage);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        linearLayoutImagePlace.addView(imageViewSpash, layoutParams);
    }

    /**
     * True when no read time is stored (the default is 0) or when more than the 4-hour window has
     * passed. Example: a read 5 hours ago gives 18,000,000 > 14,400,000, so the result is true.
     */
    private boolean showIntroScreen() {
        long prevDate = preferences.getLong(DateReadWarning, 0);

        if(prevDate == 0){
            return true;
        } else {
            Date dateWarningRead = new Date(prevDate);
            // Math.abs also treats a stored time in the future, for example after the clock was
            // set back, as elapsed time.
            return Math.abs(new Date().getTime() - dateWarningRead.getTime()) > msSinceLastTimeDriverWarningRead;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // A running extraction is paused with the activity. The next onResume continues it through
        // onInstallationFolderDefined, which calls onStart again.
        if (ex != null) {
            ex.onPause();
        }

        // The LicenseManager exists only on the Play Store path of startFeatureIntegrator.
        if (licenseManager != null){
            licenseManager.close();
        }
    }

    /* Looks for all Features currently stored in the DownloadFolder.  For every
     * feature whose FeatureVersion is missing or not yet known to the database,
     * the FeatureVersion info is queried from the download web service.
     */
    public void fetchMissingFeatureInfo() {
        // Test: Is there any feature we don't know?

        FeatureVersion featureVersion;

        // A fresh view of the same download folder that startFeatureIntegrator and
        // checkOnlineRegistration use.
        DownloadFolder downloadFolder = new DownloadFolder(new File(
                Kernel.getInstance().getDownloadFolder()), false);
        List<FeatureVersion> missingFeatureVersions = new ArrayList<FeatureVersion>();

        FeatureDBAccess dba = new FeatureDBAccess();

        // Each feature is judged by one of its versions, and a version missing from the database
        // counts as unknown.
        for (Feature f : downloadFolder) {

            featureVersion = f.getAnyFeatureVersion();

            // Not yet persisted in the database
            if (featureVersion == null || dba
                    .getFeatureWithFeatureVersion(featureVersion.getFeatureVersionId()) == null) {
                missingFeatureVersions.add(featureVersion);
            }
        }

        // When every feature is already known, the chain continues without a web call.
        if (!missingFeatureVersions.isEmpty()) {
            // The language code of the current locale is sent so the fetched feature info is
            // localized.
            String currentLanguage = IntroActivity.this.getResources().getConfiguration().locale
                    .getLanguage();
            WebServiceCallback<List<Feature>> callback = new WebServiceCallback<List<Feature>>() {

                @Override
                public void onSuccess(Object sender, List<Feature> features) throws
                        WebServiceTaskException {
                    // For each fetched feature, its attributes and then its version are persisted,
                    // with the version marked Installed, before the chain continues.
                    for (Feature feature : features) {
                        FeatureVersion featureVersion = feature.getAnyFeatureVersion();
                        // The fetched feature versions are stored as installed.
                        featureVersion.setStatus(FeatureVersion.DownloadStatus.Installed);
                        dba.persistFeature(feature.getAttributes());
                        dba.persistFeatureVersion(featureVersion);
                    }
                    onMissingFeatureInfoObtained();
                }

                @Override
                public void onError(WebServiceTaskException e) {
                    // A failed fetch is not fatal. The chain continues when OK is pressed, but if
                    // the activity is already finishing no dialog appears and the chain stops.
                    Log.e(TAG, e.getUserHint(IntroActivity.this), e);

                    if (!isFinishing()) {
                        new AlertDialog.Builder(IntroActivity.this)
                                .setTitle(e.getUserHint(IntroActivity.this))
                                .setCancelable(false)
                                .setPositiveButton(R.string.general_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int id) {
                                                dialog.dismiss();
                                                onMissingFeatureInfoObtained();
                                            }
                                        }).create().show();
                    }
                }
            };

            FetchFeatureVersionInfoTask fetchFeatureVersionInfoTask
                    = new FetchFeatureVersionInfoTask(
                    this, missingFeatureVersions, currentLanguage, callback);
            fetchFeatureVersionInfoTask.execute();
        } else {
            onMissingFeatureInfoObtained();
        }
    }

    public void onAccountReady() {
        // The backend is set up with the device id and the IMEI, with "" when no IMEI is
        // available.
        LibraryLoader.initializeBackendService(Application.getContext(), Utils.getDeviceId(), Utils
                .getIMEIWithDefault(""));

        // Key rings that are still valid but belong to a different device id mean the device id
        // changed. The first one is used to ask the server to move all ids to the current device.
        final List<KeyRingItem> keyrings = Kernel.getInstance().getKeyRingManager()
                .getAllValidNotEqualDeviceId(Utils.getDeviceId());
        if (keyrings.size() > 0) {
            ReplaceAllDeviceIdsTask replaceAllDeviceIdsTask = new ReplaceAllDeviceIdsTask(this,
                    Account.getCurrent(),
                    51, keyrings.get(0),
                    Utils.getDeviceId(), new WebServiceCallback<Void>() {
                @Override
                public void onSuccess(Object sender, Void aVoid) throws
                        WebServiceTaskException {
                    // After the server has accepted the new device id, the local key rings are
                    // deleted and registration is checked again.
                    Kernel.getInstance().getKeyRingManager().deleteAll();
                    checkOnlineRegistration();
                }

                @Override
                public void onError(WebServiceTaskException e) {
                    // On failure only a dialog is shown. checkOnlineRegistration is not called on
                    // this path.
                    showErrorDialog(IntroActivity.this, e);
                }
            }
            );

            replaceAllDeviceIdsTask.execute();
        } else {
            checkOnlineRegistration();
        }
        // These run right away, without waiting for the device id task above.
        Utils.putDeviceIdAndIMEIinPreferences();

        // submit available string for IMEI to download server if necessary
        sendImeiToDownloadserverIfNeeded();
    }

    /**
     * Integrates already registered features, then registers the rest with the current account, a
     * pending account that still needs confirmation, or an account picked in
     * ChooseAccountActivity. Once registration has finished, the remaining versions are integrated
     * and the license step follows.
     */
    public void checkOnlineRegistration() {
        DownloadFolder downloadFolder = new DownloadFolder(new File(Kernel.getInstance()
                .getDownloadFolder()), false);
        FeatureVerifier verifier = new FeatureVerifier(downloadFolder);
        final List<FeatureVersion> unregisteredFeatures = verifier.getUnregisteredFeatures();
        final List<FeatureVersion> allFeatureVersions = verifier.getAllFeatureVersions();

        // With no features downloaded there is nothing to register. The user goes to the license
        // check or to the base map download list.
        if (allFeatureVersions.isEmpty()) {
            if (LicenseManager.isPlayStoreApplication(this)) {
                playStoreLicenseCheck();
            } else {
                startDownloadListActivity(this);
            }
            return;
        }

        try {
            // Registered features are integrated before any network work. A failure is shown but
            // does not stop the registration that follows.
            featureIntegrator.integrate(verifier.getRegisteredFeatures());
        } catch (IntegrationFailedException e) {
            Log.e(TAG, "Integration failed: " + e.getMessage(), e);
            showErrorDialog(this, e);
        }

        // When every feature is already registered, the chain goes straight to the license step.
        if (unregisteredFeatures.isEmpty()) {
            onLicensesChecked();
            return;
        }
        // Captured before registration starts. When a map was already usable, the callback reports
        // no failures as blocking and does not repeat onLicensesChecked.
        final boolean mapFeatureAlreadyIntegrated = featureIntegrator.isMapIntegrated();
        FeatureRegistrar.FeatureRegistrarCallback callback = new FeatureRegistrar.FeatureRegistrarCallback() {
            @Override
            public void onProgress(Object sender, FeatureVersion featureVersion, KeyRingItem keyRingItem, int currentCount, int totalCount) {
                // Progress is counted in features. showProgressDialog set the maximum to the
                // number of unregistered features.
                if (progressDialog.isShowing()) {
                    progressDialog.setProgress(currentCount);
                }

                // The key ring hash from the server is stored on the version that integrate later
                // receives.
                featureVersion.setHash(keyRingItem.getHash());
            }

            @Override
            public void onError(FeatureVersion featureVersion, WebServiceTaskException e) {
                // A version that failed to register is taken out, so integrate below only sees
                // registered and newly registered versions.
                allFeatureVersions.remove(featureVersion);
            }

            @Override
            public void onCanceled() {
                dismissDialog();
            }

            @Override
            public void onFinished(List<WebServiceTaskException> exceptions) {
                dismissDialog();
                // This path is taken only when no version is left and every unregistered feature
                // produced an exception.
                if (allFeatureVersions.isEmpty() && allFailed(exceptions)) {
                    if (!mapFeatureAlreadyIntegrated) {
                        // When every failure is a connection failure, the first exception's hint
                        // is shown as a warning instead of the no-license flow.
                        if (allFailedWithCouldNotConnectException(exceptions)) {
                            Application.showAlertDialog(IntroActivity.this, getString(R.string.popup_activity_warning),
                                    exceptions.get(0).getUserHint(IntroActivity.this),
                                    true);
                        } else {
                            if (LicenseManager.isPlayStoreApplication(IntroActivity.this)) {
                                playStoreLicenseCheck();
                            } else {
                                // No license: offer the map download list
                                AlertDialog dialog = AlertDialogFactory.createAlertDialog(IntroActivity.this,
                                        R.string.popup_activity_warning, R.string.dlg_intro_noLicenseMessage, false);
                                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.general_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface di, int which) {
                                                di.dismiss();
                                                startDownloadListActivity(IntroActivity.this);
                                            }
                                        });
                                if (!isFinishing()) {
                                    dialog.show();
                                }
                            }
                        }
                    }
                } else {
                    // At least one version remains, so it is integrated together with the rest of
                    // allFeatureVersions.
                    try {
                        featureIntegrator.integrate(allFeatureVersions);
                    } catch (IntegrationFailedException e) {
                        Log.e(TAG, "Integration failed: " + e.getMessage(), e);
                        if (!mapFeatureAlreadyIntegrated) {
                            showErrorDialog(IntroActivity.this, e);
                        }
                    }
                    // Otherwise the licenses were already checked before the registration
                    if (! mapFeatureAlreadyIntegrated) {
                        onLicensesChecked();
                    }
                }
            }

            private void dismissDialog() {
                if (!isFinishing() && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }

            // True only when allFailed holds and each exception is a
            // LicenseServiceException.CouldNotConnectException. One other exception type makes it
            // false.
            private boolean allFailedWithCouldNotConnectException(List<WebServiceTaskException> exceptions) {
                if (!allFailed(exceptions)) {
                    return false;
                }
                for (WebServiceTaskException e : exceptions) {
                    if (!(e instanceof LicenseServiceException.CouldNotConnectException)) {
                        return false;
                    }
                }
                return true;
            }

            // Example: 3 unregistered features and 3 exceptions give true. 3 features with 2
            // exceptions, or no exceptions, give false.
            private boolean allFailed(List<WebServiceTaskException> exceptions) {
                return (exceptions.size() > 0 && unregisteredFeatures.size() == exceptions.size());
            }
        };

        // The current account registers at once. A pending account is first verified with
        // CheckUserTask. Without either, the account chooser opens.
        if (Account.getCurrent() != null) {
            showProgressDialog(unregisteredFeatures.size());
            FeatureRegistrar fr = new FeatureRegistrar(this);
            // Registration runs asynchronously, and its results arrive through callback.
            fr.registerFeatureVersions(unregisteredFeatures, Account.getCurrent(), callback);

            // Don't wait for download service if the map is already integrated
            if (mapFeatureAlreadyIntegrated) {
                onLicensesChecked();
                return;
            }

        } else if (nonConfirmedAccount != null) {
            // Read and cleared first, so a failed check cannot reuse the same pending account.
            final Account account = nonConfirmedAccount;
            nonConfirmedAccount = null;

            CheckUserTask checkUserTask = new CheckUserTask(this,
                    account, new WebServiceCallback<String>() {
                @Override
                public void onSuccess(Object sender, String deviceType) {
                    // The account becomes current only after the server accepts it, and then
                    // registration proceeds as in the first branch.
                    account.makeCurrent();
                    showProgressDialog(unregisteredFeatures.size());
                    FeatureRegistrar fr = new FeatureRegistrar(IntroActivity.this);
                    fr.registerFeatureVersions(unregisteredFeatures, account, callback);
                }

                @Override
                public void onError(WebServiceTaskException e) {
                    Log.e(TAG, e.getMessage(), e);
                    // The error dialog's OK reopens the account chooser.
                    showLicensingErrorDialog(null, e);
                }
            });

            checkUserTask.execute();
        } else {
            showChooseAccountActivity(unregisteredFeatures, callback);
        }
    }

    /**
     * Stored in the shared field, because the registration callback updates and dismisses it. Its
     * maximum is the number of features being registered.
     */
    public void showProgressDialog(int numItems) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.dlg_download_fetching_licenses));
        progressDialog.setMax(numItems);
        if (!isFinishing()) {
            progressDialog.show();
        }
    }

    private void showLicensingErrorDialog(Dialog dialog, WebServiceException customException) {
        String errorText;

        // A null exception means no account was available, so the generic no-account text is
        // shown.
        if (customException == null) {
            errorText = getResources().getString(R.string.dlg_download_error_no_google_account);
        } else {
            errorText = customException.getUserHint(this);
        }

        // Not recoverable error: The dialog will stay
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(errorText);
        builder.setCancelable(false);
        // The dialog cannot be cancelled, and OK opens the account chooser again.
        builder.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                showChooseAccountActivity();
            }
        });
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Static, so other activities can open the base map list. CLEAR_TASK makes the list the root
     * of a new task, and the extra marks that it was started from startup.
     */
    public static void startDownloadListActivity(Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("bundle_started_from_intro_activity", true);
        bundle.putStringArray("FEATURETYPE", new String[] { Feature.Type.Map.toName() });
        bundle.putString("TITLE", activity.getString(
                R.string.dlg_downloader_base_maps));

        Intent intent = new Intent(activity, DownloadListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);

        activity.startActivity(intent);
    }

    private void showRegistrationDialog() {
        // NO_HISTORY keeps the started screen out of the back stack once the user leaves it.
        Intent intent = new Intent(this, RegistrationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    private void checkRegistration() {
        startDownloadListActivity(this);
    }

    /**
     * When startInAppPurchase is true, the extras ask DownloadBaseActivity to start a purchase and
     * note that startup led there. With false, the bundle stays empty.
     */
    private void showUpgradeDialog(boolean startInAppPurchase) {
        Bundle bundle = new Bundle();
        if (startInAppPurchase) {
            bundle.putBoolean("bundle_do_inapp_purchase", true);
            bundle.putBoolean("bundle_started_from_intro_activity_and_testversion_expired", true);
        }
        Intent intent = new Intent(this, DownloadBaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The message is the exception's user hint. OK only closes the dialog and starts no further
     * step.
     */
    public void showErrorDialog(Context context, WebServiceException e) {
        if (!isFinishing()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.popup_activity_warning)
                    .setMessage(e.getUserHint(context))
                    .setCancelable(false)
                    .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    protected void onLicensesChecked() {
        // The license step leads directly into looking up unknown features.
        fetchMissingFeatureInfo();
    }

    protected void onMissingFeatureInfoObtained() {
        // Short-circuit order matters: in offline mode featureIntegrator is null and
        // isMapIntegrated is never called. Offline mode or an integrated map ends startup with
        // kernel init and the GUI.
        if (Application.useOfflineRegistration() || featureIntegrator.isMapIntegrated()) {
            // initialize Kernel
            initKernel();
            initializeGUI();
        } else {
            // An online activated App shall be started
            int currentDate = Utils.getCurrentDate();
            // Key rings still valid for this device on today's date decide between the no-license
            // dialog and the download list.
            List<KeyRingItem> validItems =
                    Kernel.getInstance().getKeyRingManager()
                            .getAllValidKeyRingItems(Utils.getDeviceId(), currentDate);
            if (validItems.isEmpty()) {
                if (LicenseManager.isPlayStoreApplication(this)) {
                    playStoreLicenseCheck();
                } else if (!isFinishing()) {
                    // No license keys available for the device.
                    showLicenseErrorDialog();
                }
            } else {
                if (LicenseManager.isPlayStoreApplication(this)) {
                    playStoreLicenseCheck();
                } else {
                    startDownloadListActivity(this);
                }
            }
        }
    }

    /**
     * The dialog's only button exits the app. Without a current account it is shown with the
     * generic no-license text; otherwise the server's device attributes first choose a more exact
     * title and message.
     */
    private void showLicenseErrorDialog() {
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(R.string.dlg_intro_noLicenseTitle);
        dlgBuilder.setMessage(R.string.dlg_intro_noLicenseMessage);
        dlgBuilder.setCancelable(false);
        dlgBuilder.setNegativeButton(R.string.dlg_demo_upgrade_negative_button,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
                    }
                });
        if (Account.getCurrent() == null) {
            dlgBuilder.show();
            return;
        }
        GetDeviceAttributesTask deviceAttributeTask
                = new GetDeviceAttributesTask(
                this,
                Account.getCurrent(),
                new WebServiceCallback<GetDeviceAttributesTask.DeviceAttributes>() {
                    @Override
                    public void onSuccess(Object sender, GetDeviceAttributesTask.DeviceAttributes deviceAttributes)
                            throws WebServiceTaskException {
                        // A retracted device or license takes precedence over an expired one. When
                        // neither applies, the generic no-license text remains.
                        if (deviceAttributes.deviceRetracted || deviceAttributes.licenseRetracted) {
                            dlgBuilder.setTitle(R.string.dlg_intro_deviceRetractedTitle);
                            dlgBuilder.setMessage(R.string.dlg_intro_deviceRetractedMessage);
                        } else if (deviceAttributes.licenseExpired) {
                            dlgBuilder.setTitle(R.string.dlg_intro_licenseExpiredTitle);
                            dlgBuilder.setMessage(R.string.dlg_intro_licenseExpiredMessage);
                        }
                        dlgBuilder.show();
                    }

                    @Override
                    public void onError(WebServiceTaskException e) {
                        // On a web error only the message changes, and the no-license title stays.
                        dlgBuilder.setMessage(R.string.error_web_service_general);
                        dlgBuilder.show();
                    }
                }
        );
        deviceAttributeTask.execute();
    }

    /**
     * Asks the server for the account's licenses. Usable licenses lead to the download list, and
     * no usable license leads to the upgrade screen with in-app purchase.
     */
    private void playStoreLicenseCheck() {
        GetLicensesForProductTask getLicensesForProductTask = new GetLicensesForProductTask(
                this,
                new WebServiceCallback<List<License>>() {
                    @Override
                    public void onSuccess(Object sender, List<License> result) throws WebServiceTaskException {
                        if (result.size() > 0) {
                            boolean hasEnoughLicense = false;
                            long oldestLicense = Long.MAX_VALUE;
                            for (License license : result) {
                                // Creation dates are in seconds and are scaled to milliseconds.
                                // Example: licenses created at 1000 and 2000 s give an oldest
                                // value of 1,000,000 ms.
                                oldestLicense = Math.min(license.getCreationDate() * 1000L, oldestLicense);
                                // One registered license, or one license with a free slot, is
                                // enough.
                                if (license.isRegistered() || license.isAtLeastOneAvailable()) {
                                    hasEnoughLicense = true;
                                }
                            }

                            if (hasEnoughLicense) {
                                long deadline = -1;
                                try {
                                    // The fixed cut-off is parsed in the device's default time
                                    // zone. When parsing fails the value stays -1, so any positive
                                    // oldest time counts as later.
                                    deadline = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2015-07-30 15:00").getTime();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (oldestLicense > deadline) {
                                    checkRegistration();
                                } else {
                                    startDownloadListActivity(IntroActivity.this);
                                }
                            } else {
                                // Licenses exist but none can be used, so the upgrade screen is
                                // opened with in-app purchase.
                                showUpgradeDialog(true);
                            }
                        } else {
                            showUpgradeDialog(true);
                        }
                    }

                    @Override
                    public void onError(WebServiceTaskException e) {
                        showErrorDialog(IntroActivity.this, e);
                    }
                },
                Account.getCurrent(),
                51,
                55,
                null,
                Utils.getDeviceId());
        getLicensesForProductTask.execute();
    }

    private void sendImeiToDownloadserverIfNeeded() {
        // The IMEI is sent at most once. The flag becomes true only after the server accepts it,
        // and an account is required.
        boolean imeiSubmitted = preferences.getBoolean("system_imei_submitted", false);
        Account account = Account.getCurrent();
        if (imeiSubmitted || account == null) {
            // Nothing to do, because it already is done or there is no account
            // with which a registration could be done.
            return;
        }

        String imei = Utils.getIMEI();
        // Devices without an IMEI never send one, and the flag stays false.
        if (imei == null) {
            // Nothing to do, because no IMEI is available.
            return;
        }

        SendImeiTask sendImeiTask = new SendImeiTask(this, account,
                51,
                Utils.getDeviceId(), imei, new WebServiceCallback<Void>() {
            @Override
            public void onSuccess(Object sender, Void result) throws WebServiceTaskException {
                // Committed synchronously, so the next start skips sending even if the app is
                // killed soon after.
                preferences.edit().putBoolean("system_imei_submitted", true).commit();
            }

            @Override
            public void onError(WebServiceTaskException e) {
                // Not marked as submitted, so it is tried again on the next start.
            }
        });
        sendImeiTask.execute();
    }

    public void showChooseAccountActivity() {
        showChooseAccountActivity(null, null);
    }

    private void showChooseAccountActivity(List<FeatureVersion> unregisteredFeatures, FeatureRegistrar.FeatureRegistrarCallback callback) {
        // Set before the chooser opens and reset in onActivityResult, so onConfigurationChanged
        // does not rebuild the intro while the chooser is on top.
        chooseAccountActivityStarted = true;

        Intent intent = new Intent(this, ChooseAccountActivity.class);
        // Request code 1. The result is handled in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reset for every result, including a cancel.
        chooseAccountActivityStarted = false;

        // Only RESULT_OK reads the data, so a cancelled chooser leaves both the current and the
        // pending account unchanged.
        if (resultCode == RESULT_OK) {
            Account account = null;
            if (data.hasExtra("googleAccountName")) {
                // You've chosen Google account
                account = new Account(data.getStringExtra(
                        "googleAccountName"));
                if (LicenseManager.isPlayStoreApplication(this)) {
                    // If you choose the Google-Account, it gets active immediately.
                    account.makeCurrent();
                } else {
                    // ... but wait for its confirmation otherwise.
                    nonConfirmedAccount = account;
                }
            } else if (data.hasExtra("username")) {
                // ... or you've chosen customer account
                account = new Account(                                                      // but not yet confirmed
                        data.getStringExtra("username"),
                        data.getStringExtra("password")
                );
                // Username and password accounts always wait for server confirmation in
                // checkOnlineRegistration.
                nonConfirmedAccount = account;
            }
        }
    }

	@Override
	protected void initActionBar() {
		// Never display ActionBar at IntroActivity
	}


    /**
     * The kernel is prepared later in the chain, by prepareKernel in onAssetsAvailable and by
     * initKernel in onMissingFeatureInfoObtained, after the data folder and assets exist.
     */
    @Override
    protected boolean needsKernelInitialization(Bundle savedInstanceState) {
        return false;
    }

    /**
     * Returning false means no options menu is shown on this screen.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

}
