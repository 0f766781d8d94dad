package com.garteren.navigation.app;

public class NMEAParser
{
    private int time;
    private int date;

    public NMEAParser()
    {
        time = 0;
        date = 0;
    }
    
    /**
     * Parses this GPRMC NMEA sentence
     * Time field 1 example [HHMMSS.MSS]: "032801.552"
     * Date field 9 example [DDMMYY]: "270709"
     */
    public boolean parseGPRMC(String data)
    {
        if(data == null)
           return false;
        
        String[] tokens = data.split(",");

        if(tokens.length == 0) return false;
        // Only GPRMC sentences are accepted; other talkers such as $GNRMC are rejected.
        if(! tokens[0].equals("$GPRMC")) return false;
        
        // do parsing if tokens are present
        if(tokens.length > 9)
        {
            try
            {
                // truncate field 1 digits to HHMMSS and append two trailing 0s
                time = Integer.parseInt(tokens[1].substring(0, 6)) * 100;
                // For example, "270709" gives 270709; the leading zero of a day is lost as an int.
                date = Integer.parseInt(tokens[9].substring(0, 6));
            }
            catch (Exception e)
            {
                // Any parse failure, including a field shorter than six characters, resets both
                // values to 0.
                time = 0;
                date = 0;
                return false;
            }
        }
        else
        {
            // A sentence with 9 or fewer fields has no date; both values are reset to 0.
            time = 0;
            date = 0;
            return false;
        }
        
        return true;
    }
    
    public int   getGPSTime()
    {
        return time;
    }
    
    public int   getGPSDate()
    {
        return date;
    }
    
}
