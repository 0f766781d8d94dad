package com.garteren.navigation.sdk;

/** An RGBA colour, converted to the BGR int the native map view takes. */
public class Color {

	private final int argb;

	private Color(int argb) {
		this.argb = argb;
	}

	public static Color fromARGB(int argb) {
		return new Color(argb);
	}

	/** @return 0x00BBGGRR */
	public int toBGR() {
		// Swaps red and blue and drops alpha, e.g. 0xFF112233 gives 0x00332211. The mask after the
		// signed shift removes the alpha bits.
		return ((argb & 0xff) << 16) | (argb & 0xff00) | ((argb >> 16) & 0xff);
	}
}
