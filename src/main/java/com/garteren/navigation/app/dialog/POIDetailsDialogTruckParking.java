package com.garteren.navigation.app.dialog;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garteren.navigation.app.R;
import com.garteren.navigation.app.activity.MainActivity;
import com.garteren.navigation.sdk.POISearchResult;

/**
 * View with all details for a truck parking
 */
public class POIDetailsDialogTruckParking extends POIDetailsDialog {

    // info "tpe id" id of the TPE dataset
    String info_tpe_id = "";

    /** ID of the parking space */
    String info_hp_id = "";

    /** Fax number of the POI */
    String info_fax_nr = "";

    /** Number of truck parking spaces */
    String info_parking_nr = "0";

    /** Bit array with the characteristics of the Truck Parking Space */
    String info_bit_array = "";

    // info "Shower"
    boolean info_is_Dusche = false;

    // info "Electrical supply"
    boolean info_is_Elektroanschluss = false;

    // info "TV-room"
    boolean info_is_TVRaum = false;

    // info "Floodlight"
    boolean info_is_Flutlicht = false;

    // info "ATM (Bankomat)"
    boolean info_is_ATMBankomat = false;

    // info "Hotel"
    boolean info_is_Hotel = false;

    // info "Dog facilities"
    boolean info_is_Hunde = false;

    // info "Internet access / Wi-Fi"
    boolean info_is_InternetzugangWLan = false;

    // info "Church / Chapel"
    boolean info_is_Kirche = false;

    // info "Medical care / First aid"
    boolean info_is_MedizinischeVersorgung = false;

    // info "Restaurant"
    boolean info_is_Restaurant = false;

    // info "Fuel"
    boolean info_is_Tankstelle = false;

    // info "WC"
    boolean info_is_WC = false;

    // info "Safety devices available"
    boolean info_is_Sicherheitselementevorhanden = false;

    // info "Video surveillance"
    boolean info_is_Videoueberwacht = false;

    // info "Guard / Police post"
    boolean info_is_WacheoderPolizeiwache = false;

    // info "Washing machine"
    boolean info_is_Waschmaschine = false;

    // info "Fee"
    boolean info_is_Gebuehr = false;

    // info "Fenced"
    boolean info_is_Zaun = false;

    // info "Workshop"
    boolean info_is_Werkstatt = false;

    /**
     * Whether there is data available for truck parking
     */
    boolean hasTruckParkingInformation = false;


    /**
     * Initializes a new instance of the POIDetailsDialogTruckParking class
     *
     * @param activity the activity which starts this dialog
     * @param result the truck parking to show
     */
    public POIDetailsDialogTruckParking(MainActivity activity, POISearchResult result) {
        super(activity, result);
    }

    /**
     * Sets the individual dialog details for this result
     *
     * @param result The point of interest to set detailed information
     */
    @Override
    protected void setDetails(POISearchResult result) {

        // parsing of parking information
        extractTruckParkingInformation(result.getDescription());

        // no phone number for truck parkings
        setPhoneCall("");

        // Without at least four fields, no extra layout is inflated and the dialog shows only the
        // base details.
        if (!hasTruckParkingInformation)
            return;

        // generate "Additional detail" Filter Detail View and fill it with content
        ViewStub stub = (ViewStub) contentView.findViewById(R.id.poi_details_dialog_view_stub);
        stub.setLayoutResource(R.layout.poi_details_dialog_truck_parking);
        stub.inflate();

        // activating the number of parking spaces
        LinearLayout numberOfParkingLayout = (LinearLayout) contentView.findViewById(R.id.poi_detail_number_of_parkings_layout);
        // info_parking_nr keeps its "0" default unless parsing succeeded, and parsing is required
        // to get here.
        if (info_parking_nr != null && !info_parking_nr.isEmpty()) {
            TextView numberOfParking = (TextView) contentView.findViewById(R.id.poi_detail_number_of_parkings);
            // "0" and "-1" are treated as no known count and hide the row; any other text, numeric
            // or not, is shown as is.
            if (!info_parking_nr.equals("0") && !info_parking_nr.equals("-1")) {
                numberOfParkingLayout.setVisibility(View.VISIBLE);
                numberOfParking.setText(info_parking_nr);
            } else {
                numberOfParkingLayout.setVisibility(View.GONE);
            }
        } else {
            numberOfParkingLayout.setVisibility(View.GONE);
        }

        // activating the service icons (truck)
        enableOrDisableDetailIcon(info_is_Dusche, R.id.poi_detail_icon_dusche, R.drawable.poi_detail_dusche_act, R.drawable.poi_detail_dusche);
        enableOrDisableDetailIcon(info_is_Elektroanschluss, R.id.poi_detail_icon_elektro, R.drawable.poi_detail_elektro_act, R.drawable.poi_detail_elektro);
        enableOrDisableDetailIcon(info_is_Flutlicht, R.id.poi_detail_icon_flutlicht, R.drawable.poi_detail_flutlicht_act, R.drawable.poi_detail_flutlicht);
        enableOrDisableDetailIcon(info_is_ATMBankomat, R.id.poi_detail_icon_atm, R.drawable.poi_detail_atm_act, R.drawable.poi_detail_atm);
        enableOrDisableDetailIcon(info_is_Hotel, R.id.poi_detail_icon_hotel, R.drawable.poi_detail_hotel_act, R.drawable.poi_detail_hotel);
        enableOrDisableDetailIcon(info_is_InternetzugangWLan, R.id.poi_detail_icon_wlan, R.drawable.poi_detail_wlan_act, R.drawable.poi_detail_wlan);
        enableOrDisableDetailIcon(info_is_MedizinischeVersorgung, R.id.poi_detail_icon_medi, R.drawable.poi_detail_medi_act, R.drawable.poi_detail_medi);
        enableOrDisableDetailIcon(info_is_Restaurant, R.id.poi_detail_icon_restaurant, R.drawable.poi_detail_restaurant_act, R.drawable.poi_detail_restaurant);
        enableOrDisableDetailIcon(info_is_Tankstelle, R.id.poi_detail_icon_tank, R.drawable.poi_detail_tank_act, R.drawable.poi_detail_tank);
        enableOrDisableDetailIcon(info_is_WC, R.id.poi_detail_icon_wc, R.drawable.poi_detail_wc_act, R.drawable.poi_detail_wc);
        enableOrDisableDetailIcon(info_is_Sicherheitselementevorhanden, R.id.poi_detail_icon_sicherheit, R.drawable.poi_detail_sicherheit_act, R.drawable.poi_detail_sicherheit);
        enableOrDisableDetailIcon(info_is_WacheoderPolizeiwache, R.id.poi_detail_icon_wache, R.drawable.poi_detail_wache_act, R.drawable.poi_detail_wache);
        enableOrDisableDetailIcon(info_is_Waschmaschine, R.id.poi_detail_icon_wasch, R.drawable.poi_detail_wasch_act, R.drawable.poi_detail_wasch);
        enableOrDisableDetailIcon(info_is_Zaun, R.id.poi_detail_icon_zaun, R.drawable.poi_detail_zaun_act, R.drawable.poi_detail_zaun);
        enableOrDisableDetailIcon(info_is_Werkstatt, R.id.poi_detail_icon_werkstatt, R.drawable.poi_detail_werkstatt_act, R.drawable.poi_detail_werkstatt);
    }

    /**
     * Shows the active or inactive image of a service icon
     * @param enaFunction whether the service is available
     * @param iconId id of the icon view
     * @param resourceIdName_active drawable shown when the service is available
     * @param resourceIdName_inactive drawable shown otherwise
     */
    private void enableOrDisableDetailIcon(boolean enaFunction, int iconId, int resourceIdName_active, int resourceIdName_inactive) {
        // The icon id must exist in the inflated truck parking layout, otherwise this view is
        // null.
        ImageView IconView_Img = (ImageView) contentView.findViewById(iconId);
        if (enaFunction) {
            IconView_Img.setImageResource(resourceIdName_active);
        } else {
            IconView_Img.setImageResource(resourceIdName_inactive);
        }

    }

    /**
     * Parses the truck parking information, separated by '#'
     *
     * @param pointOfInterest String with information from the data exchange format
     */
    private void extractTruckParkingInformation(String pointOfInterest) {

        // Returning early keeps hasTruckParkingInformation false, which suppresses the detail
        // view.
        if (pointOfInterest == null || pointOfInterest.isEmpty()) {
            return;
        }

        // Split drops trailing empty fields, so a missing fax or empty trailing counts reduce the
        // length.
        String[] truckParking = pointOfInterest.split("#");

        // Fields 0 to 3 are required: TPE id, parking id, feature string and number of spaces.
        if (truckParking.length < 4) {
            return;
        }

        info_tpe_id = truckParking[0];
        info_hp_id = truckParking[1];
        info_bit_array = truckParking[2];
        info_parking_nr = truckParking[3];

        // If we get this far, consider there to be valid truck parking information
        hasTruckParkingInformation = true;

        // The fax is read only when there are exactly five fields; six or more leave it empty.
        if (truckParking.length == 5) {
            info_fax_nr = truckParking[4];
        }

        // A feature string under 20 characters leaves every feature false; beyond index 19 is
        // ignored.
        if (info_bit_array.length() >= 20) {
            info_is_Dusche = checkParkingFeature(0,'D');
            info_is_Elektroanschluss = checkParkingFeature(1,'E');
            info_is_TVRaum = checkParkingFeature(2,'T');
            info_is_Flutlicht = checkParkingFeature(3,'F');
            info_is_ATMBankomat = checkParkingFeature(4,'A');
            info_is_Hotel = checkParkingFeature(5,'H');
            // Hotel and dogs both use 'H', as W is used by several; each feature is identified by
            // position, the letter only confirms it.
            info_is_Hunde = checkParkingFeature(6,'H');
            info_is_InternetzugangWLan = checkParkingFeature(7,'W');
            info_is_Kirche = checkParkingFeature(8,'K');
            info_is_MedizinischeVersorgung = checkParkingFeature(9,'M');
            info_is_Restaurant = checkParkingFeature(10,'R');
            info_is_Tankstelle = checkParkingFeature(11,'T');
            info_is_WC = checkParkingFeature(12,'W');
            info_is_Sicherheitselementevorhanden = checkParkingFeature(13,'S');
            info_is_Videoueberwacht = checkParkingFeature(14,'V');
            info_is_WacheoderPolizeiwache = checkParkingFeature(15,'W');
            info_is_Waschmaschine = checkParkingFeature(16,'W');
            info_is_Gebuehr = checkParkingFeature(17,'G');
            info_is_Zaun = checkParkingFeature(18,'Z');
            info_is_Werkstatt = checkParkingFeature(19,'W');
        }
    }

    /**
     * Check specific feature of a parking entry
     *
     * @param char_position position of the feature in the bit array
     * @param char_value the character marking the feature as available
     * @return whether the feature is available
     */
    private boolean checkParkingFeature(int char_position, char char_value) {
        // Compares one position with the expected letter; any other character, such as '-', means
        // not available. Callers must ensure the index is in range.
        return info_bit_array.charAt(char_position) == char_value;
    }
}
