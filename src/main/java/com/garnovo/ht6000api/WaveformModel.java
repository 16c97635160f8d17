package com.garnovo.ht6000api;

/**
 * The scope view's copy of what it draws: the analog channels, the math channel and the running
 * state, copied from the device under its samples lock, and the reference channel the view is
 * handed. Also holds the horizontal offset of the visible window and the reference centre (both
 * sample indices), and finds the traces under the trace cursor and under a tap.
 */
final class WaveformModel {
    /**
     * Returned by getCursorPosition when there is no point under the cursor.
     */
    private static final int NO_POINT = -10001;

    private final WaveformHost host;
    private final Channel[] channels;
    private int channelCount;
    private final Channel referenceChannel;
    private final MathChannel mathChannel;
    private boolean running;

    // Both start in the middle of the default 4096-sample memory.
    private int offset = 2048;
    private int center = 2048;

    WaveformModel(WaveformHost host) {
        this.host = host;
        this.channels = new Channel[4];
        for (int i = 0; i < this.channels.length; i++) {
            this.channels[i] = new Channel();
        }
        this.referenceChannel = new Channel();
        this.mathChannel = new MathChannel();
    }

    /**
     * Copies the channels, the math channel and the running state from the current device. The
     * copies are taken under the samples lock, so they all come from one acquisition. The
     * reference channel is not touched; the view sets it.
     */
    final void refreshFromDevice() {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null) {
            return;
        }
        synchronized (device.getSamplesLock()) {
            this.running = device.isRunning();
            for (int i = 0; i < this.channels.length; i++) {
                Channel.copySamples(device.getChannels()[i], this.channels[i]);
            }
            this.channelCount = this.channels.length;
            Channel.copySamples(device.getMath(), this.mathChannel);
        }
    }

    /**
     * 0 until the first refresh from a device.
     */
    final int getChannelCount() {
        return this.channelCount;
    }

    final Channel[] getChannels() {
        return this.channels;
    }

    final Channel getReferenceChannel() {
        return this.referenceChannel;
    }

    final MathChannel getMathChannel() {
        return this.mathChannel;
    }

    final boolean isRunning() {
        return this.running;
    }

    /**
     * Sample index at the centre of the screen.
     */
    final int getOffset() {
        return this.offset;
    }

    /**
     * Keeps the offset 1250 samples, half of the 2500-sample running window, away from each end
     * of memory.
     */
    final void setOffset(int offset) {
        int maxOffset = GarnovoSdk.getMemoryDepth() - 1250;
        if (offset > maxOffset) {
            offset = maxOffset;
        }
        if (offset < 1250) {
            offset = 1250;
        }
        this.offset = offset;
    }

    final void centerOffset() {
        this.setOffset(GarnovoSdk.getMemoryDepth() / 2);
        this.host.refresh();
    }

    /**
     * position is a fraction of the memory depth, as HtScopeView.getViewPortRelativePos returns
     * it; 0.5 is the middle.
     */
    final void setDepthPercent(float position) {
        this.setOffset((int)(position * GarnovoSdk.getMemoryDepth()));
        this.host.refresh();
    }

    /**
     * Sample index of the reference channel drawn at the centre of the screen.
     */
    final int getCenter() {
        return this.center;
    }

    final void setCenter(int center) {
        this.center = center;
    }

    /**
     * Distance in pixels from the plot top down to the FFT zero level, which like a channel level
     * runs from 0 at the plot bottom to 255 at the top.
     */
    final double getFftLevelY() {
        return this.host.getEndY() - this.host.getStartY() - GarnovoSdk.getFftLevel() * this.host.getSampleToPointRatio();
    }

    /**
     * y of the selected channel's highest sample.
     */
    final int getSelectedChannelTop() {
        Channel channel = this.channels[GarnovoSdk.getDevice().getSelectedChannel()];
        return (int)this.levelToY(this.getDisplayLevel(channel, channel.getMaxValue()));
    }

    /**
     * y of the selected channel's lowest sample.
     */
    final int getSelectedChannelBottom() {
        Channel channel = this.channels[GarnovoSdk.getDevice().getSelectedChannel()];
        return (int)this.levelToY(this.getDisplayLevel(channel, channel.getMinValue()));
    }

    /**
     * x of the trace cursor; a cursor not placed yet is put in the middle of the plot.
     */
    final int getTraceX() {
        ChannelSettings trace = GarnovoSdk.getDevice().getTrace();
        if (trace.getXPos() < 0) {
            trace.setXPos((int)((this.host.getStartX() + this.host.getEndX()) / 2.0F));
        }
        return trace.getXPos();
    }

    /**
     * Hands the enabled channel whose trace passes nearest to (x, y) to the host; nothing when no
     * trace has a sample at x.
     */
    final void selectChannelAt(float x, float y) {
        if (GarnovoSdk.getDevice() == null) {
            return;
        }
        int halfScreen = this.getSamplesPerScreen() / 2;
        int index = this.getIndexAt(x, this.offset - halfScreen, this.offset + halfScreen);
        int nearest = -1;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < this.channelCount; i++) {
            Channel channel = this.channels[i];
            if (!this.hasSample(channel, index)) {
                continue;
            }
            float distance = Math.abs(this.levelToY(this.getDisplayLevel(channel, channel.getSamples()[index])) - y);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }
        if (nearest >= 0) {
            this.host.selectedChannelChanged(nearest);
        }
    }

    /**
     * y of the cursor source's trace at traceX, where start and end are the indices at the left
     * and right plot edges (0 and 512 for the FFT curve). The reading there is dispatched as well:
     * the FFT bin and its value, or the channel position 0..255. Returns a value below -10000 when
     * there is no point under the cursor, and then dispatches nothing.
     */
    final int getCursorPosition(int traceX, int start, int end) {
        GarnovoDevice device = GarnovoSdk.getDevice();
        int index = this.getIndexAt(traceX, start, end);
        if (GarnovoSdk.isFftSourceEnabled()) {
            device.getTrace().setSampleIndex(-1);
            // The FFT curve is drawn from point 1 on.
            if (index < 1 || index >= end) {
                return NO_POINT;
            }
            // Same mapping as HtScopeView.drawFftCurve: eight divisions of the FFT scale
            // span 255 levels above the FFT zero level.
            double value = device.getFftSettings().getSpectrum()[index];
            double scale = device.getFftSettings().getScaleValue() * 8.0D;
            int level = (int)(0.0D - value / scale * 255.0D);
            int y = (int)(this.host.getStartY() + this.getFftLevelY() + level * this.host.getSampleToPointRatio());
            if (y > this.host.getEndY()) {
                y = (int)this.host.getEndY();
            }
            if (y < this.host.getStartY()) {
                y = (int)this.host.getStartY();
            }
            GarnovoSdk.updateCursorReadout(index, value);
            return y;
        }

        Channel channel = this.channels[GarnovoSdk.getCursorSource()];
        if (!this.hasSample(channel, index)) {
            device.getTrace().setSampleIndex(-1);
            return NO_POINT;
        }
        device.getTrace().setSampleIndex(index);
        float level = this.getDisplayLevel(channel, channel.getSamples()[index]);
        // The readout takes a position inside the 0..255 level range.
        int position = Math.round(SignalMath.clamp(level, 0, 255));
        GarnovoSdk.updateVoltageReadout(position);
        return (int)this.levelToY(level);
    }

    /**
     * 2500 samples while running; when stopped the count scales with the timebase, as the view
     * draws it.
     */
    private int getSamplesPerScreen() {
        return this.running ? 2500 : (int)(GarnovoSdk.getDevice().getTimebaseRatio() * 2500.0F);
    }

    /**
     * Index at x when start sits at the left plot edge and end at the right one.
     */
    private int getIndexAt(float x, int start, int end) {
        return start + (int)((x - this.host.getStartX()) * (end - start) / (this.host.getEndX() - this.host.getStartX()));
    }

    private boolean hasSample(Channel channel, int index) {
        return channel.isEnabled() && index >= 0 && index < channel.getValidLength()
                && channel.getSamples()[index] != Channel.EMPTY_SAMPLE;
    }

    /**
     * Level 0..255 at which a sample is drawn, as HtScopeView.getChannelY: while running a code is
     * drawn as it is; when stopped it is rescaled from the settings saved at stop to the live
     * volts/div and level. Captured channels hold codes relative to 0.
     */
    private float getDisplayLevel(Channel channel, int sample) {
        int baseLevel = 0;
        float scale;
        if (this.running) {
            if (!channel.isCaptured()) {
                baseLevel = channel.getLevel();
            }
            scale = 1.0F;
        } else {
            if (!channel.isCaptured()) {
                baseLevel = channel.getRefLevel();
            }
            scale = channel.getVoltageScale();
        }
        return channel.getLevel() + (sample - baseLevel) / scale;
    }

    /**
     * Level 0 is the plot bottom.
     */
    private float levelToY(float level) {
        return this.host.getEndY() - level * this.host.getSampleToPointRatio();
    }
}
