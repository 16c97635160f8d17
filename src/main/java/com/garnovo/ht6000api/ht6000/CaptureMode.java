package com.garnovo.ht6000api.ht6000;

/**
 * How acquired samples fill the screen.
 */
public enum CaptureMode {
    Normal, Scan, Roll
}
