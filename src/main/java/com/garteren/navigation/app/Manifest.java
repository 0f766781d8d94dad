/*
 * Holds one string constant naming the C2D_MESSAGE permission.
 */
package com.garteren.navigation.app;

public final class Manifest
{

    public static final class permission
    {

        public static final String C2D_MESSAGE = "com.garteren.navigator.app.permission.C2D_MESSAGE";
    }

}
