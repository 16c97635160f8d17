package com.garnovo.ht6000api;

/**
 * Holds a value with lower and upper bounds; only the value is set here.
 */
final class ValueRange {
    int lower;
    int upper;
    int value;

    ValueRange(int value) {
        this.value = value;
    }
}
