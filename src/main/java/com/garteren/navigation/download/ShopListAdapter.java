/*
 * Shows shop items from a ShopListModel in a list and opens the detail screen for the item the
 * user taps. The adapter passes no list to ArrayAdapter, so the count and the items come from the
 * model. The constructor starts the model refresh. When it succeeds, billing details are requested
 * for each returned item and the list is redrawn. When it fails, an OK-only dialog is shown on the
 * current activity. Rows are recycled through a ViewHolder kept in each row's tag. Clicking a row
 * sends the item, parcelled in a Bundle, with a request for the shop-detail state.
 */
package com.garteren.navigation.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.AndroidException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.activity.ShopListActivity;
import com.garteren.navigation.download.model.ShopItem;
import com.garteren.navigation.download.webInterface.WebServiceCallback;
import com.garteren.navigation.download.webInterface.WebServiceTaskException;
import com.garteren.navigation.licensing.InAppBilling;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.StateID;
import com.garteren.navigation.view.FallBackBitmap;
import com.garteren.navigation.view.FileBitmapCache;
import com.garteren.navigation.view.HierarchicalBitmapCache;
import com.garteren.navigation.view.ImageDownloader;
import com.garteren.navigation.view.MemoryBitmapCache;
import com.garteren.navigator.app.R;

import java.util.List;

public class ShopListAdapter extends ArrayAdapter<ShopItem> {

	/**
	 * Serves as the inflater context, the resource source and the activity passed along with
	 * detail requests.
	 */
	private final ShopListActivity context;
	private final ImageDownloader imageDownloader;
	private ShopListModel model;
	private InAppBilling inAppBillingManager;

	public ShopListAdapter(ShopListActivity context, int rowViewResId,
			ShopListModel model, int defaultImageResId,
			InAppBilling inAppBillingManager) {
		super(context, rowViewResId);
		this.context = context;
		this.model = model;

		// The image cache pairs a memory cache with a file cache under the SD card path, e.g.
		// "<sdcard>/download/cache/". The same directory is given to the fallback bitmap, which is
		// built from defaultImageResId.
		final String cachePath = Kernel.getInstance().getSdCardPath()
				+ "/download/" + "cache/";
		imageDownloader = new ImageDownloader(new HierarchicalBitmapCache(
				new MemoryBitmapCache(), new FileBitmapCache(cachePath)),
				new FallBackBitmap(context.getResources(), defaultImageResId,
						cachePath));

		this.inAppBillingManager = inAppBillingManager;

		// The refresh runs asynchronously, so the list reports the model's current count until the
		// callback calls notifyDataSetChanged.
		fetchContent();
	}

	/**
	 * start fetching the content by refreshing the model
	 */
	private void fetchContent() {
		model.refresh(new WebServiceCallback<List<ShopItem>>() {
			@Override
			public void onSuccess(Object caller, List<ShopItem> result) {
				for (ShopItem shopItem : result) {
					// An AndroidException for one item is only printed, so the remaining items
					// still get their details and the list is still refreshed.
					try {
						inAppBillingManager.getDetails(shopItem);
					} catch (AndroidException e) {
						e.printStackTrace();
					}
				}
				// Makes the list view re-read getCount and getItem, which both delegate to the
				// model that has just been filled.
				notifyDataSetChanged();

			}

			@Override
			public void onError(WebServiceTaskException e) {
				Log.e("ShopListAdapter",
						"An error occured in the fetchContent() method: "
								+ e.getMessage(), e);
				Kernel kernel = Kernel.getInstance();
				Activity activity = kernel.getCurrentActivity();
				// No dialog is built while the current activity is paused; the error stays in the
				// log only.
				if (kernel.isCurrentActivityPaused()) {
					return;
				}
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

				dialogBuilder.setMessage(e.getUserHint(activity));
				dialogBuilder.setPositiveButton(R.string.general_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
				// Not cancelable, so the OK button is the only way to dismiss the dialog.
				dialogBuilder.setCancelable(false);
				// The check uses this adapter's activity even though the dialog belongs to
				// Kernel's current activity.
				if( !context.isFinishing()){
					dialogBuilder.create().show();
				}
			}
		});
	}

	@Override
	public int getCount() {
		// Delegates to the model because ArrayAdapter's own storage stays empty.
		return model.getCount();
	}

	@Override
	public ShopItem getItem(int position) {
		// For a position past the end, the model returns a new empty ShopItem instead of throwing.
		return model.getItem(position);
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (model.getCount() < 1) {
			return null;
		}
		ViewHolder viewHolder = null;
		// A new row is inflated and its child views are looked up once. Recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.shop_list_item, null, true);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// gather attributes
		ShopItem item = model.getItem(position);

		String itemName = item.getName();
		// A missing name is shown as empty text rather than passed to setText as null.
		if (itemName == null) {
			itemName = "";
		}

		if (item.getDescription() == null) {
			context.getResources().getString(
					R.string.dlg_download_no_description);
		}

		// fill information
		viewHolder.name.setText(itemName);

		alterView(viewHolder, position);
		return convertView;
	}

	/**
	 * Binds the icon, the price and the click target for the item at position.
	 */
	public void alterView(ViewHolder viewHolder, final int position) {

		ShopItem shopItem = model.getItem(position);

 		// set button text and click listener
		viewHolder.icon.setImageResource(R.drawable.menue_download_shop_addon);

		// A recycled row still carries the listener and state of the item it showed before. Both
		// are reset before a listener for this item is attached.
		viewHolder.layout.setOnClickListener(null);
		viewHolder.layout.setClickable(true);
		viewHolder.layout.setEnabled(true);
		viewHolder.layout
				.setOnClickListener(getOnClickLister(shopItem, position));
		viewHolder.price.setText(shopItem.getPrice());
	}

	/**
	 * The listener holds the item itself, so a click sends the object that was bound, parcelled
	 * under the key "ShopItem", with a StateShopDetail request from this activity.
	 */
	private View.OnClickListener getOnClickLister(final ShopItem shopItem,
			final int position) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle parameter = new Bundle();
				parameter.putParcelable("ShopItem", shopItem);
				Kernel.getInstance().RequestAction(StateID.StateShopDetail,
						context, parameter);
			}
		};
	}

	/**
	 * Holds the four child views of one inflated row so that rebinding does not repeat
	 * findViewById.
	 */
	private static class ViewHolder {

		public ImageView icon;
		public TextView name;
		public TextView price;
		public LinearLayout layout;

		public ViewHolder(View view) {

			name = (TextView) view.findViewById(R.id.shopItemName);
			price = (TextView) view.findViewById(R.id.shopItemButton);

			icon = (ImageView) view.findViewById(R.id.shopItemIcon);
			layout = (LinearLayout) view.findViewById(R.id.shopItem);
		}
	}

}
