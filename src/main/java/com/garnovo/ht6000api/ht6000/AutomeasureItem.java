package com.garnovo.ht6000api.ht6000;

/**
 * One automatic measurement of a channel and its last result.
 */
public class AutomeasureItem {
    public int channelIndex;
    public AutomeasureType automeasureType;
    public double dbResult;
    public String simpleResult;

    public AutomeasureItem(int channelIndex, AutomeasureType type) {
        this.channelIndex = channelIndex;
        this.automeasureType = type;
    }
}
