package com.crashlytics.android.ndk;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash reporting kit's native-crash module
 * {@code com.crashlytics.android.ndk.CrashlyticsNdk} (not served by any registry). It does
 * nothing.
 */
public class CrashlyticsNdk extends Kit {
}
