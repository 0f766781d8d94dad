/*
 * Shortens a street name made of "/"- or "#"-separated parts and changes "#" to "/". With shorten,
 * three or more parts collapse to the first and last, and anything from "[" on is cut, so "A/B/C
 * [x]" gives "A/C ". useFirstPartOnly then returns only the text before the first "/", here "A".
 */
package com.garteren.navigation.app.util;

public class StringUtils {
    public static String compactifyAndNormalizeStreetName(String streetname, boolean shorten, boolean useFirstPartOnly) {
        String[] parts = streetname.split("/");
        String ret = streetname;
        if (shorten) {
            if (parts.length > 2) {
                ret = parts[0] + "/" + parts[parts.length-1];
            }
            parts = ret.split("#");
            if (parts.length > 2) {
                ret = parts[0] + "/" + parts[parts.length-1];
            }
            int square = ret.indexOf('[');
            if (square > -1) {
                ret = ret.substring(0, square);
            }
        }

        ret = ret.replace('#', '/');

        if (useFirstPartOnly) {
            parts = ret.split("/");
            return parts[0];
        }

        return ret;
    }
}
