/*
 * Forwards tracking-channel and FFT result strings to registered OtherListener objects, dropping
 * calls that come within 500 ms of the last delivered one. Both dispatch methods share one
 * timestamp, so a delivered channel result can hold back an FFT result and the reverse.
 */
package com.garnovo.ht6000api;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

public final class ThrottledDispatcher {
    private List listeners = new ArrayList();
    private long lastDispatchMillis = -1;

    /**
     * The first call always passes; after that a call passes only when more than 500 ms have gone
     * by, e.g. 400 ms later is rejected and 501 ms later is accepted and becomes the new reference
     * time.
     */
    private boolean shouldDispatch() {
        Time t = new Time();
        t.setToNow();
        long now = System.currentTimeMillis();
        if (lastDispatchMillis == -1) {
            lastDispatchMillis = now;
            return true;
        } else if (now - lastDispatchMillis > 500) {
            lastDispatchMillis = now;
            return true;
        } else {
            return false;
        }
    }

    /**
     * A listener already present by equals is not added again, so it is called once per dispatch.
     */
    final void addListener(OtherListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    final void dispatchChannelResult(String result) {
        if (shouldDispatch()) {
            for (OtherListener listener : (List<OtherListener>) listeners) {
                listener.onUpdateTackChannelResult(result);
            }
        }
    }

    final void dispatchFftResult(String frequency, String level) {
        if (shouldDispatch()) {
            for (OtherListener listener : (List<OtherListener>) listeners) {
                listener.onUpdateTackFftResult(frequency, level);
            }
        }
    }
}
