/*
 * Turns a geo, google.navigation or http intent into a GeoPosition and an optional name. The
 * scheme string selects a Scheme value, and parseData hands the scheme-specific text to one parser
 * per scheme; these split it on "?", "q=", "&", "(", "@" and ",", pass coordinate pairs to
 * parseGeoPosition, and send a query with more than two comma fields to an address geocoder in the
 * navigation SDK. The String constructor parses at once; the Intent constructor only stores scheme
 * and data, so parseData must run before getLocation or getName return anything.
 */
package com.garteren.navigation.app.intents;

import android.content.Intent;

import com.garteren.navigation.sdk.Address;
import com.garteren.navigation.sdk.GeoCodeResult;
import com.garteren.navigation.sdk.GeoPosition;
import com.garteren.navigation.sdk.MapInformation;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.sdk.SDKErrorCode;
import com.garteren.navigation.segin.Kernel;
import com.garteren.navigation.segin.LocaleStringType;
import com.garteren.navigation.segin.Log;
import com.garteren.navigation.segin.SeginLocale;

import java.util.List;
import java.util.regex.Pattern;

public class GeoIntentParser {
	public static final String DATA = "data";
	public static final String SCHEME = "scheme";
	private Scheme scheme;
	private String data;
	/**
	 * Set by whichever scheme parser finds coordinates or geocodes an address; null means nothing
	 * usable was found.
	 */
	private GeoPosition location = null;
	private String name = "";
	private boolean schemeOk = false;
	
	public GeoIntentParser(Intent intent) {
		scheme = Scheme.NONE;
		if (intent != null && intent.getScheme() != null)
		{
			scheme = Scheme.fromString(intent.getScheme());
			if (scheme != Scheme.NONE)
				schemeOk = true;
			else
				schemeOk = false;
			// The part after the scheme's colon, e.g. geo:48.1,11.5?q=x gives "48.1,11.5?q=x".
			data = intent.getData().getSchemeSpecificPart();
			Log.v("Scheme:", scheme.getValue());
			Log.v("Data:", data);
		}
	}
	
	public GeoIntentParser(String scheme, String data) {
		this.scheme = Scheme.fromString(scheme);
		if (this.scheme != Scheme.NONE)
			schemeOk = true;
		else
			schemeOk = false;
		this.data = data;
		parseData();
	}
	
	public String getSchemeString()
	{
		return scheme.getValue();
	}
	
	public String getDataString()
	{
		return data;
	}
	
	public boolean isSchemeOk()
	{
		return schemeOk;
	}
	
	public boolean parseData()
	{
		// Returns true for every recognised scheme even if no position came out; containsLocation
		// reports whether one did.
		switch (scheme)
		{
			case NONE:
				break;
			case GEO:
				parseGeo(data);
				return true;
			case GOOGLE_NAVIGATION:
				parseGoogleNavigation(data);
				return true;
			case HTTP:
				parseHTTP(data);
				return true;
		}
		return false;
	}
	
	/**
	 * parses: ?q=48.123456,11.123456(+Description+or+Placemark)
	 */
	private void parseQuery(String query) {
		// The text after the first "q=" up to the next "&" is the query value, e.g.
		// "a=1&q=48.1,11.5&b=2" gives "48.1,11.5".
		String[] split = query.split(Pattern.quote("q="));
		if (split.length < 2)
			return;
		String data = split[1].split(Pattern.quote("&"))[0];
		if (data.contains("@"))
		{
			// maps.google.com/maps?q=+(Description+or+Placemark)@48.123456,11.123456,8z,h,48x15y
			String[] geo = data.split(Pattern.quote("@"));
			if (geo.length == 2)
				location = parseGeoPosition(geo[1]);
		}
		else
		{
			// maps.google.com/maps?q=48.123456,11.123456
			String[] nameSplit = data.split(Pattern.quote("("));
			String geo = nameSplit[0];
			String[] geoSplit = geo.split(Pattern.quote(","));
			if (geoSplit.length < 2)
				return;
			// Exactly two fields are a coordinate pair, e.g. "48.1,11.5(Home)" gives that position
			// and name "Home"; three or more, e.g. "de,80331,Munich", are geocoded as an address.
			if (geoSplit.length == 2)
			{
				location = parseGeoPosition(geo);
				if (nameSplit.length > 1)
				{
					String[] nameSp = nameSplit[1].split(Pattern.quote(")"));
					name = nameSp[0];
				}
			}else
			{
				location = parseAndGeocodeAddress(geo);
			}
		}
		
	}

	/**
	 * parses: 48.123456,11.123456 with an optional ?q= query
	 */
	private void parseGeo(String data) {
		String[] query = data.split(Pattern.quote("?"));
		location = parseGeoPosition(query[0]);
		if (query.length < 2)
			return;
		// A 0,0 position followed by a query counts as no position, so geo:0,0?q=... takes its
		// location only from the query; the object is deleted before the reference is dropped.
		if (location != null && location.getLatitude() == 0 && location.getLongitude() == 0)
		{
			location.delete();
			location = null;
		}
		parseQuery(query[1]);
	}

	/**
	 * parses: 48.123456,11.123456 or ?q=48.123456,11.123456
	 */
	private void parseGoogleNavigation(String data) {
		// A value starting with "q=" has no coordinate prefix; otherwise coordinates come first
		// and any query after "?" may override them.
		if (data.startsWith("q="))
		{
			parseQuery(data);
		}
		else
		{
			String[] query = data.split(Pattern.quote("?"));
			location = parseGeoPosition(query[0]);
			if (query.length < 2)
				return;
			parseQuery(query[1]);
		}
		
	}
	
	/**
	 * parses the destination of a maps.google.com link:
	 *  ...&daddr=(end.lat,end.lng)&...
	 */
	private void parseHTTP(String data) {
		// For "//maps.google.com/maps?saddr=1,2&daddr=48.1,11.5&z=5" the text between "&daddr="
		// and the next "&" is "48.1,11.5".
		String[] query = data.split(Pattern.quote("&daddr="));
		if (query.length < 2)
			return;
		String[] query2 = query[1].split(Pattern.quote("&"));
		if (query2.length < 1)
			return;
		location = parseGeoPosition(query2[0]);
	}
	
	private GeoPosition parseGeoPosition(String data)
	{
		// Latitude comes first; a missing or non-numeric field yields null instead of an
		// exception.
		String[] split = data.split(Pattern.quote(","));
		if (split.length < 2)
			return null;
		double lat, lon;
		try {
			lat = Double.parseDouble(split[0]);
			lon = Double.parseDouble(split[1]);
		} catch (NumberFormatException e) {
			return null;
		}
		GeoPosition pos = new GeoPosition();
		pos.setLongitude(lon);
		pos.setLatitude(lat);
		return pos;
	}

	/**
	 * parses: country,postcode,city,street,hnr and tries to geocode the address 
	 * 
	 * @param data
	 * @return best result of the geocode
	 */
	private GeoPosition parseAndGeocodeAddress(String data)
	{
		// Fields are read in the order country, postcode, town, street, house number; trailing
		// fields that are absent stay unset.
		String[] split = data.split(Pattern.quote(","));
		Address address = new Address();
		String cc = "";
		if (split.length > 0)
		{
			cc = split[0];
			// The country code is upper-cased and converted through SeginLocale; an empty
			// conversion keeps the original text.
			SeginLocale locale = new SeginLocale(cc.toUpperCase(), LocaleStringType.ISO_3166_A2);
			String rel = locale.getPTVAlpha();
			if (!rel.isEmpty())
				cc = rel;
			address.setCc(cc);
		}
		if (split.length > 1)
			address.setPostcode(split[1]);
		if (split.length > 2)
			address.setTown(split[2]);
		if (split.length > 3)
			address.setStreet(split[3]);
		if (split.length > 4)
			address.setHnr(split[4]);
		
		GeoPosition result = new GeoPosition(0,0);
		boolean geoCodeOK = false;
		try {
			// Any running navigation is stopped before the active map is changed and the address
			// geocoded.
			Kernel.getInstance().getNavigationService().stopNavigation();

			//search for the corresponding map to the country
			int tmp[] = new int[] {-1,-1};
			int mapCount = NavigationSDK.getMapCount();
			for (int i = 0; i < mapCount; i++)
			{
				MapInformation info = NavigationSDK.getMapInformation(i).getResult();
				List<String> countries = info.getCountries();
				for (int j = 0; j < countries.size(); j++)
				{
					if (countries.get(j).toUpperCase().equals(cc.toUpperCase()))
					{
						//1 means detail map
						if (info.getDetailLevel() == 1)
							tmp[1] = i;
						else
							tmp[0] = i;
					}
				}
				
				if (tmp[0] != -1)
					break;
			}
			
			if (tmp[0] != -1)
				NavigationSDK.changeMap(tmp[0]);
			else if (tmp[1] != -1)
				NavigationSDK.changeMap(tmp[1]);
			
			GeoCodeResult geo = NavigationSDK.geoCode(address);
			if (geo.getError() == SDKErrorCode.Ok)
			{
				//copy the best result
				result = geo.getPosition().toGeoPosition();
				// A 0,0 result counts as failure; on success the name takes the form "address:CC
				// POSTCODE TOWN#STREET#HNR" from the geocoder's address.
				if (result.getLatitude() != 0 || result.getLongitude() != 0)
				{
					address = geo.getAddress();
					geoCodeOK = true;
					this.name = "address:" + address.getCc() + " " + address.getPostcode() + " " + address.getTown() + "#" + address.getStreet() + "#" + address.getHnr();
				}
			}
			geo.destroy();
		}catch (NavigationException e) {
			Log.e("SimpleGeoCode failed:", e.getMessage());
		}
		// Failure, including a NavigationException, deletes the position, returns null and leaves
		// the raw query text as the name.
		if (!geoCodeOK)
		{
			result.delete();
			result = null;
			this.name = data;
		}
		return result;
	}
	
	/**
	 * @return true if the intent contains a valid position
	 */
	public boolean containsLocation()
	{
		return location != null;
	}
	
	public GeoPosition getLocation()
	{
		return location;
	}
	
	public String getName()
	{
		return name;
	}

	public enum Scheme {
		NONE("none"),
		GEO("geo"),
		GOOGLE_NAVIGATION("google.navigation"),
		HTTP("http");
		
		private String value;
		
		Scheme(String value)
		{
			this.value = value;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "GEO" or "https" map to NONE.
		 */
		public static Scheme fromString(String value)
		{
			if (value.equals(GeoIntentParser.Scheme.GEO.getValue()))
				return GeoIntentParser.Scheme.GEO;
			if (value.equals(GeoIntentParser.Scheme.GOOGLE_NAVIGATION.getValue()))
				return GeoIntentParser.Scheme.GOOGLE_NAVIGATION;
			if (value.equals(GeoIntentParser.Scheme.HTTP.getValue()))
				return GeoIntentParser.Scheme.HTTP;
			return GeoIntentParser.Scheme.NONE;
		}
		
		public String getValue()
		{
			return this.value;
		}
	}

}
