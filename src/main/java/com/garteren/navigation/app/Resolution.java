/*
 * Maps five screen-density variants between numeric id, resource name and enum constant, with HDPI
 * as the fallback for unknown names.
 */
package com.garteren.navigation.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Resolution<br>
 * Encapsulates the different resolutions of the application.
 */

public enum Resolution {
	HDPI(0, "hdpi"),
	MDPI(1, "mdpi"),
	XHDPI(2, "xhdpi"),
	LARGE_HDPI(3, "large-hdpi"),
	XLARGE_HDPI(4, "xlarge-hdpi"),
	;

	/**
	 * Filled in declaration order, so list index equals id because ids run 0 to 4 in that order.
	 */
	static ArrayList<Resolution> byIdMap = new ArrayList<Resolution>();
	static HashMap<String, Resolution> byNameMap = new HashMap<String, Resolution>();
	private int id = 0;
	private String dpiName;
	
	static {
	    for (Resolution res : Resolution.values()) {
			byIdMap.add(res);
			byNameMap.put(res.toName(), res);
	    }
	}

	private Resolution(int id, String name) {
		this.id = id;
		this.dpiName = name;
	}

	public int getId() {
		return this.id;
	}

	public static Resolution fromInt(int id) {
		Resolution output = byIdMap.get(id);
		if (output == null)
			output = Resolution.HDPI;

		return output;
	}
	
	@Override
	public String toString() {
		// Prints the numeric id, e.g. XHDPI gives "2", not the constant name.
		return String.valueOf(this.getId());
	}

	public static Resolution fromName(String name) {
		Resolution output = byNameMap.get(name);
		if (output == null)
			output = Resolution.HDPI;

		return output;
	}
	
	public static Resolution fromContext(Context c) {
		// Reads the density name from the string resource dpi; a name not in the table yields
		// HDPI.
		return fromName(c.getString(R.string.dpi));
	}
	
	public String toName() {
		return this.dpiName;
	}
}
