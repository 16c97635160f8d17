/*
 * A plain holder with public fields and matching getters, and nothing here checks a value's range.
 * Each per-channel array holds four entries, indexed 0 to 3. A getter given any other index throws
 * ArrayIndexOutOfBoundsException. A freshly built object has every field at zero or false, with
 * all channels disabled and the scope not running.
 */
package com.garnovo.ht6000api;

/**
 * Scope settings handed to GarnovoSdk.loadDemoDevice / loadRealDevice; enums are held by ordinal.
 * GarnovoDevice.applySettings reads them; null there means factory defaults.
 */
public class HtScopeSettings {
    /**
     * All five per-channel arrays start with length 4, one slot per input channel.
     */
    public int[] voltsPerDivision = new int[4];
    public int[] attenuationFactor = new int[4];
    public int[] inputCoupling = new int[4];
    public boolean[] chEnabled = new boolean[4];
    public int[] chZeroLevel = new int[4];
    public int triggerSweep;
    public int triggerSlope;
    public int triggerSource;
    public int triggerXPos;
    public int triggerLevel;
    public int timeBase;
    public int captureMode;
    public boolean running;
    public int memoryDepth;
    public boolean frequencyMeterEnabled;
    public boolean counterEnabled;
    /**
     * Both measurement arrays start empty. getAutoMeasureNumber counts only autoMeasureTypes, so a
     * fresh object reports zero measurements.
     */
    public int[] autoMeasureTypes = new int[0];
    public int[] autoMeasureSources = new int[0];

    public int getVoltsPerDivision(int channel) {
        return voltsPerDivision[channel];
    }

    public int getAttenuationFactor(int channel) {
        return attenuationFactor[channel];
    }

    public int getInputCoupling(int channel) {
        return inputCoupling[channel];
    }

    public boolean getChEnabled(int channel) {
        return chEnabled[channel];
    }

    public int getChZeroLevel(int channel) {
        return chZeroLevel[channel];
    }

    public int getTriggerSweep() {
        return triggerSweep;
    }

    public int getTriggerSlope() {
        return triggerSlope;
    }

    public int getTriggerSource() {
        return triggerSource;
    }

    public int getTriggerXPos() {
        return triggerXPos;
    }

    public int getTriggerLevel() {
        return triggerLevel;
    }

    public int getTimeBase() {
        return timeBase;
    }

    public int getCaptureMode() {
        return captureMode;
    }

    public boolean isRunning() {
        return running;
    }

    public int getMemoryDepth() {
        return memoryDepth;
    }

    public boolean isFrequencyMeterEnabled() {
        return frequencyMeterEnabled;
    }

    public boolean isCounterEnabled() {
        return counterEnabled;
    }

    public int getAutoMeasureNumber() {
        return autoMeasureTypes.length;
    }

    /**
     * Returns the array itself, so writing into the result changes this object.
     */
    public int[] getAutoMeasureTypes() {
        return autoMeasureTypes;
    }

    public int[] getAutoMeasureSources() {
        return autoMeasureSources;
    }
}
