package com.garnovo.ht6000api.ht6000;

/**
 * Trigger sweep mode.
 */
public enum TriggerSweep {
    Auto, Normal, Single
}
