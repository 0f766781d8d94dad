/*
 * Shows one shop item, taken from the "ShopItem" intent extra, and drives an in-app purchase for
 * it. On start the screen is disabled and the billing service is bound. Once it connects, any
 * purchases still held are checked against the server's licenses for this product and device.
 * Purchases without a matching license get one created. If every purchase already has one, all are
 * consumed and the screen is enabled again. The buy button starts a Google Play purchase. Its
 * result comes back through onActivityResult, which creates a license. The license callback then
 * tracks the purchases, consumes the token and shows a completion dialog.
 */
package com.garteren.navigation.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.util.AndroidException;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.dialog.ShopItemAlreadyBoughtWarningDialog;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.LicenseLevel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.License;
import com.garteren.navigation.download.model.ShopItem;
import com.garteren.navigation.download.model.ShopItemLicense;
import com.garteren.navigation.download.webInterface.CreateLicenseTask;
import com.garteren.navigation.download.webInterface.GetLicensesForProductTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.InAppBilling;
import com.garteren.navigation.licensing.InappBillingManagerFactory;
import com.garteren.navigation.licensing.PurchaseData;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.exception.WebServiceException;

import java.util.ArrayList;
import java.util.List;

public class ShopDetailActivity extends BaseActivity {
	
	/**
	 * Request code for the Google Play purchase flow, matched in onActivityResult to pick out its
	 * result.
	 */
	private int INAPP_SHOP_BUY_ACTION = 24159;
	
	public ShopDetailActivity() {
		super(true);
	}

	private InAppBilling inAppBillingManager;
	private ShopItem shopItem;
	
	private ImageView itemIcon;
	private TextView itemName;
	private TextView itemDescription;
	private TextView itemPrice;
	private LinearLayout itemBuy;
	private ActionBar actionBar;
	
	/**
	 * When the billing service connects, purchases still held are checked before the user may buy
	 * again. With none, the screen is simply enabled. If getPurchases fails, the trace is only
	 * printed.
	 */
	InAppBilling.Connection connection = new InAppBilling.Connection() {
		public void onDisconnected() {}
		public void onConnected() {
			try {
				List<PurchaseData> purchaseData = inAppBillingManager.getPurchases();
				Log.v("INAPP", "connected");
				if (purchaseData.size() > 0) {
					checkIfLicenses4TokensExistOnServer(purchaseData);
				} else {
					Log.v("INAPP", "gui enabled");
					enableDisableActivity(ShopDetailActivity.this, true);
				}
			} catch (AndroidException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Queries the server for the account's licenses of this product on this device. The result
	 * goes to GetLicensesForProductCallback along with the purchases, so unlicensed ones can be
	 * found.
	 */
	protected void checkIfLicenses4TokensExistOnServer(List<PurchaseData> purchaseData) {
		Log.v("INAPP", "checkIfLicenses4TokensExistOnServer");
		new GetLicensesForProductTask(
				this,
				new GetLicensesForProductCallback(purchaseData),
				Account.getCurrent(),
				51,
				Integer.valueOf(shopItem.getProduct().getId()),
				LicenseLevel.DEFAULT,
				Utils.getDeviceId())
		.execute();
	}
	
	/**
	 * The screen is enabled again after the consume attempt even when it failed. In that case an
	 * error dialog is shown as well.
	 */
	public void consumePurchases(List<PurchaseData> purchaseData) {
		try {
			Log.v("INAPP", "consume");
			inAppBillingManager.consume(purchaseData);
		} catch (AndroidException e) {
			e.printStackTrace();
			showErrorDialog(e);
		}
		Log.v("INAPP", "gui enabled");
		enableDisableActivity(ShopDetailActivity.this, true);
	}
	
	/**
	 * On success, every purchase currently held is tracked first. Only the token of the newly
	 * created license is then consumed.
	 */
	WebServiceCallback<License> licenseCreationCallback = new WebServiceCallback<License>() {
		@Override
		public void onSuccess(Object caller, License result) throws WebServiceTaskException {
			try {
				Log.v("INAPP", "createProductLicense onSuccess");
				List<PurchaseData> purchaseData = inAppBillingManager.getPurchases();
				for (PurchaseData pd : purchaseData) {
					inAppBillingManager.trackPurchase(pd);
				}
				inAppBillingManager.consume(result.getToken());
				Log.v("INAPP", "consume");
			} catch (AndroidException e) {
				showErrorDialog(e);
				e.printStackTrace();
			}
			// The completion dialog follows even when tracking or consuming failed. It then
			// appears alongside the error dialog.
			showPurchaseCompleteDialog();
		}
		@Override
		public void onError(WebServiceTaskException exception) {
			Log.v("INAPP", "createProductLicense onError");
			showErrorDialog(exception);
		}
	};
	
	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		// The views must exist before setShopItemToGui fills them.
		initializeGUI();
		
		inAppBillingManager = InappBillingManagerFactory.create(this);
		Bundle bundle = getIntent().getExtras();
	    shopItem = bundle.getParcelable("ShopItem");
		
	    setShopItemToGui();
	    // The shop item is loaded before the flow starts, because the connection callback uses it
	    // to look up licenses.
	    startShopFlow();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initActionBar();
	}
	
	@Override
	protected void initActionBar() {
		this.actionBar = getSupportActionBar();
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.setActionBarDefaultApplicationIcon();
		this.actionBar.setTitle(R.string.dlg_shop_title);
	}

	private void startShopFlow() {
		Log.v("INAPP", "gui disabled");
		// The screen stays disabled until the held purchases are settled, so no second purchase
		// can start meanwhile.
		enableDisableActivity(ShopDetailActivity.this, false);
		
		try {
			Log.v("INAPP", "bind");
			inAppBillingManager.bind(connection);
		} catch (AndroidException e) {
			e.printStackTrace();
			showErrorDialog(e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == INAPP_SHOP_BUY_ACTION) {
			Log.v("INAPP", "onActivityResult");
			// A null result means no usable purchase came back, and only a general error is shown.
			PurchaseData purchaseData = inAppBillingManager.handleGooglePlayResponse(resultCode, data);
	    	if (purchaseData != null) {
	    		createProductLicense(purchaseData);
	    	} else {
	    		// A new AndroidException has no message, so the dialog shows only the general
	    		// license error text.
	    		AndroidException e = new AndroidException();
	    		showErrorDialog(e);
	    	}
		}
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // The layout is inflated again after a configuration change, so the view fields are
        // reassigned and the item is bound to them once more.
        initializeGUI();
        
        Bundle bundle = getIntent().getExtras();
	    shopItem = bundle.getParcelable("ShopItem");
	    
	    setShopItemToGui();
    }
	
	private void initializeGUI() {
		setContentView(R.layout.shop_detail);
		itemIcon = (ImageView) findViewById(R.id.shopDetailIcon);
		itemName = (TextView) findViewById(R.id.shopDetailName);
		itemDescription = (TextView) findViewById(R.id.shopDetailDescription);
		itemPrice = (TextView) findViewById(R.id.shopDetailPrice);
		itemBuy = (LinearLayout) findViewById(R.id.shopDetailBuyButton);
		// Lets a long description scroll inside its TextView.
		itemDescription.setMovementMethod(new ScrollingMovementMethod());
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * true if any license of the item is registered or still has unused amount
	 */
	private boolean itemBought(ShopItem shopItem) {
		List<ShopItemLicense> licenses = shopItem.getProduct().getLicenses();
		for (ShopItemLicense license : licenses) {
			// For example, a license with amount 3 and 2 in use still has one unused, so the item
			// counts as bought even when it is not registered.
			if (license.isRegistered() || license.getAmount() > license.getAmountInUse()) {
				return true;
			}
		}
		return false;
	}
	
	private void setShopItemToGui() {
		itemName.setText(shopItem.getName());
		itemDescription.setText(shopItem.getDescription());
		itemPrice.setText(shopItem.getPrice());
		
		// Bought with a duration: clicking shows the already-bought warning. Bought without a
		// duration: the price text becomes the already-bought label and no click listener is set.
		// Not bought: clicking starts the purchase.
		if (itemBought(shopItem)) {
			if (shopItem.getDuration() != null) {
				itemBuy.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!isFinishing()) {
							ShopItemAlreadyBoughtWarningDialog alreadyBoughtDialog = 
									new ShopItemAlreadyBoughtWarningDialog(ShopDetailActivity.this, shopItem);
							alreadyBoughtDialog.show();
						}
					}
				});
			} else {
				itemPrice.setText(R.string.dialog_shopitem_already_bought_button);
			}
		} else {
			itemBuy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startPurchase();
				}
			});
		}
	}
	
	/**
	 * called on click on the buy button
	 */
	public void startPurchase() {		
		try {
			Log.v("INAPP", "startGooglePlayPurchaseForResult");
			// The item's token is passed to Google Play as the product to buy, and the reply
			// arrives in onActivityResult under this request code. Errors here are only printed.
			inAppBillingManager.startGooglePlayPurchaseForResult(INAPP_SHOP_BUY_ACTION, shopItem.getToken());
		} catch (AndroidException e) {
			e.printStackTrace();
		}
	}

	private void showErrorDialog(AndroidException e) {
		String errorMsg = getResources().getString(R.string.error_license_general);
		// The localized message, if present, is appended after a blank line below the general
		// text.
		if (e != null && e.getLocalizedMessage() != null) errorMsg += "\n\n" + e.getLocalizedMessage();
		showErrorDialog(errorMsg);
	}
	
	private void showErrorDialog(WebServiceException wse) {
		String errorMsg = null;
		if (wse == null) {
			// A null exception is shown as the no-Google-account message.
			errorMsg = getResources().getString(R.string.dlg_download_error_no_google_account);
		} else {
			errorMsg = wse.getUserHint(this);
		}
		showErrorDialog(errorMsg);
	}
	
	private void showErrorDialog(String errorMsg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setMessage(errorMsg)
    	.setCancelable(false)
    	.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	            // just close the dialog
	           }
    	});
   
    	// No dialog is shown while the activity is finishing, since it would have no window to
    	// attach to.
    	if (!isFinishing()) builder.create().show();
	}

	private void createProductLicense(PurchaseData purchaseData) {
		Log.v("INAPP", "createProductLicense");
		Account account = Account.getCurrent();
		// The account name fills two arguments. The purchase token links the new license to the
		// Google Play purchase, and contains() later matches licenses against that token.
		new CreateLicenseTask(
				this,
				licenseCreationCallback,
				shopItem.getResellerId(),
				account.getName(),
				account.getName(),
				shopItem.getProduct().getId(),
				shopItem.getDuration(),
				LicenseLevel.DEFAULT,
				true,
				null,
				purchaseData.getPurchaseToken())
		.execute();
	}
	
	public void showPurchaseCompleteDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
    	.setMessage(R.string.dlg_shop_purchase_complete_message)
    	.setCancelable(false)
    	.setNeutralButton(R.string.general_ok, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	            // just close the dialog
	           }
    	});
   
    	if (!isFinishing()) builder.create().show();
	}

	/**
	 * Splits the held purchases into those the server already has a license for and those it does
	 * not.
	 */
	class GetLicensesForProductCallback implements WebServiceCallback<List<License>> {
		
		List<PurchaseData> purchaseData;
		
		public GetLicensesForProductCallback(List<PurchaseData> purchaseData) {
			this.purchaseData = purchaseData;
		}

		@Override
		public void onSuccess(Object caller, List<License> result) throws WebServiceTaskException {
			Log.v("INAPP", "GetLicensesForProductCallback onSuccess");
			List<PurchaseData> pds = new ArrayList<PurchaseData>();
			
			// For example, with held purchases A and B and a server license only for A's token,
			// only B gets a license created. A is neither created nor consumed here.
			for (PurchaseData pd : purchaseData) {
				if (contains(result, pd) == false) {
					pds.add(pd);
				}
			}
			
			if (pds.size() > 0) {
				for (PurchaseData pd: pds) {
					createProductLicense(pd);
				}
			} else {
				// Every purchase already has a license, so all of them are consumed and the screen
				// is enabled.
				consumePurchases(purchaseData);
			}
		}

		@Override
		public void onError(WebServiceTaskException exception) {
			Log.v("INAPP", "GetLicensesForProductCallback onError");
			showErrorDialog(exception);
		}
		
		public boolean contains(List<License> licenses, PurchaseData purchaseData) {
			for (License l: licenses) {
				// Licenses without a token never match a purchase.
				if (l.getToken() != null && l.getToken().equals(purchaseData.getPurchaseToken())) return true;
			}
			return false;
		}
	}
}
