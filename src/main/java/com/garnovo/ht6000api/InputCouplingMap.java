/*
 * Builds two int lookup tables. The first maps each InputCoupling ordinal to 1 for DC, 2 for AC
 * and 3 for GND. The second maps four channel positions to 1–4. Each store catches
 * NoSuchFieldError, so a missing constant leaves its slot at 0 without stopping the rest from
 * filling.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.InputCoupling;

final class InputCouplingMap {
    /**
     * Sized by the enum, so constants not listed keep 0.
     */
    static final int[] couplingSwitchMap = new int[InputCoupling.values().length];
    static final int[] channelIndexMap;

    static {
        try {
            couplingSwitchMap[InputCoupling.DC.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            couplingSwitchMap[InputCoupling.AC.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            couplingSwitchMap[InputCoupling.GND.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        ChannelId.values();
        // Fixed at four slots whatever ChannelId holds.
        channelIndexMap = new int[4];

        try {
            // The constant read only triggers the catch; the stored value is always the index plus
            // one.
            int channel = ChannelId.CH1;
            channelIndexMap[0] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            int channel = ChannelId.CH2;
            channelIndexMap[1] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            int channel = ChannelId.CH3;
            channelIndexMap[2] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            int channel = ChannelId.CH4;
            channelIndexMap[3] = 4;
        } catch (NoSuchFieldError e) {
        }
    }
}
