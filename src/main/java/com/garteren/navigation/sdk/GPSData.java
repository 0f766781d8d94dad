package com.garteren.navigation.sdk;

import java.sql.Time;
import java.util.Calendar;
import java.util.Date;

/** Access to all GPS-related information received by the GPS system.
 */
public class GPSData extends NativeObject {
    /**
     * Cached wrapper reused while the native side returns the same pointer, so repeated calls give
     * the same Java object.
     */
    private GeoPosition geoPositionBuffer;

    private Position positionBuffer;

	/** Creates an instance of the GPSData class with default values. */
	public GPSData() {
	}

	/** Returns the global position of the GPS data.
	 */
	public GeoPosition getGPSPosition() {
		long returnValue = getGPSPosition(jniCPtr);

		if (returnValue == 0)
			return null;

		com.garteren.navigation.sdk.GeoPosition result;
		if (GeoPosition.getCPtr(geoPositionBuffer) == returnValue)
		    result = geoPositionBuffer;
		else
		    result = geoPositionBuffer = new GeoPosition(returnValue, this);

		return result;
	}

	/** Returns the global position of the GPS data in local Mercator coordinates.
	 */
	public Position getGPSPositionMerc() {
	    long returnValue = getGPSPositionMerc(jniCPtr);

	    if (returnValue == 0)
	        return null;

        com.garteren.navigation.sdk.Position result;
        if (Position.getCPtr(positionBuffer) == returnValue)
            result = positionBuffer;
        else
            result = positionBuffer = new Position(returnValue, this);

        return result;
	}

	/** Returns the height of the vehicle over sea-level.
	 */
	public int getAltitude() {
		return getAltitude(jniCPtr);
	}

	/** Returns the vehicle speed.
	 */
	public int getVelocity() {
		return getVelocity(jniCPtr);
	}

	/** Returns the direction of movement.
	 */
	public int getCourse() {
		return getCourse(jniCPtr);
	}

	/** Returns the signal quality of the received GPS data.
	 * Valid values range from 0 to 100 (0% to 100%).
	 */
	public int getQuality() {
		return getQuality(jniCPtr);
	}

	/** Returns the number of satellites that have been used to calculate the response.
	 */
	public short getNoSats() {
		return getNoSats(jniCPtr);
	}

	/** Returns the GPS system's date.
	 */
	@SuppressWarnings("deprecation")
    public Date getDate() {
		int d, m, y;
		long date = getDate(jniCPtr);
		// Native date is DDMMYY, e.g. 150324 gives d=15, m=3, y=2024; the year is always taken as
		// 2000 plus two digits.
		d = (int)(date/10000); // split date in month, year, ...
		m = (int)((date - d*10000)/100);
		y = (int)(date % 100) + 2000;

		// A month of 0 is treated as January so the Date constructor does not roll back into the
		// previous year.
		if (m == 0)
		    m++;

		return new Date(y - 1900, m - 1, d);
	}

	/** Returns the GPS system's time.
	 */
	@SuppressWarnings("deprecation")
    public Time getTime() {
		int h, m, s;
		long time = getTime(jniCPtr);
		// Native time is HHMMSSss in hundredths, e.g. 13452099 gives 13:45:20; the hundredths are
		// dropped.
		h = (int)(time/1000000); // split time in hours, minutes, ...
		m = (int)((time - h*1000000) / 10000);
		s = (int)((time % 10000) / 100);

		return new Time(h, m, s);
	}

	/** Sets the global position of the GPS data.
	 */
	public void setGPSPosition(GeoPosition Pos) {
		long posPtr = GeoPosition.getCPtr(Pos);
		setGPSPosition(jniCPtr, posPtr);
	}

	/** Sets the global position of the GPS data in Mercator projection coordinates.
	 */
	public void setGPSPositionMerc(Position Pos) {
	    long posPtr = Position.getCPtr(Pos);
		setGPSPositionMerc(jniCPtr, posPtr);
	}

	/** Sets the height of the vehicle over sea-level.
	 */
	public void setAltitude(int alt) {
		setAltitude(jniCPtr, alt);
	}

	/** Sets the vehicle speed.
	 */
	public void setVelocity(int vel) {
		setVelocity(jniCPtr, vel);
	}

	/** Sets the direction of movement.
	 */
	public void setCourse(int course) {
		setCourse(jniCPtr, course);
	}

	/** Sets the signal quality of the received GPS data.
	 * Valid values range from 0 to 100 (0% to 100%).
	 */
	public void setQuality(int qual) {
		setQuality(jniCPtr, qual);
	}

	/** Sets the number of satellites that have been used to calculate the response.
	 */
	public void setNoSats(short noSats) {
		setNoSats(jniCPtr, noSats);
	}

	/** Returns the type of fix.
	 */
	public short getFix() {
	    return getFix(jniCPtr);
	}

	/** Sets the type of fix.
     */
	public void setFix(short fix) {
	    setFix(jniCPtr, fix);
	}

	/** Sets date and time
	 *
	 * @param dateAndTime
	 *      The date and time to set.
	 */
	public void setDateAndTime(Calendar dateAndTime) {
	    // Time is written before date; setTime shifts the Calendar passed in to UTC, so the date
	    // is the UTC date that belongs to the time.
	    setTime(dateAndTime);
	    setDate(dateAndTime);
	}

	/** Sets date
	 *
	 * @param date
	 *      The date to set.
	 */
	public void setDate(Calendar date) {
        int d, m, y;

        d = date.get(Calendar.DAY_OF_MONTH);
        m = date.get(Calendar.MONTH) + 1;
        y = date.get(Calendar.YEAR);

        // Packs as DDMMYY, e.g. 15 March 2024 gives 150300 plus 24, which is 150324.
        long nativeDate = d * 10000 + m * 100;

        // Years before 2000 are offset from 1990, so 1995 is stored as 5 and reads back through
        // getDate as 2005.
        if (y >= 2000)
            y -= 2000;
        else
            y -= 1990;

        nativeDate += y;
        // set the new date in the data
        setDate(jniCPtr, nativeDate);
    }

	/** Sets time
     *
     * @param time
     *      The time to set.
     */
    public void setTime(Calendar time) {
        // add the inverse UTC offset
        time.add(Calendar.MILLISECOND, -time.get(Calendar.DST_OFFSET));
        // Subtracting both offsets turns local time into UTC; this changes the caller's Calendar
        // in place.
        time.add(Calendar.MILLISECOND, -time.get(Calendar.ZONE_OFFSET));
        // set the new time in the data
        long date = time.get(Calendar.HOUR_OF_DAY) * 1000000 + time.get(Calendar.MINUTE) * 10000
                + time.get(Calendar.SECOND) * 100 + time.get(Calendar.MILLISECOND) / 10;
        // Time is packed as HHMMSSss, e.g. 13:45:20.990 gives 13452099.
        setTime(jniCPtr, date);
    }

	/** Returns geoid seperation
     */
    public int getGeoidSep() {
        return getGeoidSep(jniCPtr);
    }

    /** Sets geoid seperation
     */
    public void setGeoidSep(int GeoidSep) {
        setGeoidSep(jniCPtr, GeoidSep);
    }

    /** Returns the number of satellites that are visible.
     */
    public short getNoSatsInView() {
        return getNoSatsInView(jniCPtr);
    }

    /** Sets the number of satellites that are visible.
     */
    public void setNoSatsInView(short noSatsInView) {
        setNoSatsInView(jniCPtr, noSatsInView);
    }

    public boolean isExtraPolated() {
        return isExtraPolated(jniCPtr);
    }

    public void setIsExtraPolated(boolean isExtraPolated) {
        setIsExtraPolated(jniCPtr, isExtraPolated);
    }

    public Position getExtraPolatedPos() {
        long posPtr = getExtraPolatedPos(jniCPtr);

        if (posPtr == 0)
            return null;

        // Wrapped without ownership and without caching, so a new wrapper is made on every call
        // and the native side frees the memory.
        return new Position(posPtr, false);
    }

    public void setExtraPolatedPos(Position pos) {
        long posPtr = Position.getCPtr(pos);
        setExtraPolatedPos(jniCPtr, posPtr);
    }

    public int getExtraPolatedVelocity() {
        return getExtraPolatedVelocity(jniCPtr);
    }

    public void setExtraPolatedVelocity(int extraPolatedVelocity) {
        setExtraPolatedVelocity(jniCPtr, extraPolatedVelocity);
    }

    public int getExtraPolatedCourse() {
        return getExtraPolatedCourse(jniCPtr);
    }

    public void setExtraPolatedCourse(int extraPolatedCourse) {
        setExtraPolatedCourse(jniCPtr, extraPolatedCourse);
    }

    @Override
    public String toString() {
        // Throws NullPointerException if either position pointer is 0, since the getters return
        // null then.
        String s = String
                .format( "Geo position:\n"
                        +"    Longitude  :     %10d\n"
                        +"    Latitude  :     %10d\n"
                        +"Mercator position:\n"
                        +"    X  :     %10d\n"
                        +"    Y  :     %10d\n\n"
                        +"Altitude           : %3d\n"
                        +"Course             : %3d\n"
                        +"Velocity           : %3d\n"
                        +"Quality            : %3d\n"
                        +"Fix                : %3d\n"
                        +"No of satellites   : %3d\n"
                        +"Satellites in view : %3d\n",
                      getGPSPosition().getLongitude(),
                      getGPSPosition().getLatitude(),
                      getGPSPositionMerc().getX(),
                      getGPSPositionMerc().getY(),
                      getAltitude(),
                      getCourse(),
                      getVelocity(),
                      getQuality(),
                      getFix(),
                      getNoSats(),
                      getNoSatsInView());
        return s;
    }

    /** Sets time
     *
     * @param time
     *      The time to set.
     */
    public void setTime(int time) {
        setTime(jniCPtr, time);
    }

	/** Sets date
     *
     * @param date
     *      The date to set.
     */
    public void setDate(int date) {
        setDate(jniCPtr, date);
    }

    /** Internal constructor for JNI use.
     *
     * @param pointer
     *  Native pointer.
     *
     * @param ownerShip
     *  True if Java is responsible for freeing the native object.
     */
    public GPSData(long pointer, boolean ownerShip)
    {
        super(pointer, ownerShip);
    }

	@Override
	native long createInstance();
	static native long getNativeSize();
	@Override
	native void deleteInstance(long jniCPtr);

	private static native long getGPSPosition(long jniCPtr);
    private static native long getGPSPositionMerc(long jniCPtr);
    private static native int getAltitude(long jniCPtr);
    private static native int getVelocity(long jniCPtr);
    private static native int getCourse(long jniCPtr);
    private static native int getQuality(long jniCPtr);
    private static native short getNoSats(long jniCPtr);
    private static native long getDate(long jniCPtr);
    private static native long getTime(long jniCPtr);
    private static native void setGPSPosition(long jniCPtr, long geoRoadPos);
    private static native void setGPSPositionMerc(long jniCPtr, long geoRoadPos);
    private static native void setAltitude(long jniCPtr, int value);
    private static native void setVelocity(long jniCPtr, int value);
    private static native void setCourse(long jniCPtr, int value);
    private static native void setQuality(long jniCPtr, int value);
    private static native void setNoSats(long jniCPtr, short value);
    private static native short getFix(long jniCPtr);
    private static native void setFix(long jniCPtr, short value);
    private static native int getGeoidSep(long jniCPtr);
    private static native void setGeoidSep(long jniCPtr, int geoidSep);
    private static native short getNoSatsInView(long jniCPtr);
    private static native void setNoSatsInView(long jniCPtr, short NoSatsInView);

    private static native boolean isExtraPolated(long jniCPtr);
    private static native void setIsExtraPolated(long jniCPtr, boolean is_extra_polated);

    private static native long getExtraPolatedPos(long jniCPtr);
    private static native void setExtraPolatedPos(long jniCPtr, long position);

    private static native int getExtraPolatedVelocity(long jniCPtr);
    private static native void setExtraPolatedVelocity(long jniCPtr, int superLeiteVelocity);

    private static native int getExtraPolatedCourse(long jniCPtr);
    private static native void setExtraPolatedCourse(long jniCPtr, int superLeiteCourse);

    private static native void setTime(long jniCPtr, long time);
    private static native void setDate(long jniCPtr, long date);
}
