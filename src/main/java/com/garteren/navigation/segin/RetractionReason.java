/*
 * Maps native integer codes 0, 1 and 2 to retraction reasons.
 */
package com.garteren.navigation.segin;

public enum RetractionReason {
	NoRetraction(0),
	PedestrianRetraction(1),
	ClosedAreaRetraction(2);

	private int m_value;

	RetractionReason(int value) {
		m_value = value;
	}

	/**
	 * Unknown codes fall back to NoRetraction rather than failing.
	 */
	static public RetractionReason fromNative(int value) {
		switch (value) {
			case 0:
				return RetractionReason.NoRetraction;
			case 1:
				return RetractionReason.PedestrianRetraction;
			case 2:
				return RetractionReason.ClosedAreaRetraction;
			default:
				return RetractionReason.NoRetraction;
		}
	}
}
