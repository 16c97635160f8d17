/*
 * Declares native entry points into a library that is loaded when the class initialises. Java
 * passes sample arrays with counts, timing and scale values. Results come back as return values,
 * and the double arrays passed to ht_fft are references the native side can write into.
 */
package com.garnovo.ht6000api;

class GarnovoNative {

    /**
     * Native function for passing samples data to the native
     * waveform processing.
     */
    static native void dsoSFProcessInsertData(short[] ch1,
                                              short[] ch2,
                                              short[] ch3,
                                              short[] ch4,
                                              int    timeBase,
                                              int    a6,
                                              int    mask,
                                              int    length,
                                              int    dec2,
                                              int    dec4,
                                              int    source,
                                              int    position,
                                              int    slope,
                                              int    level,
                                              int    maxCode);

    /**
     * secondsPerSample and voltsPerDivision are doubles, while the zero level is a sample-scale
     * int like Channel.level.
     */
    static native void ht_measure_update_channel(int channel, short[] samples, int count, double secondsPerSample, double voltsPerDivision, int zeroLevel);

    static native int ht_measure_calc_wave_center(short[] samples, int count);
    static native int ht_measure_calc_vpp(short[] samples, int count);
    static native double ht_automeasure_result(int channel, int type);
    static native void ht_measure_init(int handle, int bits, int max, int min);
    /**
     * The caller allocates spectrum and outputs before the call, and their sizes have to suit
     * fftSize.
     */
    static native int ht_fft(short[] samples, int count, double sampleRate, int slow, double[] spectrum, int fftSize, double[] outputs, int window, int dB, double gain);


    static {
        // Runs once, on first use of the class. A missing library throws UnsatisfiedLinkError at
        // that point, before any native method can be called.
        System.loadLibrary("garnovo-native-lib");
    }
}
