/*
 * Shows a POI search result in a dialog whose custom title view holds the POI's name, address and
 * icon. The constructor inflates the content and title layouts first, because the overridden
 * setTitle and setIcon and the setAdress and setDetails hooks all write into those views. The icon
 * is loaded from the kernel's rendering path. An insert entry adds the POI as a station before the
 * current target and restarts navigation. Subclasses can override setDetails to fill the content
 * differently.
 */
package com.garteren.navigation.app.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.BaseActivity;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.POISearchResult;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.Station;

import java.io.File;

public class POIDetailsDialog extends BaseAlertDialog {
	/**
	 * Protected so that subclasses overriding setDetails can reach the content views.
	 */
	protected View contentView;
	private View titleView;
	// defines the item which represents the PIO
	private POISearchResult item;

	/** Handles the click on the cancel button */
	private OnClickListener negativeOnClickListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};

	public POIDetailsDialog(final MainActivity activity, POISearchResult item) {
		super(activity);

		this.item = item;
		this.contentView = (View) getLayoutInflater().inflate(
				R.layout.poi_details_dialog, (ViewGroup) getCurrentFocus());

		titleView = getLayoutInflater().inflate(R.layout.poi_details_dialog_title,
				(ViewGroup) getCurrentFocus());

		this.setView(contentView);

		this.setCustomTitle(titleView);
		// Must come after titleView is inflated, because setTitle is overridden to write into that
		// view.
		this.setTitle(extractTitle(item));
		// An empty address hides the address line in the title.
		this.setAdress("");
		this.setDetails(item);
		// Example: for icon name x, the file "<rendering path>/bmp/x_big.png" is tried first; if
		// it does not exist, "<rendering path>/bmp/x.png" is used instead.
		String path = Kernel.getInstance().getRenderingPath();
		path += "/bmp/" + item.getIconName() + "_big.png";
		File file = new File(path);
		if (!file.exists()) {
			path = Kernel.getInstance().getRenderingPath();
			path += "/bmp/" + item.getIconName() + ".png";
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path);
		this.setIcon(new BitmapDrawable(getContext().getResources(), bitmap));

		TextView insertStation = (TextView) contentView.findViewById(R.id.poi_detail_insert_station);
		// With ensure-navigation enabled, the entry is shown disabled; its click listener is still
		// attached below.
		if (Kernel.getInstance().getNavigationService().isEnsureNavigationEnabled()) {
			BaseActivity.setViewEnabled(insertStation, false);
		}

		insertStation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds a station from the POI's name and position, stops navigation, and resets
				// the start station to an empty Station. It then inserts the new station before
				// the current target and restarts navigation through the activity before closing.
				final Station station = new Station();
				station.setName(item.getName());
				station.setPosition(item.getPos());
				String nameAndInsertedString = item.getName() + " "
						+ getContext().getResources().getString(R.string.poi_assistant_detail_station_inserted);
				Toast.makeText(getContext(), nameAndInsertedString, Toast.LENGTH_SHORT).show();
				Kernel.getInstance().getNavigationService().stopNavigation();
				Kernel.getInstance().getNavigationService().setStartStation(new Station());
				Kernel.getInstance().getNavigationService().insertBeforeCurrentTarget(station);
				activity.startNavigation(true);
				dismiss();
			}
		});

		String strCancel = activity.getResources().getString(R.string.general_cancel);
		this.setButton(DialogInterface.BUTTON_NEGATIVE, strCancel, negativeOnClickListener);
	}

	/**
	 * Defines the details for the PIO. Overwrite this method in case you do
	 * want to use another layout
	 * 
	 * @param item
	 *            which defines the PIO
	 */
	protected void setDetails(POISearchResult item) {
		setPhoneCall(item.getDescription());
	}

	protected void setPhoneCall(String phoneCall) {
		// Ignores its argument and hides the phone call row in every case, so the description
		// passed in by setDetails is not shown here.
		LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.poi_detail_phone_call_layout);
		linearLayout.setVisibility(View.GONE);
	}

	protected void setAdress(String address) {
		TextView adressView = (TextView) titleView.findViewById(R.id.poi_details_title_adress);
		if (address != null && !address.isEmpty()) {
			adressView.setText(address);
		}
		else {
			adressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		// Writes into the custom title's name field rather than into the dialog's standard title.
		TextView titleView = (TextView) this.titleView.findViewById(R.id.poi_details_title_name);
		titleView.setText(title);
	}

	private String extractTitle(POISearchResult item) {
		return item.getName();
	}

	@Override
	public void setIcon(Drawable drawable) {
		// Puts the icon into the custom title's image view rather than into the standard dialog
		// icon.
		ImageView imageView = (ImageView) this.titleView.findViewById(R.id.poi_details_title_icon);
		imageView.setImageDrawable(drawable);
	}
}
