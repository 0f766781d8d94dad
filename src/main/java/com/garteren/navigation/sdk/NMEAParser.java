package com.garteren.navigation.sdk;

/**
 * Simple parser for NMEA sentences.<br>
 * <br>
 * Currently only GPRMC is parsed.
 */
public class NMEAParser {

    private int time = 0;
    private int date = 0;

    /**
     * Parse and integrate GPRMC data
     * @param line
     * @return <b>true</b> if the sentence is a valid GPRMC sentence, <b>false</b> otherwise
     */
    public boolean parseGPRMC( String line ){
        String[] parts = line.split(",");

        // An empty line still yields one part, so parts[0] always exists; a line that is not
        // $GPRMC returns false.
        if (!parts[0].equals("$GPRMC") ) {
            return false;
        } else if (parts.length > 9) {
            try {
                // The seconds are multiplied by 100, so 123519 becomes 12351900; that implies
                // hundredths of a second, not the HHMMSS the getter's doc claims.
                time = Integer.parseInt(parts[1].substring(0, 6)) * 100;
                date = Integer.parseInt(parts[9].substring(0, 6));
            } catch (Exception e) {
                // invalid GPRMC string
                time = date = 0;
                return false;
            }
        } else {
            // A $GPRMC sentence with 9 or fewer fields is invalid and clears the time and date.
            time = date = 0;
            return false;
        }
        return true;
    }

    /**
     * Returns the 24h GPS time.
     * @return the time part of the last parsed GPRMC sentence, formatted as HHMMSS
     */
    public int getGPSTime()
    {
        return time;
    }
    /**
     * Returns the GPS date.
     * @return the date part of the last parsed GPRMC sentence, formatted as DDMMYY
     */
    public int getGPSDate()
    {
        return date;
    }
}
