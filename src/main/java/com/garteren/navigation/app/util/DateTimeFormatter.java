/*
 * Turns dates, second counts and meter distances into display strings. Clock times go through
 * shared static SimpleDateFormat instances, and the 12- or 24-hour pattern is chosen from the
 * device setting read through Application.getContext(). Distance text is delegated to
 * NavigationSDK along with the locale's decimal separator. The time-span methods come in
 * value/unit pairs that share a threshold, so a caller showing a value and its unit for the same
 * seconds gets a number that matches its label.
 */
package com.garteren.navigation.app.util;

import android.content.Context;
import android.text.format.DateFormat;

import com.garteren.navigation.app.Application;
import com.garteren.navigation.app.R;
import com.garteren.navigation.sdk.NavigationException;
import com.garteren.navigation.sdk.NavigationSDK;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Static access to predefined time and distance formatters.
 *
 */

public class DateTimeFormatter {

    private static SimpleDateFormat simpleDateFormatterMetric = new SimpleDateFormat("HH:mm");
    private static SimpleDateFormat simpleDateFormatterUS = new SimpleDateFormat("hh:mm");
    /**
     * Fixed to Locale.US so the marker is always "AM" or "PM" whatever the device language; the
     * other three patterns use the default locale.
     */
    private static SimpleDateFormat simpleDateFormatterUSUnit = new SimpleDateFormat("a", Locale.US);
    private static SimpleDateFormat simpleDateFormatterRegistration = new SimpleDateFormat("dd.MM.yyyy");

    public static String formatTime(Date time) {
        String result = "";
        if (time == null)
            return result;

        // In 12-hour mode the "hh" pattern is used, so 15:20 prints as "03:20"; formatTimeUnit
        // supplies the AM/PM marker separately.
        if (!DateFormat.is24HourFormat(Application.getContext()))
            return simpleDateFormatterUS.format(time);
        else
            return simpleDateFormatterMetric.format(time);
    }

    public static String formatTimeUnit(Date time) {
        String result = "";
        if (time == null)
            return result;

        // Gives the marker only in 12-hour mode; in 24-hour mode the empty string lets callers
        // append the result unconditionally.
        if (!DateFormat.is24HourFormat(Application.getContext()))
            return simpleDateFormatterUSUnit.format(time);
        else
            return result;
    }

    public static String formatTimeFromTimeSpan(long seconds) {
        return formatTimeFromTimeSpan(seconds, false);
    }

    public static String formatTimeFromTimeSpan(long seconds, boolean separatedDayinUnit) {
        Calendar calendar = Calendar.getInstance();
        // The result is the wall-clock time that many seconds from now; e.g. at 14:50, 1800
        // seconds gives "15:20", or "03:20 PM" with the flag in 12-hour mode. The long is narrowed
        // to int before adding.
        calendar.add(Calendar.SECOND, (int)seconds);

        String result = formatTime(calendar.getTime());
        if (separatedDayinUnit)
            result += " " + formatTimeUnit(calendar.getTime());
        return result;
    }

    public static String formatDistance(long meters, boolean metric) {
        return formatDistance(meters, metric, false, "");
    }

    public static String formatDistance(long meters, boolean metric, boolean isLongUnit, String unit) {
        DecimalFormat free = (DecimalFormat) DecimalFormat.getInstance();
        // The separator comes from the default locale's number format, so the SDK string follows
        // the local comma or point convention.
        char charDecimalSeparator = free.getDecimalFormatSymbols().getDecimalSeparator();
        try {
            // SDK failures are swallowed and produce an empty string; meters is narrowed to int
            // here.
            return NavigationSDK.getLocalizedDistanceString((int)meters, metric, isLongUnit, unit, charDecimalSeparator);
        } catch (NavigationException e) {
        }

        return "";
    }

    public static String formatNowDistance(long meters, boolean isLongUnit, String unit) {
        // Always passes metric=true.
        return formatDistance(meters, true, isLongUnit, unit);
    }

    public static String formatTimeSpan(long seconds) {
        // Fractional days are used for display and whole days only to pick the branch; e.g. 90000
        // s gives days_ 1 and prints "1.0" (1.04 at one decimal).
        double days = seconds / (double)60 / (double)60 / (double)24;
        long days_ = TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (days_ * 24);
        // Minutes within the current hour: total minutes minus whole hours times 60; e.g. 3700 s
        // gives 61 - 60 = 1, so hours 1 and the output "1:01".
        long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        String timestring = "";
        if (days_ >= 1) {
            timestring = String.format("%.1f", days);
        }
        else {
            timestring = String.format("%d:%02d", hours, minutes);
        }

        return timestring;
    }

    /**
     *
     * @param seconds Time in seconds
     * @param instances Context used to load the unit strings
     * @return Returns days or hours for times in seconds
     */
    public static String formatTimeSpanWithoutValue(long seconds, Context instances) {
        double days = seconds / (double)60 / (double)60 / (double)24;

        String timestring = "";
        // Same 86400-second threshold as formatTimeSpan, so this returns the days label exactly
        // when that method prints fractional days, and the hours label when it prints h:mm.
        if (days >= 1) {
            timestring = instances.getResources().getString(R.string.unit_days);
        }
        else {
            timestring = instances.getResources().getString(R.string.unit_hours);
        }
        return timestring;
    }

    public static String formatTimeSpanInMinutesAndHoursValue(long seconds) {
        long hours = seconds / 60 / 60;
        // The remainder after whole hours, in minutes; e.g. 3725 s gives hours 1 and minutes 2,
        // shown as "1:02", while 125 s gives just "2".
        long minutes = seconds % 3600 / 60;

        String timestring = "";
        if (seconds >= 3600) {
            timestring = String.format("%d:%02d", hours, minutes);
        } else {
            timestring = String.format("%d", minutes);
        }
        return timestring;
    }

    public static String formatTimeSpanInSecondsAndMinutesAndHoursValue(long seconds) {
        String timestring = "";
        // Below one minute the raw seconds are printed, e.g. 45 gives "45"; the unit counterpart
        // switches at the same 60-second threshold.
        if (seconds >= 60)
            timestring = formatTimeSpanInMinutesAndHoursValue(seconds);
        else {
            timestring = String.format("%d", seconds);
        }
        return timestring;
    }

    public static String formatTimeSpanInMinutesAndHoursUnit(long seconds, Context instances) {
        String timestring = "";
        // Mirrors formatTimeSpanInMinutesAndHoursValue: 3600 s and above is labelled hours,
        // anything below is labelled minutes.
        if (seconds >= 3600) {
            timestring = instances.getResources().getString(R.string.unit_hours);
        }
        else {
            timestring = instances.getResources().getString(R.string.unit_minutes);
        }
        return timestring;
    }

    public static String formatTimeSpanInSecondsAndMinutesAndHoursUnit(long seconds, Context instances) {
        String timestring = "";
        if (seconds >= 60) {
           timestring = formatTimeSpanInMinutesAndHoursUnit(seconds, instances);
        }
        else {
            timestring = instances.getResources().getString(R.string.unit_seconds);
        }
        return timestring;
    }

    public static int roundToNextX(double inputValue, int toNext) {
        // Rounds to the nearest multiple of toNext, with halves rounding up; e.g. with 5, 17 gives
        // 3.4 → 3 → 15 and 18 gives 3.6 → 4 → 20.
        return (int)(Math.round(inputValue / toNext) * toNext);
    }

    public static String formatCurrentDateForRegistration() {
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();

        // Day and month are zero-padded, the year has four digits, and the parts are separated by
        // points.
        return simpleDateFormatterRegistration.format(currentDate);
    }
}
