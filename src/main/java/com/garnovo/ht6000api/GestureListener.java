/*
 * Turns touch gestures on an HtScopeView into view-port changes. A mostly horizontal drag moves
 * the view-port offset, clamped between 1250 and the memory depth minus 1250. A single tap selects
 * the channel under the finger. Both handlers return false for events within 100 ms of
 * view.scaleEndTime, so the end of a pinch neither scrolls nor selects.
 */
package com.garnovo.ht6000api;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    private HtScopeView view;

    private GestureListener(HtScopeView view) {
        this.view = view;
    }

    GestureListener(HtScopeView view, byte unused) {
        this(view);
    }

    @Override
    public final boolean onScroll(MotionEvent start, MotionEvent current, float distanceX, float distanceY) {
        // ignore gestures arriving right after a scale gesture ended
        if (System.currentTimeMillis() - this.view.scaleEndTime < 100L) {
            return false;
        } else {
            // atan2 of the absolute deltas gives 0–90 degrees from horizontal: dx 30, dy 10 gives
            // about 18.4°, which scrolls, while dx 30, dy 40 gives about 53.1°, which does not.
            double angle = Math.toDegrees(Math.atan2(Math.abs(current.getY() - start.getY()), Math.abs(current.getX() - start.getX())));
            // only mostly horizontal movements scroll the view port
            if (!(angle > 45.0D)) {
                // A drag across the full view width shifts the offset by 2500: width 1000 px and
                // distanceX 20 add 50. On Android, distanceX is the previous X minus the current
                // X, so dragging left raises the offset.
                int offset = (int)(this.view.viewPort.getOffset() + 2500.0F * distanceX / this.view.getWidth());
                int maxOffset = GarnovoSdk.getMemoryDepth() - 1250;
                // A value below 1250 becomes 1250 and is not then checked against maxOffset.
                if (offset < 1250) {
                    offset = 1250;
                } else if (offset > maxOffset) {
                    offset = maxOffset;
                }

                this.view.viewPort.setOffset(offset);
                // A port that is not running gets an explicit update() so the new offset shows at
                // once.
                if (!this.view.viewPort.isRunning()) {
                    this.view.update();
                }

                if (this.view.listener != null) {
                    this.view.listener.onHorizontalScroll(this.view.getViewPortRelativePos());
                }
            }

            // Steep drags are also consumed even though they change nothing.
            return true;
        }
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        if (System.currentTimeMillis() - this.view.scaleEndTime < 100L) {
            return false;
        } else {
            this.view.viewPort.selectChannelAt(event.getX(), event.getY());
            return true;
        }
    }
}
