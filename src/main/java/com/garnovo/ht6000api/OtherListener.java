package com.garnovo.ht6000api;

/**
 * Receives the trace cursor's readings, at most every 500 ms (ThrottledDispatcher).
 */
public interface OtherListener {
    void onUpdateTackChannelResult(String result);

    void onUpdateTackFftResult(String frequency, String level);
}
