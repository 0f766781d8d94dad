package com.garteren.navigation.download;

/**
 * The level of a licence, sent to the licence service as "license_level".
 */
public enum LicenseLevel {
	/** A time-limited demo licence. */
	DEMO(0),
	/** A full licence. */
	DEFAULT(1);

	/**
	 * The licence service receives these numbers, so changing one changes the level that is sent.
	 */
	private final int levelValue;

	LicenseLevel(int levelValue) {
		this.levelValue = levelValue;
	}

	/**
	 * @return the value the licence service knows this level by.
	 */
	public int getLevelValue() {
		return levelValue;
	}
}
