/*
 * Formats seconds on the s/ms/us/ns ladder with no decimals, so 0.0004 reads "400 us".
 */
package com.garnovo.ht6000api.format;

public final class TimeFormatter {

    public static String formatTime(double time) {
        return formatTimeValue(time, 0);
    }

    private static String formatTimeValue(double time, int decimals) {
        return UnitFormatter.formatScaled(time, new String[]{"s", "ms", "us", "ns"}, 1000.0D, 0);
    }
}
