package com.google.android.vending.licensing;

/**
 * Stand-in for the store licence library's
 * {@code com.google.android.vending.licensing.LicenseCheckerCallback} (a source library no
 * registry serves): receives the answer of {@link LicenseChecker#checkAccess}.
 */
public interface LicenseCheckerCallback {

	/** Error code: the store does not manage this application. */
	int ERROR_NOT_MARKET_MANAGED = 3;

	/**
	 * The application may be used.
	 * @param reason A {@link Policy} response code.
	 */
	void allow(int reason);

	/**
	 * The application may not be used.
	 * @param reason A {@link Policy} response code.
	 */
	void dontAllow(int reason);

	/**
	 * The check could not be made.
	 * @param errorCode An error code such as {@link #ERROR_NOT_MARKET_MANAGED}.
	 */
	void applicationError(int errorCode);
}
