package com.garteren.navigation.view;

import android.graphics.Bitmap;

/**
 * A cache of downloaded images, keyed by their URL.
 */
public interface BitmapCache {

	/**
	 * Stores a bitmap under its URL, replacing an earlier one.
	 * @param url The URL the bitmap was loaded from.
	 * @param bitmap The bitmap.
	 */
	void addBitmap(String url, Bitmap bitmap);

	/**
	 * @param url The URL the bitmap was loaded from.
	 * @return the cached bitmap, or null if there is none.
	 */
	Bitmap getBitmap(String url);
}
