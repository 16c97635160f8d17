/*
 * Takes hertz, scales it to GHz and lets formatScaled step down with two decimals.
 */
package com.garnovo.ht6000api.format;

public final class FrequencyFormatter {
    public static String formatFrequency(double value) {
        return formatFrequencyValue(value, 2);
    }

    private static String formatFrequencyValue(double value, int decimal) {
        value /= 1000.0D;
        // 2500 Hz becomes 2.5e-6 GHz, then after three ×1000 steps it reads 2.5 kHz.
        return UnitFormatter.formatScaled(value / 1000.0D / 1000.0D, new String[]{"GHz", "MHz", "kHz", "Hz"}, 1000.0D, 2);
    }
}
