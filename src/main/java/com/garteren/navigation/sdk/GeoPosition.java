package com.garteren.navigation.sdk;

/**
 * Represents geographical position
 */
public class GeoPosition extends NativeObject {

    /**
     * Constructor for GeoPosition
     * @param longDegree longitude in degree
     * @param latDegree latitude in degree
     */
    public GeoPosition(double longDegree, double latDegree) {

        // Degrees are scaled by SDK_GEOCONVERSION_FACTOR and the int cast truncates toward zero,
        // so any fraction below one SDK unit is dropped rather than rounded.
        setLatitude((int) (latDegree * NavigationSDK.SDK_GEOCONVERSION_FACTOR));
        setLongitude((int) (longDegree * NavigationSDK.SDK_GEOCONVERSION_FACTOR));
    }

    /**
     * Constructor for GeoPosition
     * @param longitude longitude in SDK integer units
     * @param latitude latitude in SDK integer units
     */
    public GeoPosition(int longitude, int latitude) {

        // Values are stored unchanged in the native object; no range check is made on either axis.
        setLatitude(latitude);
        setLongitude(longitude);
    }

    public int getLatitude() {
        return getLatitude(jniCPtr);
    }

    /**
     * Latitude of position in degree
     * @return Latitude in degree
     */
    public double getLatitudeDouble() {
        // The cast to double comes before the division, so the fractional part of the degree value
        // is kept instead of being lost to integer division.
        return (double) getLatitude(jniCPtr) / NavigationSDK.SDK_GEOCONVERSION_FACTOR;
    }

    private static native int getLatitude(final long thisLong);

    public void setLatitude(int value) {
        setLatitude(jniCPtr, value);
    }

    /**
     * Set latitude in degree
     * @param value Latitude in degree
     */
    public void setLatitude(double value) {
        // Same truncating conversion as the degree constructor; a negative degree value also
        // truncates toward zero.
        setLatitude(jniCPtr, (int) (value * NavigationSDK.SDK_GEOCONVERSION_FACTOR));
    }

    private static native void setLatitude(final long thisLong, final int value);

    /**
     * Set longitude in degree
     * @param value Longitude in degree
     */
    public void setLongitude(double value) {
        setLongitude(jniCPtr, (int) (value * NavigationSDK.SDK_GEOCONVERSION_FACTOR));
    }

    public int getLongitude() {
        return getLongitude(jniCPtr);
    }

    private static native int getLongitude(final long thisLong);

    /**
     * Longitude of position in degree
     * @return Longitude in degree
     */
    public double getLongitudeDouble() {
        return (double) getLongitude(jniCPtr) / NavigationSDK.SDK_GEOCONVERSION_FACTOR;
    }

    public void setLongitude(int value) {
        setLongitude(jniCPtr, value);
    }

    private static native void setLongitude(final long thisLong, final int value);

	/**
	* Calculate native position in mercator coordinates from this geo-position
	*
	* @return native Position
	*/
	private static native long toPosition(final long thisLong);

    /**
     *Calculate native position in mercator coordinates from this geo-position
     *
     *@return native Position
     */
    public Position toPosition() {
        // The returned native pointer is wrapped with ownership set to true, so the new Position
        // is responsible for releasing that native memory.
        final long rc = toPosition(jniCPtr);
        final Position res = new Position(rc,true);
        return res;
    }

    /**
     * Calculate native geo-position from mercator coordinates
     *
     * @return native geo-position
     */
    public GeoPosition fromMercator(int x, int y) {
    	// The instance this is called on is not read; the result depends only on x and y.
    	Position p = new Position(x, y);
    	return p.toGeoPosition();
    }

    /**
     * Text form of this position as "longitude/latitude" in degree
     *
     * @return position as text
     */
    public String toString() {
        // Longitude comes first, matching the argument order of the degree constructor.
        return new String(getLongitudeDouble() + "/" + getLatitudeDouble());
    }

    public GeoPosition() {
        super();
    }

    /**
     * Constructor for NativeObjects.
     *
     * @param cPtr     Pointer to native object.
     */
    public GeoPosition(final long cPtr,final boolean cMemOwn) {
        // cMemOwn tells the base class whether this wrapper owns, and must free, the native object
        // behind cPtr.
        super(cPtr,cMemOwn);
    }

    /**
     * Constructor for NativeObjects.
     *
     * @param cPtr       Pointer to native object.
     * @param parentNObj NativeObject which is the owner of this object.
     */
    public GeoPosition(final long cPtr,final NativeObject parentNObj) {
        // The parent object keeps ownership of the native memory; this wrapper only refers to it.
        super(cPtr,parentNObj);
    }

    native long createInstance();


    static native long getNativeSize();

    native void deleteInstance(final long cPtr);

}
