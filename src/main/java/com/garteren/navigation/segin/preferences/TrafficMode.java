/*
 * Maps each traffic mode to a fixed string and back. getFromValue matches by exact, case-sensitive
 * equality and returns UNKNOWN for any other string.
 */
package com.garteren.navigation.segin.preferences;

public enum TrafficMode
{
    UNKNOWN("Unknown"),
    ONLINE_TRAFFIC("Online_Traffic"),
    SIM_FILE_TRAFFIC("Simulation_File_Traffic");

    private String value;

    TrafficMode(String v){
	this.value = v;
    }
    
    public String getValue(){
	return value;
    }
    
    /**
     * v must be non-null, because equals is called on it.
     */
    public static TrafficMode getFromValue(String v){
	if (v.equals(ONLINE_TRAFFIC.getValue())){
	    return TrafficMode.ONLINE_TRAFFIC;
	}
	else if (v.equals(SIM_FILE_TRAFFIC.getValue())){
	    return TrafficMode.SIM_FILE_TRAFFIC;
	}
	
	return TrafficMode.UNKNOWN;
    }
}
