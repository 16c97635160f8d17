package com.garnovo.ht6000api.ht6000;

/**
 * Input coupling of a channel.
 */
public enum InputCoupling {
    DC, AC, GND
}
