/*
 * Converts between metric and mile/foot units and builds unit strings for display. Distance and
 * speed localisation goes through NavigationSDK and falls back to the metric input. Speed
 * conversion asks the Kernel's country model whether the current country code uses miles. The feet
 * helpers parse and print feet-and-inches values.
 */
package com.garteren.navigation.app.util;

import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;
import com.garteren.navigation.segin.Kernel;

import java.text.DecimalFormat;

/**
 * Helpers to convert metrics to miles and feet.
 *
 */

public class MetricFormatter {
    /**
     * Miles per meter; kmToMiles multiplies by 1000 to get miles per kilometre.
     */
    private static final double METERTOMILES = 0.0006213699816726148;

    public static double localizedUnitToKm(int value) {
        // Multiplies by 1.609, e.g. 10 gives 16.09.
        return 1.609 * value;
    }

    public static double localizedDistance(double metervalue) {
        return getLocalizedUnitValue(0, false, metervalue);
    }


    public static double localizedVelocity(double metervalue) {
        return getLocalizedUnitValue(2, true, metervalue);
    }

    protected static double getLocalizedUnitValue(int type, boolean isVelocity, double metricValue) {

        try {
            // Delegates only when the SDK reports a metric setting above zero; otherwise, and when
            // the SDK throws, the metric value passes through unchanged.
            if (NavigationSDK.getMetric() > 0) {
                return NavigationSDK.getLocalizedUnitValue(type, isVelocity, metricValue);
            }
        } catch (NavigationException e) {
        }
        return metricValue;
    }

    public static String feetFractionizer(double localizedValue) {
        String retValue = "";
        int feet = (int) localizedValue;
        // The fractional feet become rounded inches; e.g. 5.5 gives 5 ft and 0.5*12+0.5 = 6.5 → 6,
        // so "5ft 6in"; with zero inches only "5ft" is returned.
        int inch = (int) ((localizedValue - feet) * 12 + 0.5);
        retValue = feet + "ft";
        if (inch > 0) {
            retValue = retValue + " " + inch + "in";
        }
        return retValue;
    }

    public static double feetToDouble(String feetString) {
        double value = 0.0;

        // Accepts only digits, a dash and optional digits, such as "5-6" for 5 feet 6 inches;
        // anything else yields 0.0.
        if (!feetString.matches("[0-9]+-[0-9]*")) {
            return 0.0;
        }

        if (feetString.endsWith("-")) {
            // A trailing dash means zero inches, so "5-" becomes "5-0" and parses to 5.0.
            feetString = feetString + "0";
        }

        String[] feetParts = feetString.split("-");
        if (feetParts.length == 2) {
            try {
                value = java.lang.Double.valueOf(feetParts[0].toString());
                // Inches are added as twelfths of a foot: "5-6" gives 5 + 6/12 = 5.5.
                value += (java.lang.Double.valueOf(feetParts[1].toString()) / 12);
            }
            catch(NumberFormatException e) {
                return value;
            }
        }



        return value;
    }

    public static int convertVelocityToCurrentCountryUnit(int currentVelocity, boolean roundToNext5) {
        int convertedCurrentVelocity = currentVelocity;

        // Converts only when the country of the current navigation information uses miles;
        // otherwise the km/h value is returned as given.
        if (Kernel.getInstance().getCountryModel().countryUsesMiles(
                Kernel.getInstance().getGuidanceInfoService().getNavigationInformation().getCountryCode())) {
            // convert km/h into mph.
            convertedCurrentVelocity = (int)kmToMiles(convertedCurrentVelocity);

            if (roundToNext5) {
                // E.g. 100 km/h becomes 62 mph after truncation, then 62/5 = 12.4 rounds to 12,
                // giving 60.
                convertedCurrentVelocity = DateTimeFormatter.roundToNextX(convertedCurrentVelocity, 5);
            }
        }

        return  convertedCurrentVelocity;
    }

    public static String buildProfileMetricString(boolean isUS,
                                                  double metricValue, double nonMetricValue,
                                                  String metricString, boolean lineBreaks, boolean shorterText) {

        // At most two decimals and no trailing zeros, e.g. 3.456 → "3.46" and 2.50 → "2.5".
        DecimalFormat free = new DecimalFormat("###.##");
        String nonMetricStringResult = free.format(nonMetricValue);
        String metricStringResult = free.format(metricValue);

        if (isUS) {
            if (lineBreaks) {
                if (shorterText) {
                    // In this branch metricValue goes to feetFractionizer and nonMetricValue is
                    // labelled "m"; e.g. 13.5 and 4.11 give "13ft 6in (4.11 m)", or "13ft 6in,
                    // 4.11 m" with shorterText.
                    return feetFractionizer(metricValue) + ", " + nonMetricStringResult + " " + "m";
                }
                return feetFractionizer(metricValue) + " (" + nonMetricStringResult + " " + "m)";
            }
            else {
                if (shorterText) {
                return metricStringResult + " " + metricString + ", " + nonMetricStringResult + " " + "t";
                }
                // Without line breaks both numbers print as decimals: the first with the caller's
                // unit string, the second suffixed with "t".
                return metricStringResult + " " + metricString + " (" + nonMetricStringResult + " " + "t" + ")";
            }

        }

        // Outside the US branch only the first value with the caller's unit string is shown, e.g.
        // "4.11 m".
        return metricStringResult + " " + metricString;
    }

    public static double kmToMiles(int km) {
        return ((km * METERTOMILES) * 1000);
    }

}
