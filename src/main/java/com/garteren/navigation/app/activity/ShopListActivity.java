/*
 * Lists the items offered in the shop for the current account, using the device's language. A
 * billing manager is bound once at creation with a connection that ignores its events, and is
 * handed to each list adapter. The model and adapter are built again on every start and every
 * configuration change, so the list reloads each time the screen comes back.
 */
package com.garteren.navigation.app.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.AndroidException;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.download.ShopListAdapter;
import com.garteren.navigation.download.ShopListModel;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.licensing.InAppBilling;
import com.garteren.navigation.licensing.InappBillingManagerFactory;

public class ShopListActivity extends BaseActivity {

	public ShopListActivity() {
		super(true);
	}

	private ListView shoppableList;
	private ShopListModel model;
	private ShopListAdapter adapter;
	private ActionBar actionBar;
	private InAppBilling inAppBillingManager;

	/**
	 * Both callbacks are empty. Binding only makes the manager ready for the adapter to use.
	 */
	InAppBilling.Connection connection = new InAppBilling.Connection() {
		public void onDisconnected() {}
		public void onConnected() {}
	};

	@Override
	protected void onAfterKernelCheck(Bundle savedInstanceState) {
		super.onAfterKernelCheck(savedInstanceState);
		initializeGUI();

		inAppBillingManager = InappBillingManagerFactory.create(this);
		try {
			inAppBillingManager.bind(connection);
		} catch (AndroidException e) {
			// A bind failure is only printed, and the list is still shown.
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout gives a new ListView, so the adapter has to be attached again through the
		// reload.
		initializeGUI();
		reloadShoppingItems();
	}

	private void initializeGUI() {
		setContentView(R.layout.shop_list);
		// Only the ListView is kept as a field. The empty view is looked up each time the items
		// are shown.
		shoppableList = (ListView) findViewById(R.id.list_shoppable);
	}

	@Override
	protected void initActionBar() {
		this.actionBar = getSupportActionBar();
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.setActionBarDefaultApplicationIcon();
		this.actionBar.setTitle(R.string.dlg_shop_title);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Reloading on every start rebuilds the list for whichever account is current at that
		// moment.
		reloadShoppingItems();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		initActionBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	private void reloadShoppingItems() {
		showShoppingItems(Account.getCurrent());
	}

	private void showShoppingItems(Account account) {
		// The android.R.id.empty view is shown while the adapter has no rows.
		shoppableList.setEmptyView(findViewById(android.R.id.empty));
		// Only the language code of the current configuration is passed to the model, not the
		// country.
		String lang = getResources().getConfiguration().locale.getLanguage();
		model = new ShopListModel(this, account, lang);
		adapter = new ShopListAdapter(this, R.layout.row_search_result, model, R.drawable.menue_download_map_flag_fallback, inAppBillingManager);
		shoppableList.setAdapter(adapter);
	}

}
