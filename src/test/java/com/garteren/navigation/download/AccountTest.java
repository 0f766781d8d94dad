package com.garteren.navigation.download;

import static com.garteren.navigation.download.DownloadTestSupport.ACCOUNT;
import static com.garteren.navigation.download.DownloadTestSupport.openDownloadMenu;
import static com.garteren.navigation.download.DownloadTestSupport.openMap;
import static com.garteren.navigation.download.DownloadTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.ChooseAccountActivity;
import com.garteren.navigation.app.activity.DownloadBaseActivity;
import com.garteren.navigation.app.activity.DownloadListActivity;
import com.garteren.navigation.download.model.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Choosing the account the download list fetches the licences for, checked at the web service replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Test
	public void unknownAccountIsRefusedThenADeviceAccountIsChecked() {
		// The host's part: the device has a Google account
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new android.accounts.Account(ACCOUNT, "com.google"));
		DownloadBaseActivity base = openDownloadMenu(openMap());
		base.findViewById(R.id.downloadBaseMenueMaps).performClick();
		ActivityController<DownloadListActivity> list = Robolectric.buildActivity(DownloadListActivity.class,
				shadowOf(base).getNextStartedActivity()).setup();

		// No account yet: the chooser; a customer account with a wrong password is refused
		ChooseAccountActivity chooser = choose(list);
		((EditText) chooser.findViewById(R.id.chooseAccountUsername)).setText("fleet-customer");
		((EditText) chooser.findViewById(R.id.chooseAccountPassword)).setText("wrong");
		chooser.findViewById(R.id.buttonOk).performClick();
		chosen(list, chooser);
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The account could not be checked.", shadowOf(refused).getMessage().toString());
		assertNull(Account.getCurrent());

		// OK: the chooser again; the device account is confirmed and the list loads
		refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chooser = choose(list);
		ListView accounts = (ListView) chooser.findViewById(R.id.chooseAccountList);
		shadowOf(accounts).performItemClick(0);
		chosen(list, chooser);
		ListView rows = (ListView) list.get().findViewById(R.id.list_downloadable);
		waitUntil(() -> rows.getChildCount() == 1);
		assertEquals(ACCOUNT, Account.getCurrent().getName());
		assertEquals("Karlsruhe", ((TextView) rows.getChildAt(0).findViewById(R.id.featureName)).getText().toString());
	}

	/** The chooser the list started for a result. */
	private static ChooseAccountActivity choose(ActivityController<DownloadListActivity> list) {
		Intent request = shadowOf(list.get()).getNextStartedActivityForResult().intent;
		assertEquals(ChooseAccountActivity.class.getName(), request.getComponent().getClassName());
		list.pause().stop();
		return Robolectric.buildActivity(ChooseAccountActivity.class, request).setup().get();
	}

	/** The chooser's result goes back to the list, which comes to the front again. */
	private static void chosen(ActivityController<DownloadListActivity> list, Activity chooser) {
		list.get().onActivityResult(1, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		list.restart().start().resume();
	}
}
