/*
 * Formats volts as V, or as mV below 1 V, so 0.25 reads "250 mV".
 */
package com.garnovo.ht6000api.format;

public final class VoltageFormatter {
    public static String formatVoltage(double voltage, int decimals) {
        return UnitFormatter.formatScaled(voltage, new String[]{"V", "mV"}, 1000.0D, decimals);
    }
}
