/*
 * Holds a language's display name and ISO code, derives lower-cased language and country parts
 * from the code whenever the code is set, and sorts languages by name.
 */
package com.garteren.navigation.segin;

public class Language implements Comparable<Language>{

	private String isoCode;
	private String countryCode;
	private String languageCode;
	private String name;
	
	/**
	 * 
	 * @return ISO Code
	 */
	public String getIsoCode() {
		return isoCode;
	}
	
	public void setIsoCode(String isoCode) {
		this.isoCode = isoCode;
		createLanguageAndCountryCode(isoCode);
	}
	
	/**
	 * 
	 * @return Language Name
	 */
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public Language(String isoCode, String name){
		this.isoCode = isoCode;
		createLanguageAndCountryCode(isoCode);
		this.name = name;
	}

	@Override
	public int compareTo(Language another) {
		return this.getName().compareTo(another.getName());
	}

	/**
	 * Splits on "-", and only exactly two parts give codes: "de-AT" gives "de" and "at", while
	 * "de" or "zh-Hant-TW" leave both empty. A null code throws NullPointerException.
	 */
	private void createLanguageAndCountryCode(String isoCode){
		String[] isoCodeString = isoCode.split("-"); 
		
		if( isoCodeString.length != 2){
			languageCode = "";
			countryCode = "";
		}else{
			languageCode = isoCodeString[0].toLowerCase();
			countryCode = isoCodeString[1].toLowerCase();
		}
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getLanguageCode() {
		return languageCode;
	}
}
