/*
 * Part of the stand-in for the app's web services (stubs/server, see StubServer): the accounts,
 * customers and contacts the download service knows.
 */
package com.garteren.navigation.stubserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Accounts from the data file accounts.txt (lines "reseller id, account name[, password]"; an
 * account without a password is a Google account, one with a password a customer account) plus
 * the customers, Google accounts and contacts created while the server runs. Every account of the
 * file is also a customer of the same name.
 */
final class Accounts {

	private static final class Account {
		final int reseller;
		final String name;
		final String password;

		Account(int reseller, String name, String password) {
			this.reseller = reseller;
			this.name = name;
			this.password = password;
		}
	}

	private final List<Account> accounts = new ArrayList<Account>();
	private final Set<String> customers = new HashSet<String>();
	private final Set<String> contacts = new HashSet<String>();

	Accounts(File file) throws IOException {
		for (String[] row : StubServer.readTable(file)) {
			int reseller = Integer.parseInt(row[0]);
			String password = row.length > 2 && !row[2].isEmpty() ? row[2] : null;
			accounts.add(new Account(reseller, row[1], password));
			customers.add(key(reseller, row[1]));
		}
	}

	private static String key(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			sb.append(part).append('\n');
		}
		return sb.toString();
	}

	/**
	 * @return whether the account is known: same reseller and name, and the password the account
	 *         has (a Google account has none, so none may be given).
	 */
	synchronized boolean isKnown(String reseller, String name, String password) {
		if (password != null && password.isEmpty()) {
			password = null;
		}
		for (Account account : accounts) {
			if (String.valueOf(account.reseller).equals(reseller) && account.name.equals(name)
					&& (account.password == null ? password == null : account.password.equals(password))) {
				return true;
			}
		}
		return false;
	}

	/** @return false if the customer existed already. */
	synchronized boolean addCustomer(int reseller, String customerName) {
		return customers.add(key(reseller, customerName));
	}

	synchronized boolean hasCustomer(int reseller, String customerName) {
		return customers.contains(key(reseller, customerName));
	}

	/** Adds a Google account (no password) of the reseller; @return false if it existed already. */
	synchronized boolean addGoogleAccount(int reseller, String googleAccount) {
		if (isKnown(String.valueOf(reseller), googleAccount, null)) {
			return false;
		}
		accounts.add(new Account(reseller, googleAccount, null));
		return true;
	}

	/** @return false if the customer had a contact with that e-mail address already. */
	synchronized boolean addContact(int reseller, String customerName, String email) {
		return contacts.add(key(reseller, customerName, email.toLowerCase(Locale.ROOT)));
	}

	synchronized boolean hasContact(int reseller, String customerName, String email) {
		return contacts.contains(key(reseller, customerName, email.toLowerCase(Locale.ROOT)));
	}
}
