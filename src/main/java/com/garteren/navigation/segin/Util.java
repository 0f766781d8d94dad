package com.garteren.navigation.segin;

import java.io.File;
import java.util.List;

/**
 * Small helpers for the download code, and the switch of the engine's crash logging.
 */
public class Util {
	/**
	 * Deletes a file, or a folder with everything in it. A path that does not exist is left alone;
	 * files that can't be deleted stay.
	 */
	public static void deleteFolder(File folder) {
		// listFiles returns null for a plain file or on an I/O error, so files skip the loop.
		File[] children = folder.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFolder(child);
			}
		}
		// Runs after the children, since File.delete fails on a non-empty folder; the result is
		// ignored.
		folder.delete();
	}

	/**
	 * Copies the list into a new array, in the same order.
	 */
	public static int[] integerListToArray(List<Integer> list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			// A null element throws NullPointerException on unboxing.
			array[i] = list.get(i);
		}
		return array;
	}

	/**
	 * Tells the engine whether its log lines go to the crash reports too.
	 */
	public static native void useNativeCrashlyticsLogs(boolean enable);
}
