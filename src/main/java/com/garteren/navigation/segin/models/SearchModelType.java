package com.garteren.navigation.segin.models;

/**
 * The kinds of address search model; the id is the type number the engine uses.
 */
public enum SearchModelType {
	TOWN(0),
	STREET(1),
	HNR(2),
	/** No known kind; the engine never uses its id. */
	ERROR(-1);

	/**
	 * Callers use getId, not ordinal: ERROR has ordinal 3 but id -1.
	 */
	private final int id;

	SearchModelType(int id) {
		this.id = id;
	}

	/** The type number of the engine. */
	public int getId() {
		return id;
	}
}
