package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.MathOperator;

/**
 * The math channel: source A and source B (analog channel indices) combined by an operator. Its
 * samples are computed from the sources and shown at its own volts/div and level.
 */
public class MathChannel extends Channel {
    private MathOperator operator = MathOperator.Add;
    private int sourceAIndex;
    private int sourceBIndex;

    MathChannel() {}

    /**
     * Fills the samples from the two sources of the current device, sample by sample: both are
     * taken to volts with their live settings, combined, and turned back to codes at this
     * channel's volts/div, attenuation and level, clamped to 0..255. Where a source sample is
     * empty, or a division is by zero, the result is empty. Does nothing while disabled.
     */
    final void compute() {
        GarnovoDevice device = GarnovoSdk.getDevice();
        if (device == null || !isEnabled()) {
            return;
        }
        Channel sourceA = device.getChannels()[this.sourceAIndex];
        Channel sourceB = device.getChannels()[this.sourceBIndex];
        int length = Math.min(sourceA.getValidLength(), sourceB.getValidLength());
        if (getSamples().length < length) {
            setSamples(new short[length]);
        }
        // One code is fullScale/31 volts, as in sampleToVoltage.
        double voltsPerCode = VoltsScale.getFullScale(getVoltsPerDivision(), getAttenuationFactor()) / 31.0;
        short[] samples = getSamples();
        for (int i = 0; i < length; i++) {
            if (sourceA.getSamples()[i] == EMPTY_SAMPLE || sourceB.getSamples()[i] == EMPTY_SAMPLE) {
                samples[i] = EMPTY_SAMPLE;
                continue;
            }
            double a = sourceA.sampleToVoltage(i, true);
            double b = sourceB.sampleToVoltage(i, true);
            double volts;
            switch (this.operator) {
                case Subtract:
                    volts = a - b;
                    break;
                case Multiply:
                    volts = a * b;
                    break;
                case Divide:
                    if (b == 0.0) {
                        samples[i] = EMPTY_SAMPLE;
                        continue;
                    }
                    volts = a / b;
                    break;
                default:
                    volts = a + b;
                    break;
            }
            float code = (float) (volts / voltsPerCode + getLevel());
            samples[i] = (short) Math.round(SignalMath.clamp(code, GarnovoDevice.SAMPLE_MIN, GarnovoDevice.SAMPLE_MAX));
        }
        setValidLength(length);
        updateMinMax();
    }

    public MathOperator getOperator() {
        return this.operator;
    }

    public int getSourceAIndex() {
        return this.sourceAIndex;
    }

    public int getSourceBIndex() {
        return this.sourceBIndex;
    }

    public void setOperator(MathOperator operator) {
        this.operator = operator;
    }

    public void setSourceAIndex(int sourceAIndex) {
        this.sourceAIndex = sourceAIndex;
    }

    public void setSourceBIndex(int sourceBIndex) {
        this.sourceBIndex = sourceBIndex;
    }
}
