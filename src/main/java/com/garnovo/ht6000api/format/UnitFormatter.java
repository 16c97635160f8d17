/*
 * Scales a value by steps of 1000 down a ladder of unit names until its magnitude reaches 1 or the
 * last unit is reached. It then prints it with up to the given number of decimals, rounding half
 * up.
 */
package com.garnovo.ht6000api.format;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class UnitFormatter {
    /**
     * Input is taken in GSa, so 0.5 reads "500 MSa".
     */
    public static String formatSampleRate(double value) {
        return formatScaled(value, new String[]{"GSa", "MSa", "KSa", "Sa", "mSa"}, 1000.0, 2);
    }

    public static String formatScaled(double value, String[] units, double scale, int decimals) {
        // step down to smaller units until the value is at least 1
        int unitIndex;
        // Values of 1 or more keep the first unit however large they are. Zero never reaches 1, so
        // it ends on the last unit.
        for (unitIndex = 0; Math.abs(value) < 1.0D && unitIndex < units.length - 1; ++unitIndex) {
            value *= 1000.0D;
        }

        // Two decimals give "#.##", which drops trailing zeros, so 1.50 prints "1.5".
        StringBuilder pattern = new StringBuilder("#");
        if (decimals > 0) {
            pattern.append(".");

            for (int i = 0; i < decimals; ++i) {
                pattern.append("#");
            }
        }

        DecimalFormat format = new DecimalFormat(pattern.toString());
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value) + " " + units[unitIndex];
    }

    public static String formatCurrent(double value, int decimal) {
        // Amps are turned into kA first: 0.25 A becomes 0.00025, then 0.25 and then 250, which
        // reads "250 mA".
        return formatScaled(value / 1000.0D, new String[]{"kA", "A", "mA"}, 1000.0D, decimal);
    }
}
