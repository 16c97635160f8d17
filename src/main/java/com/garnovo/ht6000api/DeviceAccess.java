package com.garnovo.ht6000api;

/**
 * Static reads of the current device for the scope view.
 */
final class DeviceAccess {
    /**
     * Highest sample of the channel, or Channel.EMPTY_SAMPLE when there is no device or the
     * channel holds no valid samples.
     */
    static int getChannelTop(int channel) {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null || device.getChannels()[channel].getValidLength() <= 0) {
            return Channel.EMPTY_SAMPLE;
        }
        return device.getChannels()[channel].getMaxValue();
    }

    /**
     * Lowest sample of the channel, or Channel.EMPTY_SAMPLE as for getChannelTop.
     */
    static int getChannelBottom(int channel) {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null || device.getChannels()[channel].getValidLength() <= 0) {
            return Channel.EMPTY_SAMPLE;
        }
        return device.getChannels()[channel].getMinValue();
    }
}
