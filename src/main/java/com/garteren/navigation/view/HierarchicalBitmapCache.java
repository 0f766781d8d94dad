/*
 * Chains two caches. Writes go to both, and reads try first, then second. A hit in second is
 * copied into first, so later reads for that URL are answered by first.
 */
package com.garteren.navigation.view;

import android.graphics.Bitmap;

public class HierarchicalBitmapCache implements BitmapCache{
	BitmapCache first;
	BitmapCache second;
	
	public HierarchicalBitmapCache(BitmapCache first, BitmapCache second){
		this.first = first;
		this.second = second;
	}

	@Override
	public void addBitmap(String url, Bitmap bitmap) {
		first.addBitmap(url,bitmap);
		second.addBitmap(url, bitmap);
	}

	@Override
	public Bitmap getBitmap(String url) {
		Bitmap bitmap = first.getBitmap(url);
		if(bitmap == null){
			bitmap = second.getBitmap(url);
			if(bitmap != null){
				first.addBitmap(url, bitmap);
			}
		}
		return bitmap;
	}

}
