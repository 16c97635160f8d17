/*
 * Multiplies a volts-per-division value by the probe's attenuation multiplier. The per-division
 * value comes from a 12-entry table of 2 mV to 10 V in 1-2-5 steps, indexed by the
 * VoltsPerDivision ordinal, so that enum must keep the table's order.
 */
package com.garnovo.ht6000api.format;

import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

public final class VoltsScale {
    private static double[] voltsPerDivisionValues = new double[]{0.002D, 0.005D, 0.01D, 0.02D, 0.05D, 0.1D, 0.2D, 0.5D, 1.0D, 2.0D, 5.0D, 10.0D};

    public static double getFullScale(VoltsPerDivision voltsPerDivison, AttenuationFactor attenuationFactor) {
        double value = voltsPerDivisionValues[voltsPerDivison.ordinal()];
        int attVal = 1;
        // Factors named by their leading multiplier share its value. X1 and any factor not listed
        // keep 1.
        switch(attenuationFactor) {
            case X10:
            case X10A_CC65:
                attVal = 10;
                break;
            case X100:
            case X100A_CC65:
            case X100A_CC650:
            case X100A_CC1100:
                attVal = 100;
                break;
            case X1000:
            case X1000A_CC650:
            case X1000A_CC1100:
                attVal = 1000;
                break;
            case X10000:
                attVal = 10000;
                break;
            case X20:
                attVal = 20;
        }

        // Worked example: 0.5 V per division at X10 gives 5.0, and at X20 gives 10.0.
        return value * attVal;
    }
}
