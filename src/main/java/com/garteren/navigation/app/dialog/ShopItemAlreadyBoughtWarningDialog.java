package com.garteren.navigation.app.dialog;

import android.content.DialogInterface;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.ShopDetailActivity;
import com.garteren.navigation.download.model.ShopItem;
import com.garteren.navigation.download.model.ShopItemLicense;
import com.garteren.navigation.download.model.ShopItemProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * Warns that licenses of a shop item already exist before a purchase is started
 */
public class ShopItemAlreadyBoughtWarningDialog extends BaseAlertDialog {
    private ShopDetailActivity activity;
    ShopItem item;

    public ShopItemAlreadyBoughtWarningDialog(ShopDetailActivity activity, ShopItem item) {
        super(activity);
        this.activity = activity;
        this.item = item;

        View view = getLayoutInflater().inflate(R.layout.dialog_shopitem_already_bought_warning, (ViewGroup)
                this.getCurrentFocus());
        setView(view);
        setTitle(R.string.dialog_shopitem_already_bought_warning_title);
        // Not cancelable and no outside touch, so the user must choose one of the two buttons
        // explicitly.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        ListView licensesListView = (ListView) view.findViewById(R.id.dialog_shopitem_already_bought_warning_listview);
        List<String> licenses = getLicensesList(item);
        licensesListView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, licenses));

        setButton(BUTTON_POSITIVE, activity.getString(R.string.dialog_shopitem_already_bought_warning_positive),
                getOnClickListener());
        setButton(BUTTON_NEGATIVE, activity.getString(R.string.dialog_shopitem_already_bought_warning_negative),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ShopItemAlreadyBoughtWarningDialog.this.dismiss();
                    }
                });
    }

    /**
     * Returns a list of strings describing the licenses of the shop item.
     * Registered licenses are listed one by one; unregistered licenses are
     * combined by duration and listed with their summed amount.
     *
     * @param item {@link com.garteren.navigation.download.model.ShopItem} which is currently being bought
     * @return list of strings
     */
    private List<String> getLicensesList(ShopItem item) {
        List<String> result = new ArrayList<>();

        // sums of unregistered license amounts per duration (-1 for unlimited)
        SparseIntArray unexpiredItems = new SparseIntArray();

        for (ShopItemLicense license : item.getProduct().getLicenses()) {
            if (!license.isRegistered()) {
                int interval = license.getDuration() != null ? license.getDuration() : -1;
                // Sums amounts per duration key, e.g. two unregistered 30-day licenses of 1 and 2
                // give key 30 with 3. Null duration is stored under -1.
                unexpiredItems.append(interval, unexpiredItems.get(interval, 0) + license.getAmount());
            } else {
                // if registered, add it to the list and show to user
                result.add(makeLicenseName(item.getProduct(), license));
            }
        }

        // add the combined unregistered licenses to the result
        for (int i = 0; i < unexpiredItems.size(); i++) {
            // SparseIntArray iterates keys in ascending order, so the unlimited (-1) entry comes
            // first among the combined ones.
            int key = unexpiredItems.keyAt(i);
            int amount = unexpiredItems.get(key);

            // Rebuilds a license only for display; -1 is mapped back to null so makeLicenseName
            // shows it as unlimited.
            ShopItemLicense license = new ShopItemLicense(1, amount, key == -1 ? null : key);
            result.add(makeLicenseName(item.getProduct(), license));
        }
        return result;
    }

    /**
     * Builds a string from license information for its view
     * @param product {@link com.garteren.navigation.download.model.ShopItemProduct} for which this
     *                                                                    license is used as a
     *                                                                    source of a name
     * @param license {@link com.garteren.navigation.download.model.ShopItemLicense}
     * @return string, describing the license
     */
    private String makeLicenseName(ShopItemProduct product, ShopItemLicense license) {
        String duration = (license.getDuration() == null)
                ? activity.getResources().getString(R.string.dlg_download_unlimited)
                : String.format(activity.getResources().getString(R.string.dlg_download_numdays), license.getDuration());

        String notRegistered = license.isRegistered()
                ? activity.getResources().getString(R.string.dlg_download_already_licensed)
                : activity.getResources().getString(R.string.dlg_download_new_license);

        // Format example: "3x Name (30 days, new license)", with the wording taken from the string
        // resources.
        return license.getAmount() + "x " + product.getName() + " (" + duration + ", " + notRegistered + ")";
    }

    /**
     * Dismisses before starting the purchase so the warning is gone when the purchase flow opens.
     */
    protected DialogInterface.OnClickListener getOnClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ShopItemAlreadyBoughtWarningDialog.this.dismiss();
                activity.startPurchase();
            }
        };
    }
}
