package com.garnovo.ht6000api.ht6000;

/**
 * Cursor kind: a free cross or a cursor that follows a trace.
 */
public enum HtCursorMeasureType {
    CROSS, TRACE
}
