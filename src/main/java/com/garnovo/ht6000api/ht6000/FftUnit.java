package com.garnovo.ht6000api.ht6000;

/**
 * Vertical unit of the FFT spectrum.
 */
public enum FftUnit {
    Vrms, dBrms
}
