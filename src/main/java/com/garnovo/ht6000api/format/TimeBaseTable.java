/*
 * Converts TimeBase constants to seconds through a table of 36 values from 2 ns to 1000 s in 1-2-5
 * steps, indexed by ordinal. It converts back by a linear search. Both directions rely on TimeBase
 * declaring its constants in the same order as the table.
 */
package com.garnovo.ht6000api.format;

import com.garnovo.ht6000api.ht6000.TimeBase;

public final class TimeBaseTable {
    private static double[] timeBaseValues = new double[]{2.0E-9D, 5.0E-9D, 1.0E-8D, 2.0E-8D, 5.0E-8D, 1.0E-7D, 2.0E-7D, 5.0E-7D, 1.0E-6D, 2.0E-6D, 5.0E-6D, 1.0E-5D, 2.0E-5D, 5.0E-5D, 1.0E-4D, 2.0E-4D, 5.0E-4D, 0.001D, 0.002D, 0.005D, 0.01D, 0.02D, 0.05D, 0.1D, 0.2D, 0.5D, 1.0D, 2.0D, 5.0D, 10.0D, 20.0D, 50.0D, 100.0D, 200.0D, 500.0D, 1000.0D};

    public static double getSeconds(TimeBase timeBase) {
        return timeBaseValues[timeBase.ordinal()];
    }

    public static TimeBase fromSeconds(double seconds) {
        int index = 0;

        int matches;
        int foundIndex;
        while(true) {
            double[] values = timeBaseValues;
            if(index >= values.length) {
                foundIndex = -1;
                break;
            }

            // finite values are compared with a small tolerance
            double candidate = values[index];
            boolean candidateIsNaN = Double.isNaN(candidate);
            // The tolerance is absolute, so 2.5e-9 lies 5e-10 from 2e-9 and matches it. NaN or
            // infinite input never matches.
            if(!candidateIsNaN && !Double.isNaN(seconds) && !Double.isInfinite(candidate) && !Double.isInfinite(seconds) && Math.abs(candidate - seconds) < 1.0E-9D) {
                matches = 1;
            } else {
                matches = 0;
            }

            if(matches != 0) {
                foundIndex = index;
                break;
            }

            ++index;
        }

        // The first match wins; null comes back when nothing lies within 1e-9.
        return foundIndex == -1?null:TimeBase.values()[foundIndex];
    }
}
