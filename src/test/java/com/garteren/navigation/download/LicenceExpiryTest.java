package com.garteren.navigation.download;

import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.download.DownloadTestSupport.ACCOUNT;
import static com.garteren.navigation.download.DownloadTestSupport.openMap;
import static com.garteren.navigation.download.DownloadTestSupport.townsFound;
import static com.garteren.navigation.download.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.app.util.Utils;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.KeyRingItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

/**
 * The licence expiry warnings on the main map: the expiry dates come from the key-ring item the
 * app stored for the map after a registration answer; the web service replacement renews nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceExpiryTest {

	/**
	 * Seconds in one day: 86400.
	 */
	private static final int DAY = 24 * 60 * 60;

	@Test
	public void expiringMapIsWarnedAbout() throws Exception {
		MainActivity main = openMap();
		// Three days and one hour ahead: the extra hour keeps the remaining whole days at 3 while
		// the test runs.
		int expires = storeMapKeyRingItem(3 * DAY + 3600);

		// The expiry check runs once the map was first drawn.
		main.onFirstTimeDrawn();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licences expire soon", shadowOf(warning).getTitle().toString());
		assertTrue(shadowOf(warning).getMessage().toString()
				.endsWith("\n\nKarlsruhe: " + DateFormat.getDateInstance().format(new Date(expires * 1000L)) + " (3 days left)"));
	}

	@Test
	public void expiredMapIsNotRenewedByTheServiceAndIsRemoved() throws Exception {
		new Account(ACCOUNT).makeCurrent(); // the account the intro confirmed
		MainActivity main = openMap();
		// One day in the past.
		int expired = storeMapKeyRingItem(-DAY);

		// The app asks the service to register the map again: it refuses, the app warns
		main.onFirstTimeDrawn();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Licence expired", shadowOf(warning).getTitle().toString());
		assertTrue(shadowOf(warning).getMessage().toString()
				.endsWith("\n\nKarlsruhe: " + DateFormat.getDateInstance().format(new Date(expired * 1000L)) + " (expired)"));

		// Closing it removes the map; with no map left the upgrade screen follows the main map
		tap(warning.getButton(AlertDialog.BUTTON_POSITIVE));
		// Runs the removal the button posted before the map is searched.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, townsFound("Karlsruhe"));
		assertTrue(main.isFinishing());
		Intent upgrade = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadBaseActivity.class.getName(), upgrade.getComponent().getClassName());
		assertTrue(upgrade.getBooleanExtra(DownloadBaseActivity.BUNDLE_STARTED_FROM_INTRO_ACTIVITY_AND_TESTVERSION_EXPIRED, false));

		// There the store lists no purchase of the full version: the upgrade is offered, declining
		// it leads back to the intro, which closes the app
		DownloadBaseActivity base = Robolectric.buildActivity(DownloadBaseActivity.class, upgrade).setup().get();
		// The latest dialog stays the warning until the offer is shown.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != warning);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The trial period has ended. Upgrade to the full version?", shadowOf(offer).getMessage().toString());
		tap(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
		shadowOf(Looper.getMainLooper()).idle();
		Intent intro = shadowOf(base).getNextStartedActivity();
		assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
		assertTrue(intro.getBooleanExtra("bundle_please_exit_application", false));
	}

	/**
	 * Stores the map's key-ring item as the app does with the service's registration answer.
	 *
	 * @param expiresIn seconds from now to the item's expiry date
	 * @return the expiry date (epoch seconds)
	 */
	private static int storeMapKeyRingItem(int expiresIn) throws Exception {
		// Epoch seconds; expiresIn may be negative for an item that has already expired.
		int expires = Utils.getCurrentDate() + expiresIn;
		JSONObject answer = new JSONObject().put("customerId", 7).put("featureType", 2).put("licenseType", 0)
				.put("deviceId", Utils.getDeviceId()).put("featureVersionId", 101).put("licenseId", 4711)
				.put("featureMasterHash", "").put("signature", "").put("expires", expires);
		// Stored directly in the kernel's key ring, without asking the service.
		Kernel.getInstance().getKeyRingManager().addKeyRingItem(KeyRingItem.fromJSON(answer));
		return expires;
	}
}
