/*
 * Maps each AttenuationFactor ordinal to a case number from 1 to 12. The numbers follow the order
 * of the stores, not magnification, so X20 gets 6 after X10000 gets 5. Each store catches
 * NoSuchFieldError, so a constant absent at run time leaves its slot at 0 while later stores still
 * run.
 */
package com.garnovo.ht6000api.format;

import com.garnovo.ht6000api.ht6000.AttenuationFactor;

final class AttenuationMap {
    /**
     * One slot per constant, indexed by ordinal; any constant not listed below keeps 0.
     */
    static final int[] attenuationSwitchMap = new int[AttenuationFactor.values().length];

    static {
        try {
            attenuationSwitchMap[AttenuationFactor.X1.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X10.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X100.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X1000.ordinal()] = 4;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X10000.ordinal()] = 5;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X20.ordinal()] = 6;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X10A_CC65.ordinal()] = 7;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X100A_CC65.ordinal()] = 8;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X100A_CC650.ordinal()] = 9;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X1000A_CC650.ordinal()] = 10;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X100A_CC1100.ordinal()] = 11;
        } catch (NoSuchFieldError e) {
        }

        try {
            attenuationSwitchMap[AttenuationFactor.X1000A_CC1100.ordinal()] = 12;
        } catch (NoSuchFieldError e) {
        }
    }
}
