package com.garnovo.ht6000api.ht6000;

/**
 * Time per division, in the order of format.TimeBaseTable.
 */
public enum TimeBase {
    Tdiv2ns, Tdiv5ns, Tdiv10ns, Tdiv20ns, Tdiv50ns, Tdiv100ns, Tdiv200ns, Tdiv500ns,
    Tdiv1us, Tdiv2us, Tdiv5us, Tdiv10us, Tdiv20us, Tdiv50us, Tdiv100us, Tdiv200us, Tdiv500us,
    Tdiv1ms, Tdiv2ms, Tdiv5ms, Tdiv10ms, Tdiv20ms, Tdiv50ms, Tdiv100ms, Tdiv200ms, Tdiv500ms,
    Tdiv1s, Tdiv2s, Tdiv5s, Tdiv10s, Tdiv20s, Tdiv50s, Tdiv100s, Tdiv200s, Tdiv500s, Tdiv1000s;

    /** The next larger time base, or this one at the end. */
    public TimeBase next() {
        return ordinal() == values().length - 1 ? this : values()[ordinal() + 1];
    }

    /** The next smaller time base, or this one at the start. */
    public TimeBase previous() {
        return ordinal() == 0 ? this : values()[ordinal() - 1];
    }
}
