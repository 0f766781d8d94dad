package com.garteren.navigation.segin.preferences;

/**
 * Enumeration for available gps modes.
 */
public enum GPSMode
{
    /**
     * These strings are the stored form; UNKNOWN is only produced as the fallback.
     */
    UNKNOWN("Unknown"), REAL_GPS_NMEA("Real_Gps_Nmea"), REAL_GPS_LOCATION("Real_Gps_Location"), SIM_FILE_NMEA("Simulation_File_Nmea"), SIM_FILE_LOCATION("Simulation_File_Location"), SIM_REMOTE("Simulation_Remote");
    private String value;
    
    private GPSMode(String value)
    {
        this.value = value;
    }
    
    /**
     * Returns the value of the mode so it can be saved as string.
     * 
     * @return The mode's value.
     */
    public String getValue()
    {
        return value;
    }
    
    /**
     * Creates a mode from its string value.
     * 
     * @param value The string value to map.
     * @return The corresponding mode.
     */
    public static GPSMode getFromValue(final String value)
    {
        // A null value throws here; any string matching no mode, including "Unknown", maps to
        // UNKNOWN.
        if(value.equals(REAL_GPS_NMEA.getValue()))
        {
            return REAL_GPS_NMEA;
        }
        else if(value.equals(REAL_GPS_LOCATION.getValue()))
        {
            return REAL_GPS_LOCATION;
        }
        else if(value.equals(SIM_FILE_NMEA.getValue()))
        {
            return SIM_FILE_NMEA;
        }
        else if(value.equals(SIM_FILE_LOCATION.getValue()))
        {
            return SIM_FILE_LOCATION;
        }
        else if(value.equals(SIM_REMOTE.getValue()))
        {
            return SIM_REMOTE;
        }
        else
        {
            return UNKNOWN;
        }
    }

};
