package com.garteren.navigation.sdk;

/** The parts of a town name (e.g. the STOCKMAL_TOWN_TYPE), built by the native code. */
public class ParseTownNameResult {
}
