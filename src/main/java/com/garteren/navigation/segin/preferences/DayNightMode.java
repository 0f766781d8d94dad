package com.garteren.navigation.segin.preferences;

/**
 * Enumeration for available day night modes.
 */
public enum DayNightMode
{
    /**
     * The strings passed here are what gets stored, so renaming one breaks reading back values
     * already saved.
     */
    DAY("Day"), NIGHT("Nightly"), AUTO("Auto");
    private String value;
    
    private DayNightMode(String value)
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
    public static DayNightMode getFromValue(final String value)
    {
        // A null value throws here; any unmatched string falls back to AUTO rather than failing.
        if(value.equals(DAY.getValue()))
        {
            return DAY;
        }
        else if(value.equals(NIGHT.getValue()))
        {
            return NIGHT;
        }
        else if(value.equals(AUTO.getValue()))
        {
            return AUTO;
        }
        else
        {
            return AUTO;
        }
    }
};
