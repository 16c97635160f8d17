package com.garnovo.ht6000api;

/**
 * Garnovo device events listener.
 *
 * @see GarnovoDevice
 * @see GarnovoDevice#addListener(GarnovoDeviceListener)
 * @see GarnovoDevice#removeListener(GarnovoDeviceListener)
 */
public interface GarnovoDeviceListener {
    /**
     * Called when the autoset process has ended.
     */
    void onAutosetEnded();
    /**
     * Called when the scope settings have changed.
     */
    void onScopeSettingsChanged();
    /**
     * Called when a single capture has ended.
     */
    void onSingleCaptureEnded();

    /**
     * Called when the self calibration process has finished.
     */
    void onSelfCaliEnded();

    /**
     * Called with new frequency meter and counter values.
     *
     * @param freq the frequency.
     * @param period the period.
     */
    void updateFreqCounterMeter(int freq, int period);

    /**
     * Called each time new sample data has been received, on the thread that calls
     * notifySamplesReceived.
     */
    void onReceivedSamplesData();
}
