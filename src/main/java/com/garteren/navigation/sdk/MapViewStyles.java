package com.garteren.navigation.sdk;

/** The icon styles of a map layer, built by the native code. */
public class MapViewStyles {
}
