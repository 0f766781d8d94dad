package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporting kit {@code com.crashlytics.android.Crashlytics} (the library is
 * not served by any registry). Nothing is collected or sent anywhere; log lines go to the
 * platform log only, as the real {@link #log(int, String, String)} also writes them there.
 */
public class Crashlytics extends Kit {

	/**
	 * Writes a line to the platform log.
	 * @param priority The {@link android.util.Log} priority.
	 * @param tag The log tag.
	 * @param msg The message.
	 */
	public static void log(int priority, String tag, String msg) {
		android.util.Log.println(priority, tag, msg);
	}

	/**
	 * Would record a non-fatal exception; the stand-in records nothing.
	 * @param throwable The exception.
	 */
	public static void logException(Throwable throwable) {
	}

	/**
	 * Would attach a key and value to the next crash report; the stand-in keeps nothing.
	 * @param key The key.
	 * @param value The value.
	 */
	public static void setString(String key, String value) {
	}

	/**
	 * Would attach the user id to the next crash report; the stand-in keeps nothing.
	 * @param identifier The user id.
	 */
	public static void setUserIdentifier(String identifier) {
	}
}
