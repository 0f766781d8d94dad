package com.garteren.navigation.app.controls.naviInfo;

import android.content.Context;

/**
 * The kinds of information a {@link NaviInfoControl} can show, each with its
 * {@link NaviInfoProvider}. The id of a type is what the preferences store; the ids run from 0 to
 * values().length - 1.
 */
public enum NaviInfoType {
	/**
	 * The ids are stored in the preferences. Changing or reusing one changes what saved settings
	 * show.
	 */
	HEIGHT(0, new HeightInfoProvider()),

	SPEED(1, new SpeedInfoProvider()),

	DISTANCE(2, new DistanceInfoProvider()),

	ETA(3, new ETAInfoProvider()),

	ETE(4, new ETEInfoProvider()),

	NEXT_ETE(5, new NextETEInfoProvider()),

	NEXT_STATION_DISTANCE(6, new NextStationDistanceInfoProvider()),

	NEXT_STATION_ETA(7, new NextStationETAInfoProvider()),

	EV_RANGE(8, new EVRangeInfoProvider()),

	/**
	 * A new type takes the next id, 10, so the ids keep running from 0 to values().length - 1.
	 */
	EV_SOC_TARGET(9, new EVSocTargetInfoProvider());

	/**
	 * Id stored in the preferences
	 */
	private final int id;

	/**
	 * Provider of the texts for this type, shared by all controls showing it
	 */
	private final NaviInfoProvider provider;

	/**
	 * Each provider is created once with its constant and is shared by every control showing that
	 * type.
	 */
	NaviInfoType(int id, NaviInfoProvider provider) {
		this.id = id;
		this.provider = provider;
	}

	/**
	 * Gets the id of this type, as stored in the preferences
	 * 
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the provider of the texts for this type
	 * 
	 * @return {@link NaviInfoProvider}
	 */
	public NaviInfoProvider getProvider() {
		return provider;
	}

	/**
	 * Gets the translated description of this type (e.g. 'Distance'), for lists outside this
	 * package
	 * 
	 * @param context
	 *            Context to use for translations
	 * @return Description as {@link String}
	 */
	public String getDescription(Context context) {
		return provider.getDescription(context);
	}
}
