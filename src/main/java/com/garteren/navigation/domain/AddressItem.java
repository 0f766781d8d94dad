/*
 * Wraps a library Station and, at construction, parses its name into address fields when the name
 * starts with "address:". Any other name marks the item as not an address, and both display
 * methods then return the station name. A parsed name has a town and zip part after the first
 * colon, then optional street and house number parts, each after a "#". Setters can later override
 * the parsed values.
 */
package com.garteren.navigation.domain;

import com.garteren.navigation.segin.Station;

public class AddressItem {

	private String street;
	private String houseNumber;

	private String zipCode;
	private String town;
	private int lon;
	private int lat;

	// library station object
	private Station station;
	/**
	 * Stays false for a null station, so both display methods then build text from null fields,
	 * which string concatenation renders as "null".
	 */
	private boolean notAnAddress = false;

	public AddressItem(Station station) {
		this.station = station;
		parseStation(station);
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public void setHouseNumber(String houseNumber) {
		this.houseNumber = houseNumber;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public String getTown() {
		return town;
	}

	public void setTown(String town) {
		this.town = town;
	}

	public int getLon() {
		return lon;
	}

	public void setLon(int lon) {
		this.lon = lon;
	}

	public int getLat() {
		return lat;
	}

	public void setLat(int lat) {
		this.lat = lat;
	}

	public boolean isNotAnAddress() {
		return notAnAddress;
	}

	@Override
	public String toString() {
		return "AddressItem [street=" + street + ", houseNumber=" + houseNumber + ", zipCode=" + zipCode + ", city=" + town + ", lon=" + lon + ", lat=" + lat + "]";
	}

	public String getTitleString() {
		if (notAnAddress) {
			return station.getName();
		} else {

			StringBuilder addressBuilder = new StringBuilder();

			// Town comes first on this line, e.g. "Springfield 12345\nMain St 5".
			addressBuilder.append(town + " " + zipCode);
			if (street != null) {
				addressBuilder.append("\n");
				addressBuilder.append(street);
				if (houseNumber != null) {
					addressBuilder.append(" ");
					addressBuilder.append(houseNumber);
				}
			}
			return addressBuilder.toString();
		}
	}

	public String getFormattedAddress() {
		if (notAnAddress) {
			return station.getName();
		} else {
			StringBuilder addressBuilder = new StringBuilder();
			if (street != null) {
				addressBuilder.append(street);
				if (houseNumber != null) {
					addressBuilder.append(" ");
					addressBuilder.append(houseNumber);
				}
				// Street and house number end with a line break, e.g. "Main St 5\n12345
				// Springfield"; with a null zip code the town keeps its leading space.
				addressBuilder.append("\n");
			}
			if (zipCode != null) {
				addressBuilder.append(zipCode);
			}

			if (town != null) {
				addressBuilder.append(" " + town);
			}

			return addressBuilder.toString();
		}
	}

	private void parseStation(Station station) {

		if (station == null) {
			return;
		}

		if (!station.getName().startsWith("address:")) {
			notAnAddress = true;
		} else {

			// parse address
			String retVal = station.getName();
			if (retVal == null) {
				return;
			}
			String[] addressMainSplit = retVal.split("#");

			// parse KEY1 (postcode KEY2 city)
			String addressFirstPart = addressMainSplit[0];

			if (addressFirstPart != null) {
				// Takes everything after the first colon, e.g. "address:Springfield[12345]#Main
				// St#5" yields "Springfield[12345]".
				String townZipCode = addressFirstPart.substring(addressFirstPart.indexOf(":") + 1, addressFirstPart.length());
				if (townZipCode != null) {
					if (townZipCode.contains("[")) {
						// town[zipCode]
						int indexOf = townZipCode.indexOf("[");
						town = townZipCode.substring(0, indexOf);
						// Drops the last character as the closing bracket, so "Springfield[12345]"
						// gives zip "12345".
						zipCode = townZipCode.substring(indexOf + 1, townZipCode.length() - 1);
					} else {
						// zipCode town
						String[] townZipCodeArray = townZipCode.split(" ");
						if (townZipCodeArray != null) {
							if (townZipCodeArray.length >= 2) {
								// The second space-separated token is the zip code, and the first
								// token is skipped.
								zipCode = townZipCodeArray[1];
							}

							if (townZipCodeArray.length >= 3) {
								// Skips the first two tokens and their separators: for "x 12345
								// New Town" this gives 1+1+5+1 = 8, so the town is "New Town".
								int indexOfTown = townZipCodeArray[0].length() + 1 + townZipCodeArray[1].length() + 1;
								if (indexOfTown < townZipCode.length()) {
									town = townZipCode.substring(indexOfTown, townZipCode.length());
								} else {
									town = "";
								}
							}

							// A single token becomes the town, with each '|' turned into a space.
							if (townZipCodeArray.length == 1) {
								zipCode = "";
								town = townZipCode.replace('|', ' ');
							}

							if (townZipCodeArray.length == 2) {
								// Two tokens overwrite the zip code set above: the whole string
								// becomes the town, with an empty zip code.
								zipCode = "";
								town = townZipCode;
							}
						}
					}
				}
			}

			if (addressMainSplit.length > 1) {
				street = addressMainSplit[1];
			}

			if (addressMainSplit.length > 2) {
				houseNumber = addressMainSplit[2];
			}

			// parse POINT2D
			lon = station.getPosition().getX();
			// Station x and y are stored as integer lon and lat.
			lat = station.getPosition().getY();

		}
	}

	public Station getStation() {
		return station;
	}
}
