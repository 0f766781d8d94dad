/*
 * Maps the integer POI warner type codes that POIWarnerInfo.getType() returns to enum constants,
 * and back through getValue().
 */
package com.garteren.navigation.app.controls;

public enum POIWarnerType
{
	SPEED_LIMIT (0),
	RED_LIGHT (1),
	SPEED_AND_RED_LIGHT (2),
	NONE (3),
	ZONE (4);

	private int value;

	private POIWarnerType(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}
	
	/**
	 * Checks each listed code in turn and falls back to NONE for any code not listed, e.g. 7.
	 */
	public static POIWarnerType getFromValue(int value)
	{
		if (value == SPEED_LIMIT.getValue())
		{
			return SPEED_LIMIT;
		}
		else if (value == RED_LIGHT.getValue())
		{
			return RED_LIGHT;
		}
		else if (value == SPEED_AND_RED_LIGHT.getValue())
		{
			return SPEED_AND_RED_LIGHT;
		}
		else if (value == ZONE.getValue())
		{
			return ZONE;
		}
		else
		{
			return NONE;
		}
	}
}
