/*
 * Sets up the routing-profile preference screen when it is constructed and keeps it in step as the
 * vehicle type changes. The constructor removes entries based on fleet registration, toll data and
 * the stored vehicle type. It records which preferences belong only to truck or only to non-truck
 * profiles in two maps keyed by their parent group, then detaches the set that does not fit the
 * stored vehicle. As the vehicle-type change listener, it later moves preferences between those
 * maps' sets and the screen. For truck profiles outside fleet registration, it also writes
 * dimension and weight summaries converted with the SDK's localized unit values.
 */
package com.garteren.navigation.segin.preferences;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.activity.preferences.BasePreferenceActivity;
import com.garteren.navigation.app.util.MetricFormatter;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.segin.Kernel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ProfilePreferenceScreen implements Preference.OnPreferenceChangeListener {

	/**
	 * Default shared preferences of the activity, read for the vehicle type, profile file name,
	 * truck dimensions, dangerous-goods flag and metric system.
	 */
	SharedPreferences preferences;

	private BasePreferenceActivity activity;

	/**
	 * Preferences shown only for truck vehicle types, grouped by the PreferenceGroup they are
	 * removed from and re-added to; the map keeps the Preference instances so the same objects can
	 * be attached again after being detached.
	 */
	private Map<PreferenceGroup, Set<Preference>> truckPreferences = new HashMap<PreferenceGroup, Set<Preference>>();
	/**
	 * Same layout for preferences shown only for non-truck types; initializeNonTruckPreferences
	 * puts a single entry here, the route optimization setting under the settings category.
	 */
	private Map<PreferenceGroup, Set<Preference>> nonTruckPreferences = new HashMap<PreferenceGroup, Set<Preference>>();
	
	/**
	 * The order of steps matters: removals that never come back run first, the truck and non-truck
	 * maps are filled while their entries are still attached, and only then is one set detached.
	 */
	public ProfilePreferenceScreen(BasePreferenceActivity activity) {
		this.activity = activity;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		String vehicleNumber = getVehicleFromPreferences();
		
		boolean isTruckPreference = isTruck(vehicleNumber);
		
		// For trucks the toll option stays if either general or truck toll data is available; for
		// example, a truck with only truck toll data gives hideTollViaOptions false.
		boolean hideTollViaOptions = !(isTruckPreference && 
				(Kernel.getInstance().getMapService().getGlobalMapInfo().isTollAvailable() || Kernel.getInstance().getMapService().getGlobalMapInfo().isTruckTollAvailable()));
		
		// Non-truck profiles ignore truck toll data: the value is recomputed from general toll
		// availability alone, overwriting the truck result above.
		if(!isTruckPreference) {
			hideTollViaOptions = !Kernel.getInstance().getMapService().getGlobalMapInfo().isTollAvailable();
		}
		
		// Fleet navigator registrations lose the hazardous, water-endangered, explosive and
		// trailer options, the dangerous-goods class and the lorry options.
		// initializeTruckPreferences skips these for fleet registrations, so vehicle-type changes
		// never re-add them.
		if(Kernel.getInstance().getRegistration().isFleetNavigator()) {
			
			PreferenceGroup category_options = (PreferenceGroup) activity.findPreference("routing_profile_category_options");
			
			Preference pref_hazardous_material = activity.findPreference("routing_profile_hazardous_material");
			category_options.removePreference(pref_hazardous_material);
			
			Preference pref_water_endangered = activity.findPreference("routing_profile_water_endangered");
			category_options.removePreference(pref_water_endangered);
			
			Preference pref_explosive_goods = activity.findPreference("routing_profile_explosive_goods");
			category_options.removePreference(pref_explosive_goods);
			
			Preference pref_trailer = activity.findPreference("routing_profile_trailer");
			category_options.removePreference(pref_trailer);
			
			//Remove "Gefahrgut" option
			PreferenceGroup category_settings = (PreferenceGroup) activity.findPreference("routing_profile_category_settings");
			Preference dangerous_goods_option = activity.findPreference("routing_profile_class_of_dangerous_goods");
			category_settings.removePreference(dangerous_goods_option);
			
			//completely remove LKW Screen
			PreferenceGroup preferenceScreen = (PreferenceGroup) activity.findPreference("routing_profile_screen");
			Preference pref_trucks = activity.findPreference("routing_profile_category_lorry_options");
			preferenceScreen.removePreference(pref_trucks);
			
		}

		
		
		// The toll type entry is not in either map, so once removed here it stays hidden for the
		// life of this screen.
		if(hideTollViaOptions){
			PreferenceGroup category_options = (PreferenceGroup) activity.findPreference("routing_profile_category_options");
			Preference pref_toll = activity.findPreference("routing_profile_toll_type");
			category_options.removePreference(pref_toll);
		}
		
		// The maps are filled before any type-based removal because findPreference searches only
		// the attached hierarchy and would return null for entries already detached.
		initializeTruckPreferences();
		initializeNonTruckPreferences();
		if (isTruckPreference) {
			removeNonTruckPreferences();
		} else {
			removeTruckPreferences();
		}
		// Vehicle "3" is not a truck, so the truck set was just detached; the whole options
		// category is then emptied and detached from the screen as well.
		if(isCyclist(vehicleNumber)){
			PreferenceGroup category_options = (PreferenceGroup) activity.findPreference("routing_profile_category_options");
			category_options.removeAll();
			
			PreferenceGroup pref_category_options = (PreferenceGroup) activity.findPreference("routing_profile_screen");
			pref_category_options.removePreference(activity.findPreference("routing_profile_category_options"));
			
		}
		
		// The name entry's title is the localized name that the profile manager derives from the
		// stored profile file name.
		String currentProfileFileName = preferences.getString("routing_profile_file_name", "");
		String localizedName = Kernel.getInstance().getProfileManager().getLocalizedProfileName(currentProfileFileName);
		Preference pref_name = activity.findPreference("routing_profile_name");
		pref_name.setTitle(localizedName);
		// Only vehicle type changes are observed; the dimension summaries written by adaptMetrics
		// are not refreshed anywhere in this class.
		activity.findPreference("routing_profile_vehicle_type").setOnPreferenceChangeListener(this);
		
		adaptMetrics();
	}
	
	/**
	 * Any value other than "0", "1", "3" and "4" counts as a truck, so "2" and an unknown code
	 * such as "7" are both trucks; a null value throws NullPointerException.
	 */
	public boolean isTruck(String vehicleNumber) {
		return !vehicleNumber.equals("0") && !vehicleNumber.equals("1") && !vehicleNumber.equals("3") && !vehicleNumber.equals("4");
	}

	/**
	 * Falls back to "0", which isTruck treats as a non-truck, when no vehicle type is stored.
	 */
	public String getVehicleFromPreferences() {
		return preferences.getString("routing_profile_vehicle_type", "0");
	}
	
	private boolean isCyclist(String vehicleNumber){
		return vehicleNumber.equals("3");
	}

	
	/**
	 * Fills the length, height, width, weight and axle load summaries. Each summary shows the
	 * stored number alongside that number converted by the SDK's value for one localized unit.
	 */
	private void adaptMetrics(){
		//converted values stay 0 if a stored value can't be parsed
		double length = 0;
		double height = 0;
		double width = 0;
		double weight = 0;
		double axleLoad = 0;
		
		
		
		double lengthUnitVal = 0;
		double weightUnitVal = 0;
		try {
			// unit 1: length, unit 3: weight
			lengthUnitVal = NavigationSDK.getLocalizedUnitValue(1, false, 1.0);
			weightUnitVal = NavigationSDK.getLocalizedUnitValue(3, false, 1.0);
		} catch (NavigationException e) {
			// unit values that could not be read stay 0
		}
		
		// The vehicle type is read again from preferences rather than passed in, so it reflects
		// the stored value at call time.
		if( isTruck(getVehicleFromPreferences())&& !Kernel.getInstance().getRegistration().isFleetNavigator()){
			Preference pref_length = activity.findPreference("routing_profile_length");
			Preference pref_height = activity.findPreference("routing_profile_height");
			Preference pref_width = activity.findPreference("routing_profile_width");
			Preference pref_weight = activity.findPreference("routing_profile_weight");
			Preference pref_axleLoad = activity.findPreference("routing_profile_axle_load");
			
			
			double dLength = 0.0;
			double dHeight = 0.0;
			double dWidth = 0.0;
			double dWeight = 0.0;
			double dAxleLoad = 0.0;
			try{
				// Parsing stops at the first bad value. If height can't be parsed, dLength keeps
				// its number while every converted value stays 0, because the divisions run only
				// after all five parses succeed.
				dLength = Double.parseDouble(preferences.getString("routing_profile_length", ""));
				dHeight = Double.parseDouble(preferences.getString("routing_profile_height", ""));
				dWidth = Double.parseDouble(preferences.getString("routing_profile_width", ""));
				dWeight = Double.parseDouble(preferences.getString("routing_profile_weight", ""));
				dAxleLoad = Double.parseDouble(preferences.getString("routing_profile_axle_load", ""));
				
				// Each stored value is divided by one localized unit; for example, a stored 10
				// with a unit value of 2.0 gives 5.
				length = dLength/lengthUnitVal;
				height = dHeight/lengthUnitVal;
				width = dWidth/lengthUnitVal;
				weight = dWeight/weightUnitVal;
				axleLoad = dAxleLoad/weightUnitVal;
				
				
			} catch (NumberFormatException e){
				//values not yet parsed stay 0
			}
			
			// Length, height and width use the height unit name and true as the fifth argument;
			// weight and axle load use the weight unit name and false.
			boolean metric = isUSMetric();
			pref_length.setTitle(pref_length.getTitle().toString());
			pref_length.setSummary(MetricFormatter.buildProfileMetricString(metric, dLength, length, getCurrentMetricHeightUnit(), true, false));
			pref_height.setTitle(pref_height.getTitle().toString());
			pref_height.setSummary(MetricFormatter.buildProfileMetricString(metric, dHeight, height, getCurrentMetricHeightUnit(), true, false));
			pref_width.setTitle(pref_width.getTitle().toString());
			pref_width.setSummary(MetricFormatter.buildProfileMetricString(metric , dWidth, width, getCurrentMetricHeightUnit(), true, false));
			pref_weight.setTitle(pref_weight.getTitle().toString());
			pref_weight.setSummary(MetricFormatter.buildProfileMetricString(metric , dWeight, weight, getCurrentMetricWeightUnit(), false, false));
			pref_axleLoad.setTitle(pref_axleLoad.getTitle().toString());
			pref_axleLoad.setSummary(MetricFormatter.buildProfileMetricString(metric , dAxleLoad, axleLoad, getCurrentMetricWeightUnit(), false, false));
			
		}
		
	}
	
	/**
	 * Collects the truck-only preferences per parent group. For fleet registrations only the
	 * anlieger and street preference entries are collected, since the other truck entries were
	 * removed in the constructor.
	 */
	public void initializeTruckPreferences() {
		Set<Preference> categoryOptions = new HashSet<Preference>();
		Set<Preference> categorySettings = new HashSet<Preference>();
		Set<Preference> preferenceScreen = new HashSet<Preference>();
		
		if(!Kernel.getInstance().getRegistration().isFleetNavigator()){
			Preference pref_hazardous_material = activity.findPreference("routing_profile_hazardous_material");
			categoryOptions.add(pref_hazardous_material);
		
			Preference pref_water_endangered = activity.findPreference("routing_profile_water_endangered");
			categoryOptions.add(pref_water_endangered);
		
			Preference pref_explosive_goods = activity.findPreference("routing_profile_explosive_goods");
			categoryOptions.add(pref_explosive_goods);
		
			Preference pref_trailer = activity.findPreference("routing_profile_trailer");
			categoryOptions.add(pref_trailer);
			
			
			//Line for "Gefahrgut" option
			boolean dangerousGoodTurnedOn = preferences.getBoolean("routing_profile_show_dangerous_goods", true);
			// When routing_profile_show_dangerous_goods is false (default true), the
			// dangerous-goods class entry is removed outright and is not placed in
			// truckPreferences, so a vehicle change never brings it back.
			if (!dangerousGoodTurnedOn){
		    	PreferenceGroup preferenceGroup = (PreferenceGroup) activity.findPreference("routing_profile_category_settings");
		    	Preference pref = activity.findPreference("routing_profile_class_of_dangerous_goods");
		    	preferenceGroup.removePreference(pref);
			}
			
			//LKW Screen
			Preference pref_trucks = activity.findPreference("routing_profile_category_lorry_options");
			preferenceScreen.add(pref_trucks);
		}
		
		Preference pref_anlieger = activity.findPreference("routing_profile_anlieger");
		categoryOptions.add(pref_anlieger);
		
		Preference pref_streetPreference = activity.findPreference("routing_profile_street_preference");
		categorySettings.add(pref_streetPreference);
		
		PreferenceGroup category_options = (PreferenceGroup) activity.findPreference("routing_profile_category_options");
		truckPreferences.put(category_options, categoryOptions);
		
		PreferenceGroup category_settings = (PreferenceGroup) activity.findPreference("routing_profile_category_settings");
		truckPreferences.put(category_settings, categorySettings);
		
		// The screen itself is also a key so the lorry options entry can be detached from it and
		// re-added; for fleet registrations its set is empty.
		PreferenceGroup pref_category_options = (PreferenceGroup) activity.findPreference("routing_profile_screen");
		truckPreferences.put(pref_category_options, preferenceScreen);
		
	}
	
	public void initializeNonTruckPreferences() {
		
		
		Set<Preference> categorySettings = new HashSet<Preference>();
		
		Preference pref_streetPreference = activity.findPreference("routing_profile_route_optimization");
		categorySettings.add(pref_streetPreference);
		
		PreferenceGroup category_settings = (PreferenceGroup) activity.findPreference("routing_profile_category_settings");
		nonTruckPreferences.put(category_settings, categorySettings);
		
	}
	
	/**
	 * Detaches every collected entry from its recorded group; the sets are left intact for a later
	 * add.
	 */
	private void removeTruckPreferences() {
		for (Map.Entry<PreferenceGroup, Set<Preference>> entries : truckPreferences.entrySet()) {
			PreferenceGroup key = entries.getKey();
			for (Preference preference : entries.getValue()) {
				key.removePreference(preference);
			}
		}
	}
	
	/**
	 * Re-attaches the same instances to the group each came from, restoring them after
	 * removeTruckPreferences.
	 */
	private void addTruckPreferences() {
		for (Map.Entry<PreferenceGroup, Set<Preference>> entries : truckPreferences.entrySet()) {
			PreferenceGroup key = entries.getKey();
			for (Preference preference : entries.getValue()) {
				key.addPreference(preference);
			}
		}
	}
	
	private void removeNonTruckPreferences() {
		for (Map.Entry<PreferenceGroup, Set<Preference>> entries : nonTruckPreferences.entrySet()) {
			PreferenceGroup key = entries.getKey();
			for (Preference preference : entries.getValue()) {
				key.removePreference(preference);
			}
		}
	}
	
	private void addNonTruckPreferences() {
		for (Map.Entry<PreferenceGroup, Set<Preference>> entries : nonTruckPreferences.entrySet()) {
			PreferenceGroup key = entries.getKey();
			for (Preference preference : entries.getValue()) {
				key.addPreference(preference);
			}
		}
	}

	/**
	 * The stored value still holds the old type when this runs, so the first branch hides the set
	 * now on screen and the second shows the set for newValue. For example, changing "0" to "2"
	 * removes route optimization and adds the truck entries. Returning true lets the new value be
	 * saved.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (isTruck(getVehicleFromPreferences())) {
			removeTruckPreferences();
		} else {
			removeNonTruckPreferences();
		}
		if (isTruck(newValue.toString())) {
			addTruckPreferences();
		} else {
			addNonTruckPreferences();
		}
		return true;
	}
	
	/** get current localized unit name for height,
	 * "m" if it can't be determined
	 */
	public String getCurrentMetricHeightUnit(){
		String ret = "m";
		try {
			// Uses the same unit id 1 that adaptMetrics converts length, height and width with.
			ret = NavigationSDK.getLocalizedUnitName(1, false);
		} catch (NavigationException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** get current localized unit name for weight,
	 * "t" if it can't be determined
	 */
	public String getCurrentMetricWeightUnit(){
		String ret = "t";
		try {
			// Uses the same unit id 3 that adaptMetrics converts weight and axle load with.
			ret = NavigationSDK.getLocalizedUnitName(3, false);
		} catch (NavigationException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/** returns true, if metric to display is Us Metric,
	 * otherwise standard metric
	 */
	private boolean isUSMetric(){
		// Only the exact stored value "MiUs" selects US units; a missing value defaults to "Km"
		// and yields false.
		String metric = preferences.getString("system_metric", "Km");
		if(metric.equals("MiUs")) return true;
		else return false;
		
	}

}
