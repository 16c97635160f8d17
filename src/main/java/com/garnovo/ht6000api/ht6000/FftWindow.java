package com.garnovo.ht6000api.ht6000;

/**
 * FFT window; the ordinal is the window code of the native FFT.
 */
public enum FftWindow {
    Rectangle, Hanning, Hamming, Blackman
}
