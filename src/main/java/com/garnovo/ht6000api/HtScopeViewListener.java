/*
 * Callbacks the scope view uses to report pinch steps, horizontal scrolling and channel selection.
 */
package com.garnovo.ht6000api;

public interface HtScopeViewListener {
    void horizontalPinchDetected(boolean pinchIn);

    void onHorizontalScroll(float position);

    void selectedChannelChanged(int channelIndex);

    void verticalPinchDetected(boolean spreadOut);
}
