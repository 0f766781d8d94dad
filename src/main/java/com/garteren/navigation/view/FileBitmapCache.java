package com.garteren.navigation.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Keeps bitmaps as PNG files in a folder, one file per URL (named by the MD5 of the URL), so they
 * survive a restart. Write and read failures are only logged; a failed read is a cache miss.
 */
public class FileBitmapCache implements BitmapCache {
	private File folder;

	/**
	 * @param dirPath The folder of the cache files; it is created if missing.
	 */
	public FileBitmapCache(String dirPath) {
		folder = new File(dirPath);
		if (!folder.exists()) {
			folder.mkdirs();
		}
	}

	@Override
	public void addBitmap(String url, Bitmap bitmap) {
		// A null bitmap writes nothing, so any earlier file for the URL stays in place.
		if (bitmap == null) {
			return;
		}
		try {
			// FileOutputStream truncates an existing file, which is how a new bitmap replaces the
			// earlier one.
			FileOutputStream fileOutputStream = new FileOutputStream(fileFor(url));
			// PNG is lossless, so Android ignores the quality value 90 here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream);
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public Bitmap getBitmap(String url) {
		File file = fileFor(url);
		if (file.exists()) {
			try {
				FileInputStream fileInputStream = new FileInputStream(file);
				try {
					// A file that does not decode gives null, which the caller sees as a cache
					// miss.
					return BitmapFactory.decodeStream(fileInputStream);
				} finally {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private File fileFor(String url) {
		// The MD5 hex is always 32 characters, so any URL gives a 36-character file name that
		// never holds a slash.
		return new File(folder, DigestUtils.md5Hex(url) + ".png");
	}
}
