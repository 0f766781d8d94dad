package com.garteren.navigation.sdk;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

/**
 * Map Information
 */
public class MapInformation extends NativeObject {
	
	private Position lowerRightBuffer;
	private Position upperLeftBuffer;

	public MapInformation() {
	}

	/**
	 * Gets the upper left position of the bounding box
	 * @return Upper left position of bounding box
	 */
	public Position getUpperLeft() {
		// A zero pointer yields null. Otherwise the cached wrapper is reused while the native
		// address stays the same.
		long cPtr = getUpperLeft(jniCPtr);
		if (cPtr == 0)
			return null;
		if (Position.getCPtr(upperLeftBuffer) != cPtr)
			upperLeftBuffer = new Position(cPtr, this);
		return upperLeftBuffer;
	}
	/**
	 * Sets the upper left position of the map's bounding box
	 * @param position Upper left position of bounding box
	 */
	public void setUpperLeft(Position position) {
		// Only the native address of the position is forwarded.
		long cPtr = Position.getCPtr(position);
		setUpperLeft(jniCPtr, cPtr);
	}
	
	/**
	 * Gets the lower right position of the bounding box
	 * @return Lower right position of bounding box
	 */
	public Position getLowerRight() {
		// This uses the same caching rule as getUpperLeft, with its own buffer field.
		long cPtr = getLowerRight(jniCPtr);
		if (cPtr == 0)
			return null;
		if (Position.getCPtr(lowerRightBuffer) != cPtr)
			lowerRightBuffer = new Position(cPtr, this);
		return lowerRightBuffer;
	}
	/**
	 * Sets the lower right position of the map's bounding box
	 * @param position Lower right position of bounding box
	 */
	public void setLowerRight(Position position) {
		// Only the native address of the position is forwarded.
		long cPtr = Position.getCPtr(position);
		setLowerRight(jniCPtr, cPtr);
	}
	
	/**
	 * Gets the list of countries included in the map.
	 * @return List of country codes in lower case characters
	 */
	public List<String> getCountries() {
		List<String> countriesList = new ArrayList<String>();
		// The native comma-separated string is split here. An empty native string gives a list
		// with one empty entry, not an empty list. For example, "DE,AT" becomes ["de","at"].
		String[] ctrArray = getCountries(jniCPtr).split(",");
		for (String country : ctrArray) {
			// The codes are lowercased with the default locale, so the result can differ under
			// locales with special case rules.
			countriesList.add(country.toLowerCase());
		}
		return countriesList;
	}
	/**
	 * Sets the list of countries included in the map.
	 * @param countries Comma separated list of countries
	 */
	public void setCountries(String countries) {
		// More than 127 characters are rejected before the native call. A null argument throws
		// NullPointerException.
		if(countries.length()>127)
			throw new InvalidParameterException("Comma separated list of countries "+countries+" too long.");
		setCountries(jniCPtr, countries);
	}
	
	/**
	 * Gets the list of TMC countries included in the map.
	 * @return Comma separated list of TMC countries
	 */
	public String getTMCCountries() {
		return getTMCCountries(jniCPtr);
	}
	/**
	 * Sets the list of TMC countries included in the map.
	 * @param tmcCountries Comma separated list of TMC countries
	 */
	public void setTMCCountries(String tmcCountries) {
		// This has the same 127-character limit as the country list.
		if(tmcCountries.length()>127)
			throw new InvalidParameterException("Comma separated list of TMC countries "+tmcCountries+" too long.");
		setTMCCountries(jniCPtr, tmcCountries);
	}
	
	/**
	 * Gets the copyright of the map
	 * @return Copyright
	 */
	public String getCopyright() {
		return getCopyright(jniCPtr);
	}

	/**
	 * Sets the copyright of the map
	 * @param copyright Copyright
	 */
	public void setCopyright(String copyright) {
		if(copyright.length()>15)
			throw new InvalidParameterException("Copyright "+copyright+" too long.");
		setCopyright(jniCPtr, copyright);
	}

	/**
	 * Gets human readable map name
	 * @return Human readable map name
	 */
	public String getMapName() {
		return getMapName(jniCPtr);
	}

	/**
	 * Sets the human readable map name
	 * @param mapName Human readable map name
	 */
	public void setMapName(String mapName) {
		// Map names of more than 127 characters are rejected.
		if(mapName.length()>127)
			throw new InvalidParameterException("Map name "+mapName+" too long.");
		setMapName(jniCPtr, mapName);
	}

	/**
	 * Gets the base name of the map. It can be used
	 * along with the detail level to present the maps detail hierarchy
	 * for example in a settings dialogue of a GUI.  
	 * @return map base name
	 */
	public String getBaseName() {
		return getBaseName(jniCPtr);
	}

	/**
	 * Sets the map base name
	 * @param baseName map name
	 */
	public void setBaseName(String baseName) {
		// Base names of more than 127 characters are rejected.
		if(baseName.length()>127)
			throw new InvalidParameterException("Base name "+baseName+" too long.");
		setBaseName(jniCPtr, baseName);
	}

	/**
	 * Returns a timestamp in format "YYMMDD".
	 * @return Timestamp in format "YYMMDD".
	 */
	public String getTimeStamp() {
		// The public method is named getTimeStamp, while the native method is getTimestamp.
		return getTimestamp(jniCPtr);
	}
	/**
	 * Sets the map timestamp in format "YYMMDD".
	 * @param timeStamp Timestamp in format "YYMMDD".
	 */
	public void setTimeStamp(String timeStamp) {
		// At most 7 characters are accepted. The format itself, such as "YYMMDD", is not checked,
		// so any string up to 7 characters passes.
		if(timeStamp.length()>7)
			throw new InvalidParameterException("Timestamp "+timeStamp+" too long.");
		setTimestamp(jniCPtr, timeStamp);
	}

	/**
	 * Get the sequential number that is suffix of the filename.
	 * Can be used to check if map files changed.
	 * @return Sequential number
	 */
	public String getSeqNo() {
		return getSeqNo(jniCPtr);
	}
	/**
	 * Sets the sequential number that is suffix of the filename.
	 * <p><b>Warning:</b> Normally just used for constructing special routes. 
	 * Not intended for setting by application programmer.</p>
	 * @param seqNo Sequential number
	 */
	public void setSeqNo(String seqNo) {
		// Sequence numbers of more than 7 characters are rejected. The content is not checked.
		if(seqNo.length()>7)
			throw new InvalidParameterException("Sequential number "+seqNo+" too long.");
		setSeqNo(jniCPtr, seqNo);
	}

	/**
	 * Get the detail level that is usually derived from the map file version.
	 * @return Detail level.
	 */
	public short getDetailLevel() {
		return getDetailLevel(jniCPtr);
	}
	/**
	 * Sets the detail level that is usually derived from the map file version.
	 * <p><b>Warning:</b> Normally just used for constructing special routes. 
	 * Not intended for setting by application programmer.</p>
	 * @param detailLevel Detail level
	 */
	public void setDetailLevel(short detailLevel) {
		setDetailLevel(jniCPtr, detailLevel);
	}

	/**
	 * Get the major version of the base map
	 * @return Major version of the base map
	 */
	public short getBINMajor() {
		return getBINMajor(jniCPtr);
	}
	/**
	 * Sets the major version of the base map
	 * <p><b>Warning:</b> Normally just used to restore project.
	 * Not intended for setting by application programmer.</p>
	 */
	public void setBINMajor(short bin_maj) {
		setBINMajor(jniCPtr, bin_maj);
	}

	/**
	 * Get the minor version of the base map
	 * @return Minor version of the base map
	 */
	public short getBINMinor() {
		return getBINMinor(jniCPtr);
	}
	/**
	 * Sets the minor version of the base map
	 * <p><b>Warning:</b> Normally just used to restore project.
	 * Not intended for setting by application programmer.</p>
	 */
	public void setBINMinor(short bin_min) {
		setBINMinor(jniCPtr, bin_min);
	}

	/**
	 * Get the major version of the TNS (traffic and navigation supplement)
	 * @return 0 if not available
	 */
	public short getTNSMajor() {
		return getTNSMajor(jniCPtr);
	}
	/**
	 * Sets the major version of the TNS (traffic and navigation supplement)
	 * <p><b>Warning:</b> Normally just used to restore project.
	 * Not intended for setting by application programmer.</p>
	 */
	public void setTNSMajor(short tns_maj) {
		setTNSMajor(jniCPtr, tns_maj);
	}

	/**
	 * Get the minor version of the TNS (traffic and navigation supplement)
	 * @return 0 if not available
	 */
	public short getTNSMinor() {
		return getTNSMinor(jniCPtr);
	}
	/**
	 * Sets the minor version of the TNS (traffic and navigation supplement)
	 * <p><b>Warning:</b> Normally just used to restore project.
	 * Not intended for setting by application programmer.</p>
	 */
	public void setTNSMinor(short tns_min) {
		setTNSMinor(jniCPtr, tns_min);
	}

    /**
     * Test if toll data are available
     * @return true if toll data are available
     */
    public boolean isTollAvailable() {
        return isTollAvailable(jniCPtr);
    }

    /**
     * Test if truck toll data are available
     * @return true if truck toll data are available
     */
    public boolean isTruckTollAvailable() {
        return isTruckTollAvailable(jniCPtr);
    }
    
	/**
	 * This wraps an existing native pointer. cMemoryOwn decides whether this object frees that
	 * memory.
	 */
	public MapInformation(long cPtr, boolean cMemoryOwn) {
		super(cPtr, cMemoryOwn);
	}

	static native long getNativeSize();
	
	private static native long getUpperLeft(long jniCPtr);
	private static native void setUpperLeft(long jniCPtr, 
			long postion);
	private static native long getLowerRight(long jniCPtr);
	private static native void setLowerRight(long jniCPtr, 
			long postion);
	private static native String getCountries(long jniCPtr);
	private static native void setCountries(long jniCPtr,
			String countries);
	private static native String getTMCCountries(long jniCPtr);
	private static native void setTMCCountries(long jniCPtr,
			String tmcCountries);
	private static native String getCopyright(long jniCPtr);
	private static native void setCopyright(long jniCPtr,
			String copyright);
	private static native String getMapName(long jniCPtr);
	private static native void setMapName(long jniCPtr,
			String mapName);
	private static native String getBaseName(long jniCPtr);
	private static native void setBaseName(long jniCPtr,
			String baseName);
	private static native String getTimestamp(long jniCPtr);
	private static native void setTimestamp(long jniCPtr,
			String timestamp);
	private static native String getSeqNo(long jniCPtr);
	private static native void setSeqNo(long jniCPtr,
			String seqNo);
	private static native short getDetailLevel(long jniCPtr);
	private static native void setDetailLevel(long jniCPtr,
			short detailLevel);
	private static native short getBINMajor(long jniCPtr);
	private static native void setBINMajor(long jniCPtr,
			short bin_Major);
	private static native short getBINMinor(long jniCPtr);
	private static native void setBINMinor(long jniCPtr,
			short bin_Minor);
	private static native short getTNSMajor(long jniCPtr);
	private static native void setTNSMajor(long jniCPtr,
			short tns_Major);
	private static native short getTNSMinor(long jniCPtr);
	private static native void setTNSMinor(long jniCPtr,
			short tns_Minor);
    private static native boolean isTollAvailable(long jniCPtr);
    private static native boolean isTruckTollAvailable(long jniCPtr);
	@Override
	native long createInstance();

	@Override
	native void deleteInstance(long cPtr);

}
