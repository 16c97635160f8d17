package com.garnovo.ht6000api;

/**
 * The view a WaveformModel draws for: its plot area, its pixels per sample unit, a redraw, and
 * the channel picked by a tap.
 */
interface WaveformHost {
    float getSampleToPointRatio();

    float getStartX();

    float getStartY();

    float getEndX();

    float getEndY();

    void refresh();

    void selectedChannelChanged(int channelIndex);
}
