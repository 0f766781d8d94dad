package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the store licence library's
 * {@code com.google.android.vending.licensing.ServerManagedPolicy} (a source library no registry
 * serves). The stand-in {@link LicenseChecker} always refuses, so the policy holds no state.
 */
public class ServerManagedPolicy implements Policy {

	/**
	 * @param context The application context.
	 * @param obfuscator Hides the cached licence response.
	 */
	public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
	}
}
