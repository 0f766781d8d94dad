/*
 * Converts an Android Location into the SDK's GPSData. Both getGPSData variants build position,
 * altitude, course, speed, satellites, quality and fix through toGpsData. The first sets time and
 * date from the integers the caller supplies. The second derives them from the location's own fix
 * time.
 */
package com.garteren.navigation.segin;

import android.location.Location;
import android.support.annotation.NonNull;

import com.garteren.navigation.sdk.GPSData;
import com.garteren.navigation.sdk.GeoPosition;

import java.util.Calendar;

public class GPSConverter {

    private static final int MAX_QUALITY = 100;

    public static GPSData getGPSData (Location location, int systemTime, int systemDate){
        GPSData data = toGpsData(location);
        data.setTime(systemTime);
        data.setDate(systemDate);
        return data;
    }
    public static GPSData getGPSData (Location location){
        GPSData data = toGpsData(location);

        Calendar calendar = Calendar.getInstance();
        // Uses the fix time reported by the Location, not the device clock.
        calendar.setTimeInMillis(location.getTime());
        data.setDateAndTime(calendar);
        return data;
    }

    @NonNull
    private static GPSData toGpsData(Location location) {

        GeoPosition geoPosition = new GeoPosition();
        geoPosition.setLatitude(location.getLatitude());
        geoPosition.setLongitude(location.getLongitude());

        GPSData data = new GPSData();
        data.setAltitude((int)location.getAltitude());
        data.setCourse(convertDirection(location.getBearing()));
        data.setGPSPosition(geoPosition);
        // Speed comes in m/s and is stored as whole km/h: 10 m/s becomes 36.
        data.setVelocity((int)(location.getSpeed() * 3.6f));
        if(location.getExtras() != null && location.getExtras().containsKey("satellites")) {
            // Set only when the provider supplies a "satellites" extra; otherwise left as
            // GPSData's default.
            data.setNoSatsInView((short) location.getExtras().getInt("satellites"));
        }
        data.setQuality(calculateQuality(location));
        // Every converted location is marked as having a fix.
        data.setFix((short) 1);
        return data;
    }

    private static int calculateQuality(Location location){

        /**
         * As long as there is no real accuracy (but a value that estimates quality) calculate the gps strength value by:
         *  below 10 == MAX_QUALITY -> Optimal quality.
         *  above 100 == 0 -> Worst quality.
         */
        if(location.getAccuracy() < 10)
            return MAX_QUALITY;
        if(location.getAccuracy() > 100)
            return 0;

        // Example: accuracy 50 gives 100 - (50 - 10) = 60. From 10 to 100 the result falls from
        // 100 to 10, and it then drops to 0 above 100.
        return MAX_QUALITY - (int)((location.getAccuracy() * (MAX_QUALITY / 100.0f)) - 10);

    }

    /**
     * Turns a clockwise compass bearing into a counter-clockwise angle with east at 0. North 0
     * gives 450, wrapped to 90; east 90 gives 360, wrapped to 0; and the fraction is cut first.
     */
    private static int convertDirection (float bearing){
        //Convert the clockwise bearing into a counter clockwise angle
        int convertedBearing = 360 - (int)bearing;
        //shift by 90 degrees and wrap into range
        convertedBearing += 90;
        if(convertedBearing >= 360)
            convertedBearing -= 360;

        return convertedBearing;
    }
}
