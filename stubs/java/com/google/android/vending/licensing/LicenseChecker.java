package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store licence library's
 * {@code com.google.android.vending.licensing.LicenseChecker} (a source library no registry
 * serves). There is no store to ask, so every check ends in
 * {@link LicenseCheckerCallback#dontAllow(int)} with {@link Policy#NOT_LICENSED}: the licence is
 * never granted. The answer arrives asynchronously on the main looper, like the real one's.
 */
public class LicenseChecker {

	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * @param context The application context.
	 * @param policy The policy that decides on the responses.
	 * @param encodedPublicKey The application's public key, Base64 encoded.
	 */
	public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
	}

	/**
	 * Checks whether the user holds a licence for the application; the stand-in answers "not
	 * licensed".
	 * @param callback Receives the answer.
	 */
	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		// Unlike the real checker, this stub calls back on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.dontAllow(Policy.NOT_LICENSED);
			}
		});
	}

	/**
	 * Releases the checker; pending answers are dropped.
	 */
	public synchronized void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}
}
