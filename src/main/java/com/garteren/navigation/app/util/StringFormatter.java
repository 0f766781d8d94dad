/*
 * Keeps the part of a street name before the first "/", "(", "{" or "[", so "Main St (B1)" gives
 * "Main St " with its trailing space; a name made only of delimiters is returned unchanged.
 */
package com.garteren.navigation.app.util;

public class StringFormatter {
    public static String formatStreetName(String streetName) {
        String [] parts = streetName.split("[/({\\[]");
        if (parts.length> 0) {
            return parts[0];
        }
        return streetName;
    }
}
