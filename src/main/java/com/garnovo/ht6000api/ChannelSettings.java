package com.garnovo.ht6000api;

/**
 * Trace cursor settings: whether the trace cursor is on, its x position on the scope view in
 * pixels (-1 until it is placed) and the sample it stands on, which the scope view's model sets
 * when it resolves the position.
 */
public final class ChannelSettings {
    private GarnovoDevice device;
    private boolean enabled;
    private int xPos = -1;
    private int sampleIndex = -1;

    ChannelSettings(GarnovoDevice garnovoDevice) {
        this.device = garnovoDevice;
    }

    final boolean isEnabled() {
        return this.enabled;
    }

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    final int getXPos() {
        return this.xPos;
    }

    /**
     * A new position drops the sample found under the old one until the model resolves it again.
     */
    final void setXPos(int xPos) {
        this.xPos = xPos;
        this.sampleIndex = -1;
    }

    final void setSampleIndex(int sampleIndex) {
        this.sampleIndex = sampleIndex;
    }

    /**
     * The cursor source channel's reading at the cursor, in volts or amperes as its attenuation
     * says: live settings while running, the settings saved at stop otherwise. Empty while no
     * valid sample is under the cursor.
     */
    final String getXPosVoltage() {
        Channel channel = this.device.getChannels()[this.device.getCursorSettings().getSource()];
        if (this.sampleIndex < 0 || this.sampleIndex >= channel.getValidLength()
                || channel.getSamples()[this.sampleIndex] == Channel.EMPTY_SAMPLE) {
            return "";
        }
        double value = channel.sampleToVoltage(this.sampleIndex, this.device.isRunning());
        return SignalMath.formatAttenuated(value, channel.getAttenuationFactor(), 2);
    }
}
