package com.garteren.navigation.download;

import static com.garteren.navigation.AppTestSupport.tap;
import static com.garteren.navigation.AppTestSupport.tapItem;
import static com.garteren.navigation.download.DownloadTestSupport.ACCOUNT;
import static com.garteren.navigation.download.DownloadTestSupport.openDownloadMenu;
import static com.garteren.navigation.download.DownloadTestSupport.openMap;
import static com.garteren.navigation.download.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.ChooseAccountActivity;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.app.activity.IntroActivity;
import com.garteren.navigation.download.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Choosing the account the licences are fetched for: the intro's account chooser, then the
 * download list fetching the licences of the chosen account from the web service replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void deviceAccountChosenAfterTheLicenceCheckIsTheOneTheDownloadListUses() {
		// The host's part: the device has a Google account
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new android.accounts.Account(ACCOUNT, "com.google"));
		// As after a passed licence check with no current account (LicenseManager): the chooser
		IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).create().get();
		// Nothing is current before the chooser's result arrives.
		assertNull(Account.getCurrent());
		intro.showChooseAccountActivity();
		Intent request = shadowOf(intro).getNextStartedActivityForResult().intent;
		ChooseAccountActivity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, request).setup().get();
		tapItem((ListView) chooser.findViewById(R.id.chooseAccountList), 0);
		// Robolectric does not pass results between activities, so the chooser's result is handed
		// to the intro by hand.
		intro.onActivityResult(1, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		// A store build makes a device account current at once
		assertEquals(ACCOUNT, Account.getCurrent().getName());

		DownloadBaseActivity base = openDownloadMenu(openMap());
		tap(base.findViewById(R.id.downloadBaseMenueMaps));
		DownloadListActivity list = Robolectric.buildActivity(DownloadListActivity.class,
				shadowOf(base).getNextStartedActivity()).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.list_downloadable);
		// The list is filled asynchronously from the web service replacement, so the test waits
		// for its single row.
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals("Karlsruhe", ((TextView) rows.getChildAt(0).findViewById(R.id.featureName)).getText().toString());
	}
}
