package com.garteren.navigation.download;

import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.download.DownloadTestSupport.ACCOUNT;
import static com.garteren.navigation.download.DownloadTestSupport.next;
import static com.garteren.navigation.download.DownloadTestSupport.openDownloadMenu;
import static com.garteren.navigation.download.DownloadTestSupport.openMap;
import static com.garteren.navigation.download.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.ShopDetailActivity;
import com.garteren.navigation.app.activity.ShopListActivity;
import com.garteren.navigation.download.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shop and the upgrade to the full version from the main map's menu (Download), against the
 * web service replacement and the store's billing service, which the billing stand-in answers:
 * nothing is paid.
 */
@RunWith(RobolectricTestRunner.class)
public class ShopAndUpgradeTest {

	@Test
	public void upgradeFindsNoLicenceAndNoPurchaseAndStaysOffered() {
		new Account(ACCOUNT).makeCurrent(); // the account the intro confirmed
		DownloadBaseActivity base = openDownloadMenu(openMap());

		// The service holds no licence of the full version, the store no purchase: the upgrade is offered
		View upgrade = base.findViewById(R.id.downloadBaseUpgrade);
		// The upgrade button is enabled once the service and the store have answered; waitUntil
		// idles the main looper meanwhile.
		waitUntil(upgrade::isEnabled);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals(View.GONE, base.findViewById(R.id.downloadBaseShop).getVisibility());

		// Buying it: the store's purchase ends unpaid, the app tells so and keeps offering it
		tap(upgrade);
		// The offer is read right after the tap, so it must be shown synchronously.
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		tap(offer.getButton(AlertDialog.BUTTON_POSITIVE));
		// The latest dialog stays the offer until the error is shown.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// The full text is compared, including the store's response code 1.
		assertEquals("A licence error occurred.\n\nNo Invalid response from billing service. Response was 1",
				shadowOf(error).getMessage().toString());
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		assertEquals(View.GONE, base.findViewById(R.id.downloadBaseShop).getVisibility());
	}

	@Test
	public void shopListsTheItemsAndShowsOneButNothingIsBought() {
		new Account(ACCOUNT).makeCurrent(); // the account the intro confirmed
		// The app goes on as after a completed upgrade to the full version
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("upgrade_completed", true).commit();
		DownloadBaseActivity base = openDownloadMenu(openMap());
		// After a completed upgrade, the upgrade entry is gone and the shop is reachable.
		assertEquals(View.GONE, base.findViewById(R.id.downloadBaseUpgrade).getVisibility());
		tap(base.findViewById(R.id.downloadBaseShop));
		ShopListActivity shop = next(base, ShopListActivity.class);

		// The replacement's items of the reseller, the upgrade itself left out, without a store price
		ListView items = (ListView) shop.findViewById(R.id.list_shoppable);
		// The list fills asynchronously: this waits for both rows.
		waitUntil(() -> items.getChildCount() == 2);
		assertEquals("Speed camera warner", text(items.getChildAt(0), R.id.shopItemName));
		assertEquals("Traffic information", text(items.getChildAt(1), R.id.shopItemName));
		// The price button stays empty because the store gives no price.
		assertEquals("", text(items.getChildAt(1), R.id.shopItemButton));

		tap(items.getChildAt(1));
		ShopDetailActivity detail = next(shop, ShopDetailActivity.class);
		assertEquals("Traffic information", text(detail, R.id.shopDetailName));
		assertEquals("Live traffic messages for one year", text(detail, R.id.shopDetailDescription));

		// Buying: the store opens no purchase screen, and the app shows nothing
		tap(detail.findViewById(R.id.shopDetailBuyButton));
		// No purchase screen: no IntentSender was started from the detail screen.
		assertNull(shadowOf(detail).getLastIntentSenderRequest());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private static String text(Object parent, int id) {
		// Takes a View or an Activity; anything else throws ClassCastException.
		View view = parent instanceof View ? ((View) parent).findViewById(id)
				: ((android.app.Activity) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
