package com.garteren.navigation.download;

import android.content.Context;
import android.view.View;

import com.garteren.navigation.app.activity.ShopListActivity;
import com.garteren.navigation.download.model.Account;
import com.garteren.navigation.download.model.ShopItem;
import com.garteren.navigation.download.webInterface.FetchShopListTask;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigator.app.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 *
 * Model that implements the data source for use by the shop list and grid
 * views.
 *
  */
public class ShopListModel {

	/**
	 * Holds the items shown by the shop list, already filtered and sorted. It is filled only by
	 * setShopItems(), and the same list instance is reused on every refresh.
	 */
	private Context context;
	private Account account;
	private ArrayList<ShopItem> shopItems = new ArrayList<ShopItem>();
	private DownloadMessageHandler.DownloadProgressCallBack downloadCallback;
	private String iso_639_1;
	private Collator germanCollator;

	public ShopListModel(Context context, Account account,
			String systemLanguage) {
		this.account = account;
		this.context = context;
		this.iso_639_1 = systemLanguage;
		// The order is always German collation, whatever systemLanguage is. systemLanguage is used
		// only for the server request.
		this.germanCollator = Collator.getInstance(Locale.GERMAN);
	}

	/**
	 * Refresh the model from server and update the shop items. Call
	 * the callback once the refresh has completed or has failed.
	 *
	 * @param callback
	 *            Callback to be called after the model has changed
	 */
	public void refresh(final WebServiceCallback<List<ShopItem>> callback) {

		// The progress bar is shown here and hidden again in setShopItems(), which runs on both
		// success and error.
		setLoadingProgressBarVisibility(View.VISIBLE);

		new FetchShopListTask(context, account, iso_639_1,
				new WebServiceCallback<List<ShopItem>>() {

					@Override
					public void onSuccess(Object caller, List<ShopItem> result) {
						setShopItems(callback, caller, result);
					}

					@Override
					public void onError(WebServiceTaskException e) {
						// A fetch error becomes an empty list and is reported through onSuccess,
						// not onError. The adapter then shows an empty list and no error dialog.
						setShopItems(callback, e.getCaller(),
								(new ArrayList<ShopItem>()));
					}
				}).execute();
	}

	/**
	 * Store the shop items retrieved from the server and call the success
	 * callback.
	 */
	private void setShopItems(WebServiceCallback<List<ShopItem>> callback,
			Object caller, List<ShopItem> result) {
		setLoadingProgressBarVisibility(View.GONE);
		try {
			// The old items are dropped before the new ones are filtered in, so a refresh replaces
			// the list and never appends to it.
			shopItems.clear();
			for (ShopItem item : result) {
				// Items with the token "upgrade_to_full" are never listed. A null token would
				// throw a NullPointerException here.
				if (!item.getToken().equals("upgrade_to_full")) {
					shopItems.add(item);
				}
			}
			// Sort items (entries without a name first, otherwise German word
			// sorting is used)
			Collections.sort(shopItems, new Comparator<ShopItem>() {
				@Override
				public int compare(ShopItem o1, ShopItem o2) {
					// Items without a name sort first. If both names are null, this returns -1
					// either way, so the comparator is not symmetric for that pair.
					if (o1.getName() == null)
						return -1;
					if (o2.getName() == null)
						return 1;
					return germanCollator.compare(o1.getName(),
							o2.getName());
				}
			});

			// The callback receives the unfiltered result, not shopItems. The adapter therefore
			// asks for billing details on the excluded items as well.
			callback.onSuccess(caller, result);
		} catch (WebServiceTaskException e) {
			callback.onError(e);
		}
	}

	/**
	 * Returns the number of shop items
	 *
	 * @return Count of shop items
	 */
	public int getCount() {
		return shopItems.size();
	}

	public ShopItem getItem(int position) {
		// An out-of-range position gives a new empty ShopItem instead of throwing. Negative
		// positions still throw.
		if (position < shopItems.size())
			return shopItems.get(position);
		else
			return new ShopItem();
	}

	private void setLoadingProgressBarVisibility(int visibility) {
		// The progress bar is changed only when the context is a ShopListActivity whose layout
		// contains list_progressBar. Otherwise nothing happens.
		if (context instanceof ShopListActivity) {
			View progressBar = ((ShopListActivity) context)
					.findViewById(R.id.list_progressBar);
			if (progressBar != null) {
				progressBar.setVisibility(visibility);
			}
		}
	}
}
