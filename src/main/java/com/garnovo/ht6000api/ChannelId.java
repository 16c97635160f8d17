package com.garnovo.ht6000api;

/**
 * Indices of the four input channels.
 */
final class ChannelId {
    static final int CH1 = 0;
    static final int CH2 = 1;
    static final int CH3 = 2;
    static final int CH4 = 3;

    static int[] values() {
        return new int[]{CH1, CH2, CH3, CH4};
    }
}
