package com.garnovo.ht6000api;

/**
 * JNI bindings into the native library. Parameter meanings are defined by the native side.
 */
class GarnovoNative {

    /**
     * Native function for passing samples data to the native
     * waveform processing.
     */
    static native void dsoSFProcessInsertData(short[] a1,
                                              short[] a2,
                                              short[] a3,
                                              short[] a4,
                                              int    a5,
                                              int    a6,
                                              int    a7,
                                              int    a8,
                                              int    a9,
                                              int    a10,
                                              int    a11,
                                              int    a12,
                                              int    ad3,
                                              int    ad2,
                                              int    ad1);

    /**
     * Arrays passed here are read by native code; their length must cover the count argument
     * given.
     */
    static native void ht_measure_update_channel(int a1, short[] a2, int a3, double a4, double a5, int a6);

    static native int ht_measure_calc_wave_center(short[] a1, int a2);
    static native int ht_measure_calc_vpp(short[] a1, int a2);
    static native double ht_automeasure_result(int a1, int a2);
    static native void ht_measure_init(int a1, int a2, int a3, int a4);
    static native int ht_fft(short[] a1, int a2, double a3, int a4, double[] a5, int a6, double[] a7, int a8, int a9, double a10);


    static {
        // Loaded once at class initialisation. If the library is missing, UnsatisfiedLinkError is
        // thrown and every native call fails.
        System.loadLibrary("garnovo-native-lib");
    }
}
