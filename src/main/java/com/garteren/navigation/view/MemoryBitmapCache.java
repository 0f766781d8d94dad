/*
 * Keeps bitmaps in an unbounded HashMap keyed by URL. Adding a URL again replaces its entry, and a
 * miss returns null.
 */
package com.garteren.navigation.view;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class MemoryBitmapCache implements BitmapCache {
  Map<String, Bitmap> map = new HashMap<String, Bitmap>();

  @Override
  public void addBitmap(String url, Bitmap bitmap) {
	map.put(url,bitmap);
  }

  @Override
  public Bitmap getBitmap(String url) {
	return map.get(url);
  }

}
