package com.garnovo.ht6000api;

/**
 * Number of samples visible on the screen, shown by HtScrollBar as the thumb.
 */
final class SampleLimit {
    private int sampleLimit = 2500;

    int getSampleLimit() {
        return sampleLimit;
    }

    void setSampleLimit(int sampleLimit) {
        this.sampleLimit = sampleLimit;
    }
}
