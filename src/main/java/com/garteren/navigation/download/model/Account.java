package com.garteren.navigation.download.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.licensing.LicenseManager;

/**
 * The account used at the download, licence and shop services: either a Google account (name
 * only) or a customer account (user name and password). One account is the current one; it is
 * kept in the default shared preferences.
 */
public class Account {

	private static final String PREF_ACCOUNT_NAME = "account_name";
	private static final String PREF_ACCOUNT_PASSWORD = "account_password";

	private final String name;
	private final String password;

	/**
	 * Creates a Google account.
	 * @param googleAccountName The name of the Google account.
	 */
	public Account(String googleAccountName) {
		// A null password marks a Google account. makeCurrent then removes any stored password.
		this(googleAccountName, null);
	}

	/**
	 * Creates a customer account.
	 * @param user The user name.
	 * @param password The password.
	 */
	public Account(String user, String password) {
		this.name = user;
		this.password = password;
	}

	/**
	 * @return the current account, or null if no account was made current yet.
	 */
	public static Account getCurrent() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.getContext());
		String name = prefs.getString(PREF_ACCOUNT_NAME, null);
		// The name alone decides whether an account is stored. A password stored without a name is
		// ignored.
		if (name == null) {
			return null;
		}
		// A missing password gives null, which is a Google account.
		return new Account(name, prefs.getString(PREF_ACCOUNT_PASSWORD, null));
	}

	/**
	 * Stores this account as the current one.
	 */
	public void makeCurrent() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Application.getContext()).edit();
		editor.putString(PREF_ACCOUNT_NAME, name);
		if (password != null) {
			editor.putString(PREF_ACCOUNT_PASSWORD, password);
		} else {
			// Removed so that a previous customer password is not read back with a Google account
			// in getCurrent.
			editor.remove(PREF_ACCOUNT_PASSWORD);
		}
		// commit writes to disk before returning, unlike apply.
		editor.commit();
	}

	/**
	 * @return the account name (Google account name or customer user name).
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the password of a customer account; null for a Google account.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the id of the reseller the account belongs to.
	 */
	public int getReseller() {
		// Not stored with the account: every account gets the same reseller from LicenseManager.
		return LicenseManager.getReseller();
	}
}
