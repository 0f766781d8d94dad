package com.garteren.navigation.app;

import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Constants of the app. The server addresses are settings (default SharedPreferences), read once
 * when this class is first used, so that a run or a test can point them at another server.
 */
public final class ApplicationConstants {

	/** Preference key of the base address of the download, licence and shop service. */
	public static final String PREF_DOWNLOAD_SERVER_URL = "download_server_url";

	/** Preference key of the base address of the navigation backend (push) service. */
	public static final String PREF_NAVIGATION_BACKEND_SERVICE_URL = "navigation_backend_service_url";

	/**
	 * Base address of the download, licence and shop service, ending with "/" (requests append
	 * their path to it). Setting {@link #PREF_DOWNLOAD_SERVER_URL}; without it the service's own
	 * address.
	 */
	public static final String DOWNLOAD_SERVER_URL = withTrailingSlash(PreferenceManager
			.getDefaultSharedPreferences(Application.getContext())
			.getString(PREF_DOWNLOAD_SERVER_URL, "https://downloads.example/DownloadServer/rest/"));

	/**
	 * Base address of the navigation backend service, without a trailing "/" (requests append
	 * "/token" etc.). Setting {@link #PREF_NAVIGATION_BACKEND_SERVICE_URL}; without it the
	 * "navigationBackendService" path on the host of {@link #DOWNLOAD_SERVER_URL}.
	 */
	public static final String NAVIGATION_BACKEND_SERVICE_URL = PreferenceManager
			.getDefaultSharedPreferences(Application.getContext())
			.getString(PREF_NAVIGATION_BACKEND_SERVICE_URL, Uri.parse(DOWNLOAD_SERVER_URL).buildUpon()
					.path("navigationBackendService").clearQuery().build().toString());

	/** Countries (codes as Application.getCountryOfOrigin gives them) without the in-app shop. */
	public static final String[] COUNTRIES_WITHOUT_SHOP = new String[] {};

	/** String ids of the messages for COUNTRIES_WITHOUT_SHOP, in the same order. */
	public static final int[] COUNTRIES_WITHOUT_SHOP_MESSAGE = new int[] {};

	/** Duration in days of the demo licence created for a new customer. */
	public static final Integer INITIAL_LICENSE_DURATION = 30;

	/** Products of which a new customer gets a demo licence in addition. */
	public static final int[] ADDITIONAL_DEMO_PRODUCT_IDS = new int[] {};

	/** Durations in days of the demo licences of ADDITIONAL_DEMO_PRODUCT_IDS, in the same order. */
	public static final int[] DEMO_LICENSE_DURATIONS = new int[] {};

	/**
	 * The fields are set when the class is first used. That needs Application.onCreate to have
	 * run, because getContext() is null before. A changed setting only takes effect in a new
	 * process.
	 */
	private ApplicationConstants() {
	}

	/**
	 * For example "a/b" becomes "a/b/", and "a/b/" stays as it is. DOWNLOAD_SERVER_URL must stay
	 * declared before NAVIGATION_BACKEND_SERVICE_URL, whose default is built from it.
	 */
	private static String withTrailingSlash(String url) {
		return url.endsWith("/") ? url : url + "/";
	}
}
