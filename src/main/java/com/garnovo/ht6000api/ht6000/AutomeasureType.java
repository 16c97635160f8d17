package com.garnovo.ht6000api.ht6000;

/**
 * Automatic measurement; the ordinal is the native measurement code.
 */
public enum AutomeasureType {
    Vmax, Vmin, Vtop, Vbase, Vmid, Vrms, Vamp, Vmean, Vcmean, Vpp, Vpre, Vover,
    PositiveDuty, NegativeDuty, Period, RiseT, FallT, NegativePulseWidth, PositivePulseWidth, Freq,
    PeriodCount
}
