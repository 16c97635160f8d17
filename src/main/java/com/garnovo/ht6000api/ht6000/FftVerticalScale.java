package com.garnovo.ht6000api.ht6000;

/**
 * FFT vertical scale per division: ordinals 0-11 are Vrms scales, 12-18 dBrms scales.
 */
public enum FftVerticalScale {
    VerticalS1mV, VerticalS2mV, VerticalS5mV, VerticalS10mV, VerticalS20mV, VerticalS50mV, VerticalS100mV, VerticalS200mV, VerticalS500mV, VerticalS1V, VerticalS2V, VerticalS5V,
    VerticalS1dB, VerticalS2dB, VerticalS5dB, VerticalS10dB, VerticalS20dB, VerticalS50dB, VerticalS100dB
}
