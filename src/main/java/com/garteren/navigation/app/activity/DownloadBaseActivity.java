/*
 * Shows the download menu, whose maps, speaker and misc buttons open download lists through the
 * Kernel, and in Play Store builds drives the in-app upgrade to the full version.
 * onAfterKernelCheck builds the layout and creates the billing manager, and onResume binds it
 * while the "upgrade_completed" preference is still false. Once connected, the server is asked for
 * a product license, and getLicensesForProductCallback either registers features, marks the
 * upgrade done, creates a license from an earlier purchase, or enables the upgrade button. A new
 * purchase returns through onActivityResult to createProductLicense, then licenseCreationCallback,
 * then registerFeatureVersion, whose finish handler consumes the purchase and stores the completed
 * flag. The trial-expired intent extra changes the dialogs, and it makes their buttons return to
 * IntroActivity.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AndroidException;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.ApplicationConstants;
import com.garteren.navigation.app.R;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.FeatureDBAccess;
import com.garteren.navigation.download.FeatureRegistrar;
import com.garteren.navigation.download.LicenseLevel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.Feature;
import com.garteren.navigation.download.model.FeatureVersion;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.webInterface.CreateLicenseTask;
import com.garteren.navigation.download.webInterface.GetLicensesForProductTask;
import com.garteren.navigation.download.webInterface.LicenseServiceException;
import com.garteren.navigation.download.webInterface.WebConnectivityException;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.InAppBilling;
import com.garteren.navigation.licensing.InappBillingManagerFactory;
import com.garteren.navigation.licensing.LicenseManager;
import com.garteren.navigation.licensing.PurchaseData;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Zeigt das "Kartenmenü"
 */
public class DownloadBaseActivity extends BaseActivity {



    public static final String BUNDLE_DO_INAPP_PURCHASE = "bundle_do_inapp_purchase";
    /**
     * Boolean intent extra. When it is true, needsKernelInitialization returns false, onResume
     * disables the activity, a missing license opens the upgrade dialog at once, and the OK
     * buttons of the dialogs start IntroActivity.
     */
    public static final String BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED = "bundle_started_from_intro_activity_and_testversion_expired";

    /** Request-Code für (google Play) Kauf */
    private static final int UPGRADE_REQUEST_CODE = 17;


    /**
     * Gibt an ob die Activity gestartet wurde, nachdem die Vollversion ge(google play) kauft wurde.
     */
    private boolean isStartingAsResultOfBuying() {
        // Set in onActivityResult for every result in a Play Store build. While it is true,
        // onConnected skips the server license query, and the purchase is left to the
        // createProductLicense call made from onActivityResult.
        return isStartingAsResultOfBuying;
    }

    // enables and disables the upgrade button
    public void enableUpgradeButton(){
        // Sets both the enabled look and clickability. The click listener itself checks only
        // isActivityEnabled, so clickability is what blocks taps while a license is being created.
        setViewEnabled(linearLayoutUpgrade, true);
        linearLayoutUpgrade.setClickable(true);
    }
    public void disableUpgradeButton(){
        setViewEnabled(linearLayoutUpgrade, false);
        linearLayoutUpgrade.setClickable(false);
    }

    public  DownloadBaseActivity() {
        super(true);
    }

    // hides the upgrade button
    protected void hideUpgradeButton() {
        // GONE also removes the button from the layout, unlike disableUpgradeButton, which leaves
        // it visible but inert.
        linearLayoutUpgrade.setVisibility(View.GONE);
    }

    // enables and disables the shop button
    public void enableShopButton(){
        setViewEnabled(linearLayoutShop, true);
        linearLayoutShop.setClickable(true);
    }
    public void disableShopButton(){
        setViewEnabled(linearLayoutShop, false);
        linearLayoutShop.setClickable(false);
    }
    // hides the shop button
    protected void hideShopButton() {
        linearLayoutShop.setVisibility(View.GONE);
    }

    // shows the shop button
    protected void showShopButton() {
        linearLayoutShop.setVisibility(View.VISIBLE);
    }

    /**************************************************************************
     * Fields
     **************************************************************************/

    //UI-Elemente
    private LinearLayout linearLayoutMaps;
    private LinearLayout linearLayoutSpeaker;
    private LinearLayout linearLayoutMisc;
    private LinearLayout linearLayoutShop;
    private LinearLayout linearLayoutUpgrade;

    /**
     * Holds the purchase from the last Play result or from an earlier owned purchase;
     * createProductLicense stores it so that licenseCreationCallback can pass it to trackPurchase
     * once the server license exists.
     */
    PurchaseData purchaseData;

    /** Gibt an ob die Activity gestartet wurde, nachdem die Vollversion ge(google play) kauft wurde. */
    private boolean isStartingAsResultOfBuying = false;

    /**
     * Created only in Play Store builds and null otherwise. Each use sits behind an
     * isPlayStoreApplication check or inside callbacks reachable only from those paths.
     */
    private InAppBilling inAppBillingManager;

    /**
     * Bound in onResume only while the upgrade is incomplete and the shop is allowed, so a
     * connection starts the server license check.
     */
    InAppBilling.Connection connection = new InAppBilling.Connection() {
        @Override
        public void onConnected() {
            if (!isStartingAsResultOfBuying()) {
                // Asks the license server for the current account's product licenses for this
                // device at the default level; the answer arrives in
                // getLicensesForProductCallback.
                new GetLicensesForProductTask(DownloadBaseActivity.this, getLicensesForProductCallback,
                        Account.getCurrent(), 51, 55,
                        LicenseLevel.DEFAULT, Utils.getDeviceId()).execute();
            }
        }

        @Override
        public void onDisconnected() {}
    };

    WebServiceCallback<List<License>> getLicensesForProductCallback = new WebServiceCallback<List<License>>() {
        @Override
        public void onSuccess(Object tag, List<License> licenses) throws WebServiceTaskException {
            // Two branches: with a server license, Play purchases are matched against its token;
            // without one, any owned purchase of the upgrade product is looked for.
            if (licenses.size() > 0) {
                //Product Lizenz ist auf Server vorhanden
                License mProductLicense = licenses.get(0);

                try {
                    final String PRODUCT_ID = "upgrade_to_full";
                    // Only purchases of the upgrade product whose token matches the first server
                    // license are returned.
                    List<PurchaseData> purchaseDataList = inAppBillingManager.getPurchases(PRODUCT_ID, mProductLicense.getToken());

                    if (purchaseDataList.size() > 0) {
                        // The purchase is still owned, so the features are registered under the
                        // license; the registrar's finish handler then consumes it.
                        registerFeatureVersion(mProductLicense);
                    } else {
                        // No owned purchase matches the token, so the upgrade counts as finished;
                        // the stored flag makes later onResume calls skip binding.
                        hideUpgradeButton();
                        showShopButton();
                        setUpgradeCompleted();
                    }
                } catch (AndroidException e) {
                    e.printStackTrace();
                    showErrorDialog(e);
                }
            } else {
                //Product Lizenz ist nicht auf Server vorhanden
                final String PRODUCT_ID = "upgrade_to_full";
                try {
                    // Without a token filter, any owned purchase of the upgrade product counts,
                    // for example one bought before the server license was created.
                    List<PurchaseData> purchaseDataList = inAppBillingManager.getPurchases(PRODUCT_ID);
                    if (purchaseDataList.size() > 0) {
                        //Kauf wurde vorher mit gleichem Account gemacht
                        createProductLicense(purchaseDataList.get(0));
                    } else {
                        // Nothing bought yet, so the button that onResume disabled before binding
                        // becomes usable again.
                        enableUpgradeButton();
                        // In the trial-expired start the purchase dialog opens without a tap, or,
                        // where the shop is blocked for the country, the explanation dialog opens
                        // instead.
                        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
                            if (! isInappPurchaseDisabled()) {
                                upgradeButtonSelected();
                            } else {
                                showInappNotAllowedDialog();
                            }
                        }

                    }
                } catch (AndroidException e) {
                    e.printStackTrace();
                    showErrorDialog(e);
                }
            }
        }

        @Override
        public void onError(WebServiceTaskException error) {
            // Error code 0 on a connectivity error is treated as having no connection. Example:
            // opened offline normally, no dialog appears and the upgrade button stays disabled;
            // opened with the trial-expired extra, the dialog is shown.
            boolean isNoInternetConnection = error instanceof WebConnectivityException && ((WebConnectivityException)error).getErrorCode() == 0;
            if (!isNoInternetConnection || (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED))) {
                showErrorDialog(error);
            }
        }
    };

    WebServiceCallback<License> licenseCreationCallback = new WebServiceCallback<License>() {
        @Override
        public void onSuccess(Object tag, License returnValue) throws WebServiceTaskException {
            // Each of these log calls goes to the local log method of this class.
            log("InAppBillingManager", "license id: " + returnValue.getId());
            log("InAppBillingManager", "token: " + returnValue.getToken());
            try {
                // The owned purchase list is only logged; trackPurchase then receives the purchase
                // stored by createProductLicense.
                List<PurchaseData> purchases = inAppBillingManager.getPurchases();
                for(PurchaseData purchase : purchases) {
                    log("InAppBillingManager", "owned tokens: " + purchase.getPurchaseToken());
                }
                inAppBillingManager.trackPurchase(purchaseData);
            } catch (AndroidException e) {
                e.printStackTrace();
            }
            registerFeatureVersion(returnValue);
        }

        @Override
        public void onError(WebServiceTaskException error) {
            log("PTV Navigator", "License Creation Failed");
            showErrorDialog(error);
        }
    };

    //PreferenceManager
    private boolean upgradeCompleted() {
        // Read from the default shared preferences and false until setUpgradeCompleted runs;
        // onResume uses it to decide whether billing is bound.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("upgrade_completed", false);
    }
    private void setUpgradeCompleted() {
        // commit writes at once and synchronously, so the flag is in place before any later
        // onResume reads it.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("upgrade_completed", true).commit();
    }


    private void registerFeatureVersion(final License productLicense) {
        // Loads every locally known feature, so the license is applied across all of them, not
        // only those of one type.
        List<Feature> featureList = new FeatureDBAccess().getFeatures();
        FeatureRegistrar.FeatureRegistrarCallback featureRegistrarCallback = new FeatureRegistrar.FeatureRegistrarCallback() {

            @Override
            public void onProgress(Object tag, FeatureVersion featureVersion, KeyRingItem keyRingItem, int progress, int max) {
                // Progress counts are not used; only a log line is written.
                log("PTV Navigator", "License Registration progress");
            }

            @Override
            public void onFinished(List<WebServiceTaskException> errors) {
                log("PTV Navigator", "License Registration finished");
                try {
                    // These steps run whatever the errors list holds: the purchase with the
                    // license token is consumed, the buttons switch to shop mode, the flag is
                    // stored and the completion dialog opens. A billing failure stops them and
                    // shows an error instead.
                    inAppBillingManager.consume(productLicense.getToken());
                    hideUpgradeButton();
                    showShopButton();
                    setUpgradeCompleted();
                    showUpgradeCompleteDialog();
                } catch (AndroidException e) {
                    e.printStackTrace();
                    showErrorDialog(e);
                }
            }

            @Override
            public void onError(FeatureVersion featureVersion, WebServiceTaskException error) {
                //WrongLicenseException wird ohne Meldung ignoriert
                if (error instanceof LicenseServiceException.WrongLicenseException) {
                    return;
                }
                // Any other registration error is shown to the user in a dialog.
                log("PTV Navigator", "License Registration error");
                showErrorDialog(error);
            }

            @Override
            public void onCanceled() {
                log("PTV Navigator", "License Registration canceled");
            }
        };

        // Flattens the versions of all features into one list so that a single registrar run
        // handles them.
        List<FeatureVersion> featureVersions = new ArrayList<>();
        for (Feature feature : featureList) {
            featureVersions.addAll(feature.getFeatureVersionsAsList());
        }

        for (FeatureVersion featureVersion : featureVersions) {
            // Attaches the product license to every version before registration.
            featureVersion.addLicense(productLicense);
        }

        FeatureRegistrar featureRegistrar = new FeatureRegistrar(this);
        // Results come back through featureRegistrarCallback above, not through a return value.
        featureRegistrar.registerFeatureVersions(featureVersions, Account.getCurrent(), featureRegistrarCallback);
    }

    // helper function for logging
    public void log(String TAG, String msg) {
    }

    /**************************************************************************
     * Event Callbacks
     **************************************************************************/

    @Override
    protected void onAfterKernelCheck(Bundle aSavedInstanceState) {
        // The content view has to be set before findViewById, and the layouts have to be found
        // before setOnClickListeners uses them.
        super.onAfterKernelCheck(aSavedInstanceState);
        setContentView(R.layout.download_base);
        initActionBar();

        //initialize layout
        linearLayoutMaps = (LinearLayout) findViewById(R.id.downloadBaseMenueMaps);
        linearLayoutSpeaker = (LinearLayout) findViewById(R.id.downloadBaseMenueSpeaker);
        linearLayoutMisc = (LinearLayout) findViewById(R.id.downloadBaseMenueMisc);
        linearLayoutShop = (LinearLayout) findViewById(R.id.downloadBaseShop);
        linearLayoutUpgrade = (LinearLayout) findViewById(R.id.downloadBaseUpgrade);

        setOnClickListeners();

        //hide shop button; hide upgrade button outside of Play Store builds
        hideShopButton();
        if (LicenseManager.isPlayStoreApplication(this)) {
            // Builds other than Play Store builds never get a billing manager and lose the upgrade
            // button instead.
            inAppBillingManager = InappBillingManagerFactory.create(this);
        } else {
            hideUpgradeButton();
        }
    }


    @Override
    protected void onResume() {
        // Runs on every return to the activity, so binding and the license check repeat until the
        // completed flag is stored.
        super.onResume();

        //setup upgrade button
        if (LicenseManager.isPlayStoreApplication(this)){
            if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
                // Disabling the activity makes all button listeners ignore taps while the
                // trial-expired purchase flow runs.
                enableDisableActivity(this, false);
                if (isInappPurchaseDisabled()) {
                    showInappNotAllowedDialog();
                }
            }

            // Once completed, the shop replaces the upgrade button, unless the country blocks the
            // shop, in which case both buttons are removed.
            if (upgradeCompleted()) {
                if (!isInappPurchaseDisabled()) {
                    hideUpgradeButton();
                    showShopButton();
                } else {
                    removeInappButtons();
                }
            } else {
                if (!isInappPurchaseDisabled()) {
                    // The button stays disabled until the server and billing answers reach
                    // getLicensesForProductCallback via the connection.
                    disableUpgradeButton();
                    try {
                        inAppBillingManager.bind(connection);
                    } catch (AndroidException e) {
                        e.printStackTrace();
                        showErrorDialog(e);
                    }
                } else {
                    removeInappButtons();
                }
            }

        }

    }

    private void removeInappButtons() {
        // Hides both shop-related buttons, used wherever isInappPurchaseDisabled is true.
        linearLayoutShop.setVisibility(View.GONE);
        linearLayoutUpgrade.setVisibility(View.GONE);
    }

    /**************************************************************************
     * Button Interfaces
     **************************************************************************/

    /* Interface for the maps-button*/
    private void setOnClickListeners(){
        linearLayoutMaps.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //callback
                if (isActivityEnabled(DownloadBaseActivity.this)) {
                    mapButtonSelected();
                }
            }
        });

        /* Interface for the speaker-button*/
        linearLayoutSpeaker.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //callback
                if (isActivityEnabled(DownloadBaseActivity.this)) {
                    speakerButtonSelected();
                }
            }
        });

        /* Interface for the misc-button*/
        linearLayoutMisc.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                //callback
                if (isActivityEnabled(DownloadBaseActivity.this)) {
                    miscButtonSelected();
                }
            }
        });

        // Shop and upgrade listeners exist only in Play Store builds where the country allows the
        // shop; otherwise both buttons are removed.
        if (LicenseManager.isPlayStoreApplication(this)) {
            if (! isInappPurchaseDisabled()) {
                /* Interface for the shop-button*/
                linearLayoutShop.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        //callback
                        if (isActivityEnabled(DownloadBaseActivity.this)) {
                            shopButtonSelected();
                        }
                    }
                });

                /* Interface for the upgrade-button*/
                linearLayoutUpgrade.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        //callback
                        if (isActivityEnabled(DownloadBaseActivity.this)) {
                            upgradeButtonSelected();
                        }
                    }
                });
            } else {
                removeInappButtons();
            }
        }
    }

    private boolean isInappPurchaseDisabled() {
        // True when the country of origin is one of COUNTRIES_WITHOUT_SHOP; this blocks the
        // listeners, the binding and the automatic purchase dialog.
        String countryOfOrigin = Application.getCountryOfOrigin();
        return Arrays.asList(ApplicationConstants.COUNTRIES_WITHOUT_SHOP).contains(countryOfOrigin);
    }

    /**
     * Karten-Button zum Aufruf der Download-Kartenliste ausgewählet
     * */
    protected void mapButtonSelected() {
        Bundle _Parameter = new Bundle();
        // The target download list reads the FEATURETYPE names and the TITLE from this bundle,
        // here filtered to map features only.
        _Parameter.putStringArray("FEATURETYPE", new String[] { Feature.Type.Map.toName() });
        _Parameter.putString("TITLE", getString(R.string.dlg_downloader_base_maps));
        Kernel.getInstance().RequestAction(StateID.StateDownloadsMap, this, _Parameter);
    }

    /**
     * Sprecher-Button zum Aufruf der Download-Liste ausgewählet
     * */
    protected void speakerButtonSelected() {
        Bundle _Parameter = new Bundle();
        // Both speaker feature types are requested so that one list shows them together.
        _Parameter.putStringArray("FEATURETYPE", new String[] { Feature.Type.SpeakerTTS.toName(), Feature.Type.SpeakerOGG.toName() });
        _Parameter.putString("TITLE", getString(R.string.dlg_downloader_base_speaker));
        Kernel.getInstance().RequestAction(StateID.StateDownloadsSpeaker, this, _Parameter);
    }

    /**
     * Sonstiges-Button zum Aufruf der Download-Liste ausgewählet
     * */
    protected void miscButtonSelected() {
        Bundle _Parameter = new Bundle();
        // The misc list collects five feature types that fall under neither maps nor speakers.
        _Parameter.putStringArray("FEATURETYPE", new String[] {
                Feature.Type.POI.toName(), Feature.Type.POIWarner.toName(),
                Feature.Type.Application.toName(), Feature.Type.Traffic.toName(), Feature.Type.RI.toName() });
        _Parameter.putString("TITLE", getString(R.string.dlg_downloader_base_misc));
        Kernel.getInstance().RequestAction(StateID.StateDownloadsMisc, this, _Parameter);
    }

    private String getShowInappNotAllowedDialogMessage() {
        String countryOfOrigin = Application.getCountryOfOrigin();
        List<String> countriesWithoutShop = Arrays.asList(ApplicationConstants.COUNTRIES_WITHOUT_SHOP);
        // The country's position in COUNTRIES_WITHOUT_SHOP indexes COUNTRIES_WITHOUT_SHOP_MESSAGE,
        // so both arrays must line up position by position; for instance, the third country gets
        // the third message, and -1 falls back to the general text.
        int resourceId = countriesWithoutShop.indexOf(countryOfOrigin);
        if (resourceId == -1) {
            return getString(R.string.shop_not_available_message);
        } else {
            return getString(ApplicationConstants.COUNTRIES_WITHOUT_SHOP_MESSAGE[resourceId]);
        }
    }

    protected void showInappNotAllowedDialog() {
        TextView messageTextView = new TextView(DownloadBaseActivity.this);
        // The message is parsed as HTML, and LinkMovementMethod makes any links in it tappable
        // inside the custom TextView.
        messageTextView.setText(Html.fromHtml(getShowInappNotAllowedDialogMessage()));
        int padding = getResources().getDimensionPixelSize(R.dimen.abc_dialog_padding_material);
        messageTextView.setPadding(padding, padding, padding, padding);
        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder dlg = new AlertDialog.Builder(DownloadBaseActivity.this);
        dlg.setTitle(R.string.shop_not_available_title);
        dlg.setView(messageTextView);
        dlg.setCancelable(false);

        dlg.setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // OK returns to IntroActivity with the exit request, as the dialog cannot be
                // cancelled.
                ShowIntroDialog(true);
            }
        });

        // Showing a dialog on a finishing activity is skipped.
        if (!isFinishing()) {
            dlg.show();
        }
    }

    /**
     * Shop-Button zum Aufruf der Download-Liste ausgewählet
     * */
    protected void shopButtonSelected() {
        Bundle pParameters = new Bundle();
        // The shop state is requested with an empty bundle.
        Kernel.getInstance().RequestAction(StateID.StateShopList, this, pParameters);
    }

    /**
     * Upgrade-Button zum Aufruf der Upgrade Liste ausgewählet
     * */
    protected void upgradeButtonSelected() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(DownloadBaseActivity.this);
        // The trial-expired start asks to buy after the trial ended; a normal start offers the
        // upgrade.
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
            dlg.setTitle(R.string.dlg_intro_trialExpiredTitle);
            dlg.setMessage(R.string.dlg_intro_trialExpiredQuestion);
        } else {
            dlg.setTitle(R.string.dlg_demo_upgrade_title);
            dlg.setMessage(R.string.dlg_demo_upgrade_message);
        }
        dlg.setCancelable(false);
        dlg.setPositiveButton(R.string.dlg_demo_upgrade_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                final String PRODUCT_ID = "upgrade_to_full";
                try {
                    // The Play result returns to onActivityResult with UPGRADE_REQUEST_CODE, where
                    // the license is created.
                    inAppBillingManager.startGooglePlayPurchaseForResult(UPGRADE_REQUEST_CODE, PRODUCT_ID);
                } catch (AndroidException e) {
                    e.printStackTrace();
                    showErrorDialog(e);
                }
            }
        });
        dlg.setNegativeButton(R.string.dlg_demo_upgrade_negative_button, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Declining sends the trial-expired start back to IntroActivity with the exit
                // request; in a normal start the dialog just closes.
                if (LicenseManager.isPlayStoreApplication(Application.getContext())) {
                    if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
                        ShowIntroDialog(true);
                    }
                }
            }
        });
        //Dialog kann nur angezeigt werden, wenn die Activity Running ist
        if (!isFinishing()) {
            dlg.show();
        }
    }

    /**************************************************************************
     * Method: onActivityResult
     **************************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data);
        if(LicenseManager.isPlayStoreApplication(this)) {
            // Marked before the request code is checked, so any result blocks the license query in
            // onConnected.
            isStartingAsResultOfBuying = true;
            Log.v("PTV Navigator", "RequestCode: " + requestCode + " ResultCode: " + resultCode);

            switch(requestCode) {
                case UPGRADE_REQUEST_CODE:

                    // A null return means no usable purchase; the AndroidException passed then has
                    // no message, so only the general license error text appears.
                    purchaseData = this.inAppBillingManager.handleGooglePlayResponse(resultCode, data);

                    if (purchaseData != null) {
                        //Upgrade-Button sperren, solange die Lizenz erstellt wird
                        disableUpgradeButton();

                        createProductLicense(purchaseData);
                    } else {
                        showErrorDialog(new AndroidException());
                    }
                    break;
            }
        }
    }

    private void createProductLicense(PurchaseData purchaseData) {
        // Stored on the field so licenseCreationCallback can track this purchase after the server
        // responds.
        this.purchaseData = purchaseData;
        Account account = Account.getCurrent();
        // The license is created for the current account, whose name goes into two parameters, and
        // is tied to the device id and the Play purchase token; licenseCreationCallback handles
        // the result.
        CreateLicenseTask createLicenseTask = new CreateLicenseTask(this, licenseCreationCallback,
                51, account.getName(), account.getName(), 55, null, LicenseLevel.DEFAULT,
                true, Utils.getDeviceId(), purchaseData.getPurchaseToken());
        createLicenseTask.execute();
    }

    /**
     * Zeigt einen Fehlerdialog
     */
    private void showErrorDialog(AndroidException e) {
        String errorText = getResources().getString(R.string.error_license_general);
        // The exception text is appended after a blank line only when there is one, so a
        // message-less exception yields the general text alone.
        if (e != null && e.getLocalizedMessage() != null) {
            errorText += "\n\n";
            errorText += e.getLocalizedMessage();
        }
        showErrorDialog(errorText);
    }

    /**
     * Zeigt einen Fehlerdialog
     */
    private void showErrorDialog(WebServiceException e) {
        String displayedText;
        // A null error is shown as the missing-Google-account text; otherwise the exception
        // supplies its own hint for this context.
        if (e == null) {
            displayedText = getResources().getString(R.string.dlg_download_error_no_google_account);
        } else {
            displayedText = e.getUserHint(this);
        }

        showErrorDialog(displayedText);
    }

    /**
     * Zeigt einen Fehlerdialog
     */
    private void showErrorDialog(String messageText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(messageText)
                .setCancelable(false)
                .setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In the trial-expired start OK goes to IntroActivity without the exit
                        // request.
                        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
                            ShowIntroDialog(false);
                        }
                    }
                });
        //Dialog kann nur angezeigt werden, wenn die Activity Running ist
        if (!isFinishing()) {
            AlertDialog messageDialog = builder.create();
            messageDialog.show();
        }
    }

    @Override
    protected boolean needsKernelInitialization(Bundle theBundle) {
        // Kernel initialization is needed unless the trial-expired extra is true; with no extras
        // at all it returns true.
        return (getIntent().getExtras() == null || !getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED));
    }

    public void showUpgradeCompleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(R.string.dlg_demo_upgrade_complete_message)
                .setCancelable(false)
                .setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As with error dialogs, OK returns a trial-expired start to IntroActivity
                        // without the exit request.
                        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean(BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED)) {
                            ShowIntroDialog(false);
                        }
                    }
                });
        //Dialog kann nur angezeigt werden, wenn die Activity Running ist
        if (!isFinishing()) {
            builder.create().show();
        }
    }

    private void ShowIntroDialog(boolean exit) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, IntroActivity.class);

        // With exit, CLEAR_TOP and NO_HISTORY are added and bundle_please_exit_application is set;
        // otherwise setFlags leaves only NO_HISTORY and the bundle stays empty.
        if (exit){
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            bundle.putBoolean("bundle_please_exit_application", true);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        }

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void initActionBar()
    {
        ActionBar actionBar = getSupportActionBar();
        // The title, up button and default icon are set each time the layout is built in
        // onAfterKernelCheck.
        actionBar.setDisplayHomeAsUpEnabled(true);
        setActionBarDefaultApplicationIcon();
        actionBar.setTitle(R.string.dlg_download_title);
    }
}
