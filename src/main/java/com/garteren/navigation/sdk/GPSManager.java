/*
 * Lazily created singleton that feeds positions to native navigation and reads them back. A GPS
 * device or simulation file is opened and closed through native calls on this instance's pointer.
 * pushLocation converts an Android Location into a GPSData record (km/h speed, course, quality,
 * UTC date and time) before passing its pointer to native code. getCurrentPosition wraps the
 * native current fix as a Java-owned GPSData.
 */
package com.garteren.navigation.sdk;

import android.location.Location;

import java.io.File;
import java.util.Calendar;

/** Class which collects and handles all GPS information.
 */
public class GPSManager extends NativeObject {

    private GPSManager()
    {
    }

    /** Returns the current position.
	 */
    public GPSData getCurrentPosition() throws NavigationException {
	    long position = getCurrentPositionJNI();
	    // A zero pointer means no position is available and is reported as null rather than as an
	    // exception.
	    if (position == 0)
	        return null;

	    return new GPSData(position, true);
    }

	static private GPSManager instance = null;

    static synchronized public GPSManager getInstance() {
        if (instance == null)
        {
            instance = new GPSManager();
        }

        return instance;
    }

    /** Opens the GPS device which supplies positions to the navigation functions.
	  */
	public void openGPSDevice(boolean replay) throws NavigationException {
		// No filename is passed here; the simulated variants differ only by supplying a file path,
		// and all three pass false for the push flag.
		openGPSDeviceJNI(jniCPtr, false,  replay, null);
	}

	public void openSimulatedGPSDevice(boolean replay, String filename) throws NavigationException {
        openGPSDeviceJNI(jniCPtr, false, replay, filename);
    }

	public void openSimulatedGPSDevice(boolean replay, File file) throws NavigationException {
        openGPSDeviceJNI(jniCPtr, false, replay, file.getAbsolutePath());
    }

	/** Deactivates a GPS device or ends a GPS file.
	 */
	public void closeGPSDevice() throws NavigationException {
		closeGPSDeviceJNI(jniCPtr);
	}

	/** Pushes a new location to the navigation
     *
     * @param location
     *      The gps location to push
     */
    public void pushLocation(Location location) {
        GPSData data = new GPSData();
        data.setAltitude((int) location.getAltitude());
        data.setCourse(toCourse(location));
        data.setGPSPosition(toPosition(location));
        data.setVelocity(toVelocity(location));
        if (location.getExtras()!=null)
        {
            if (location.getExtras().containsKey("satellites"))
                data.setNoSatsInView((short)location.getExtras().getInt("satellites"));
        }
        data.setQuality(toQuality(location));
        // Fix type is always 1, and the satellites-in-view count is set only when the extras carry
        // a "satellites" key.
        data.setFix((short)1);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(location.getTime());
        // setDateAndTime shifts this calendar to UTC before storing time and date, so c no longer
        // holds local time afterwards.
        data.setDateAndTime(c);

        pushGPSDataJNI(GPSData.getCPtr(data));
    }

    private static int toVelocity(Location location) {
        // The cast truncates: 2.9 m/s is 10.44 km/h and is stored as 10.
        return (int)(location.getSpeed() * 3.6f); //from m/s to km/h
    }

    private static GeoPosition toPosition(Location location) {
        GeoPosition position = new GeoPosition();
        position.setLongitude(location.getLongitude());
        position.setLatitude(location.getLatitude());
        return position;
    }

    private static int toQuality(Location location) {
        if(location.getAccuracy() < 10)
            return 100;

        if(location.getAccuracy() > 100)
            return 0;

        // Accuracy in metres maps linearly from 100 at 10 m down to 10 at 100 m; for example, 40 m
        // gives 100 - 30 = 70.
        return 100-(int)(1f*location.getAccuracy()-10);
    }

    private static int toCourse(Location location) {
        // converts the Android bearing into the navigation's course, wrapped to [0, 360)
        int course = 360-(int)location.getBearing()+90;

        // Example: bearing 0 gives 450, wrapped to 90; bearing 90 gives 360, wrapped to 0; bearing
        // 270 gives 180.
        if(course >= 360)
            course -= 360;

        return course;
    }

    private static native void openGPSDeviceJNI(long jniCPtr, boolean pushme, boolean mode, String filename) throws NavigationException;
    private static native void closeGPSDeviceJNI(long jniCPtr) throws NavigationException;
    private static native void pushNmeaJNI(String nmea);
    private static native long getCurrentPositionJNI() throws NavigationException;


	private static native void pushGPSDataJNI(long pos);

	@Override
	native long createInstance();
	static native long getNativeSize();
	@Override
	native void deleteInstance(long jniCPtr);
}
