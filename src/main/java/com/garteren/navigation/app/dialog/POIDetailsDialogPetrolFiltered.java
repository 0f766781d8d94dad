package com.garteren.navigation.app.dialog;

import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.POISearchResult;

/**
 * View with all details for a petrol station, including the supported fuel cards
 */
public class POIDetailsDialogPetrolFiltered extends POIDetailsDialog {

    /** ID of the petrol station */
    String petrolStationId = null;

    /** Telephone number of the POI */
    String petrolStationPhone = null;

    // info "Fuel cards"

    boolean FuelCardDkv = false;
    /**
     * Each flag is set only by the matching 'X' in the description; once true it is never reset by
     * this class.
     */
    boolean FuelCardUta = false;
    boolean FuelCardNovofleet = false;
    boolean FuelCardRoutex = false;
    boolean FuelCardLogPay = false;
    boolean FuelCardEurowag = false;
    boolean FuelCardAs24 = false;
    boolean FuelCardAris = false;
    boolean FuelCardIds = false;
    boolean FuelCardInforkom = false;

    /**
     * Initializes a new instance of the POIDetailsDialogPetrolFiltered class
     *
     * @param activity the activity which starts this dialog
     * @param result the petrol station to show
     */
    public POIDetailsDialogPetrolFiltered(MainActivity activity, POISearchResult result) {
        super(activity, result);
    }

    /**
     * Sets the individual dialog details for this result
     *
     * @param result The point of interest to set detailed information
     */
    @Override
    protected void setDetails(POISearchResult result) {

        // set default values of the petrol station information
        petrolStationId = "";
        // Empty strings rather than null, so a description without a phone field still reaches
        // setPhoneCall with "".
        petrolStationPhone = "";

        // parsing of petrol station information
        extractPetrolStationInformation(result.getDescription());
        // Always true here: the field was set to "" above and split never yields null elements.
        if (petrolStationPhone != null) {
            setPhoneCall(petrolStationPhone);
        }

        // generate "Additional detail" Filter Detail View and fill it with content
        ViewStub stub = (ViewStub) contentView.findViewById(R.id.poi_details_dialog_view_stub);
        // The stub can be inflated only once, so setDetails must not run twice on the same content
        // view.
        stub.setLayoutResource(R.layout.poi_details_dialog_petrol_filtered);
        stub.inflate();

        // True if at least one of the ten card flags was parsed as 'X'.
        boolean hasFuelCards = FuelCardDkv || FuelCardUta || FuelCardNovofleet || FuelCardRoutex
                || FuelCardLogPay || FuelCardEurowag || FuelCardAs24 || FuelCardAris
                || FuelCardIds || FuelCardInforkom;

        // activating the fuel card info
        LinearLayout fuelCardsLayout = (LinearLayout) contentView.findViewById(R.id.poi_detail_fuelcards_layout);
        // When the layout is missing, the else branch still calls setVisibility on it, so a layout
        // without this view fails there rather than being skipped.
        if (hasFuelCards && fuelCardsLayout != null) {
            fuelCardsLayout.setVisibility(View.VISIBLE);
            // generating list of supported fuel cards
            TextView fuelCardListing = (TextView) contentView.findViewById(R.id.poi_detail_fuelcard_listing);
            // The listing starts with a space; the first card (DKV) rewrites it with its own
            // leading space instead of appending.
            String listing = " ";
            if (FuelCardDkv) {
                listing = " " + activity.getString(R.string.poi_assistant_fuelcard_dkv) + ", ";
            }
            if (FuelCardUta) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_uta) + ", ";
            }
            if (FuelCardNovofleet) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_novofleet) + ", ";
            }
            if (FuelCardRoutex) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_routex) + ", ";
            }
            if (FuelCardLogPay) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_logpay) + ", ";
            }
            if (FuelCardEurowag) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_eurowag) + ", ";
            }
            if (FuelCardAs24) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_as24) + ", ";
            }
            if (FuelCardAris) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_aris) + ", ";
            }
            if (FuelCardIds) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_ids) + ", ";
            }
            if (FuelCardInforkom) {
                listing = listing + activity.getString(R.string.poi_assistant_fuelcard_inforkom) + ", ";
            }
            // Drops the trailing separator, so with DKV and UTA set the text becomes " DKV, UTA"
            // and not " DKV, UTA, ".
            if (listing.endsWith(", ")) {
                listing = listing.substring(0, listing.length() - 2);
            }
            fuelCardListing.setText(listing);
        } else {
            fuelCardsLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Parses the petrol station information: id, fuel card flags and phone number, separated by '#'
     *
     * @param pointOfInterest String with information from the data exchange format
     */
    private void extractPetrolStationInformation(String pointOfInterest) {

        // A null or empty description leaves the id and phone as "" and all cards false.
        if (pointOfInterest != null && !pointOfInterest.isEmpty()) {
            // Field 0 is the id, field 1 the card flags, field 2 the phone. Trailing empty fields
            // are dropped by split, so "id##" gives length 1.
            String[] petrolStation = pointOfInterest.split("#");
            if (petrolStation.length > 0) {
                petrolStationId = petrolStation[0];
            }
            if (petrolStation.length > 1) {
                String fuelCardFeatures = petrolStation[1];
                // Flags shorter than 10 characters are ignored as a whole; none of the cards are
                // set from a partial string. Extra characters past index 9 are ignored.
                if (fuelCardFeatures.length() >= 10) {
                    // Position in the flag string fixes the card: index 0 DKV through index 9
                    // Inforkom, matching the order used in the listing.
                    if (fuelCardFeatures.charAt(0) == 'X') {
                        FuelCardDkv = true;
                    }
                    if (fuelCardFeatures.charAt(1) == 'X') {
                        FuelCardUta = true;
                    }
                    if (fuelCardFeatures.charAt(2) == 'X') {
                        FuelCardNovofleet = true;
                    }
                    if (fuelCardFeatures.charAt(3) == 'X') {
                        FuelCardRoutex = true;
                    }
                    if (fuelCardFeatures.charAt(4) == 'X') {
                        FuelCardLogPay = true;
                    }
                    if (fuelCardFeatures.charAt(5) == 'X') {
                        FuelCardEurowag = true;
                    }
                    if (fuelCardFeatures.charAt(6) == 'X') {
                        FuelCardAs24 = true;
                    }
                    if (fuelCardFeatures.charAt(7) == 'X') {
                        FuelCardAris = true;
                    }
                    if (fuelCardFeatures.charAt(8) == 'X') {
                        FuelCardIds = true;
                    }
                    if (fuelCardFeatures.charAt(9) == 'X') {
                        FuelCardInforkom = true;
                    }
                }
            }
            if (petrolStation.length > 2) {
                petrolStationPhone = petrolStation[2];
            }
        }
    }
}
