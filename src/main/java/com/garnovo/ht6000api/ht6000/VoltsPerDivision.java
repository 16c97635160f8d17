package com.garnovo.ht6000api.ht6000;

/**
 * Volts per division, in the order of format.VoltsScale.
 */
public enum VoltsPerDivision {
    Vdiv2mV, Vdiv5mV, Vdiv10mV, Vdiv20mV, Vdiv50mV, Vdiv100mV, Vdiv200mV, Vdiv500mV,
    Vdiv1V, Vdiv2V, Vdiv5V, Vdiv10V;

    /** The next larger scale, or this one at the end. */
    public VoltsPerDivision next() {
        return ordinal() == values().length - 1 ? this : values()[ordinal() + 1];
    }

    /** The next smaller scale, or this one at the start. */
    public VoltsPerDivision previous() {
        return ordinal() == 0 ? this : values()[ordinal() - 1];
    }
}
