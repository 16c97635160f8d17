package com.garnovo.ht6000api.ht6000;

/**
 * Probe attenuation; the A_CC names are current clamps.
 */
public enum AttenuationFactor {
    X1, X10, X100, X1000, X10000, X20, X10A_CC65, X100A_CC65, X100A_CC650, X1000A_CC650, X100A_CC1100, X1000A_CC1100
}
