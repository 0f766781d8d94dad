package com.garteren.navigation.sdk;

/** The state of the buddy alerts at a position, built by the native code. */
public class BuddyAlertState {
}
