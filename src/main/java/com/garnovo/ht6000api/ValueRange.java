package com.garnovo.ht6000api;

/**
 * A request queued for the acquisition loop: its Bootstrap code and up to two arguments; only the
 * code is set here.
 */
final class ValueRange {
    int arg1;
    int arg2;
    int type;

    ValueRange(int type) {
        this.type = type;
    }
}
