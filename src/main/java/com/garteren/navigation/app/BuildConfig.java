package com.garteren.navigation.app;

/**
 * Settings of this build.
 */
public final class BuildConfig {

	/**
	 * If not null, this id replaces the device id everywhere (Utils.getDeviceId). Null in this
	 * build: the device id is derived from the device.
	 */
	public static final String DUMMY_DEVICE_ID = null;

	private BuildConfig() {
	}
}
