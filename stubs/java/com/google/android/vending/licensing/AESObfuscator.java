package com.google.android.vending.licensing;

/**
 * Stand-in for the store licence library's
 * {@code com.google.android.vending.licensing.AESObfuscator} (a source library no registry
 * serves). The stand-in policy caches no licence response, so there is nothing to obfuscate and
 * the arguments are not kept.
 */
public class AESObfuscator implements Obfuscator {

	/**
	 * @param salt Bytes that vary the obfuscation.
	 * @param applicationId The package name.
	 * @param deviceId An id of the device.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
