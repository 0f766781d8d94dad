package com.google.android.vending.licensing;

/**
 * Stand-in for the store licence library's {@code com.google.android.vending.licensing.Policy}
 * (a source library no registry serves): decides on licence responses. Only the response code
 * the stand-in checker answers with is here.
 */
public interface Policy {

	/** Response code: the user holds no licence for the application. */
	int NOT_LICENSED = 0x0231;
}
