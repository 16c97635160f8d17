package com.garnovo.ht6000api.ht6000;

/**
 * Edge the trigger fires on.
 */
public enum TriggerSlope {
    Rising, Falling
}
