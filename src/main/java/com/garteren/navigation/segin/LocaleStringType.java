/*
 * Pairs three locale string formats with the int codes 0 to 2, and the two static switches convert
 * between them.
 */
package com.garteren.navigation.segin;

public enum LocaleStringType {

	PTV(0),
	ISO_3166_A2(1),
	ISO_3166_A3(2);
	
	private int type;
	
	LocaleStringType(int type){
		this.type = type;
	}
	
	public static int getIntFromType(LocaleStringType type){
		switch(type){
		case PTV:
			return 0;
		case ISO_3166_A2:
			return 1;
		case ISO_3166_A3:
			return 2;
		}	
		return 0;
	}
	
	/**
	 * Any int outside 0 to 2, such as -1 or 3, falls back to PTV.
	 */
	public static LocaleStringType getTypeFromInt(int intType){
		switch (intType) {
		case 0:
			return PTV;
		case 1:
			return ISO_3166_A2;
		case 2:
			return ISO_3166_A3;
		}
		return PTV;
	}
	
	
}
