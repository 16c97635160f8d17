/*
 * Holds one scope trace: a sample buffer with a count of valid entries, the live vertical and
 * timebase settings, and a second saved set of those settings for redrawing a stopped capture.
 * Samples arrive through fillSamples or fillSamplesFromBytes, and updateMinMax scans only the
 * valid prefix. sampleToVoltage converts a single sample using either the live or the saved
 * settings. getVoltageScale and getTimebaseScale compare the saved settings with the current ones
 * to give stretch factors. copySamples and copySettings duplicate one channel's state into
 * another.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.format.VoltsScale;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

public class Channel {
    /**
     * Channel samples. 4096 samples by default
     */
    private short [] samples = new short[4096];

    /**
     * Stores the number of valid samples in samples array.
     */
    private int validLength;

    /**
     * Min. sample value in samples array
     */
    private short minValue;

    /**
     * Max. sample value in samples array
     */
    private short maxValue;

    /**
     * Current channel value in Volts/Div
     */
    private VoltsPerDivision voltsPerDivision = VoltsPerDivision.Vdiv1V;

    /**
     * Current channel attenuation factor
     */
    private AttenuationFactor attenuationFactor = AttenuationFactor.X1;

    /**
     * Current Level (zero volt level)
     */
    private int level;

    /**
     * Current Level in reference wave mode
     */
    private int refLevel;

    /**
     * The given value signifies whether this channel is enabled or not.
     * A channel is enabled when this value is true and disabled when false.
     */
    private boolean enabled;


    /**
     * Current input coupling AC/DC
     */
    private InputCoupling inputCoupling = InputCoupling.AC;

    /**
     * Used in reference waveform mode
     */
    private VoltsPerDivision savedVoltsPerDivision = VoltsPerDivision.Vdiv1V;
    /**
     * Only setCaptured and isCaptured touch this flag; copySettings does not carry it across.
     */
    private boolean captured = false;
    /**
     * Lies well outside the 0 to 255 range that fillSamplesFromBytes stores.
     */
    static short EMPTY_SAMPLE = -10000;

    /**
     * Used in reference waveform mode
     */
    private AttenuationFactor savedAttenuationFactor = AttenuationFactor.X1;

    /**
     * Saved timebase when entering reference mode.
     */
    private TimeBase savedTimebase = TimeBase.Tdiv20us;

    /**
     * Current timebase
     */
    private TimeBase currentTimebase = TimeBase.Tdiv20us;

    /**
     * Package-private, so instances come from this package, such as the four channels and the
     * reference channel that GarnovoDevice builds.
     */
    Channel() {}

    /**
     * Returns silently on a null channel, a null buffer or an empty source. When the lengths
     * differ, dest gets a new buffer so the copy of dest's length covers the whole source. The
     * full buffer is copied, not just the valid prefix; validLength travels with copySettings.
     */
    static void copySamples(Channel src, Channel dest){
        if(src == null) return;;
        if(dest == null)return;
        if(src.getSamples() == null) return;
        if(dest.getSamples() == null) return;
        if(src.getSamples().length <= 0) return;
        if(dest.getSamples().length != src.getSamples().length){
            dest.setSamples(new short[src.getSamples().length]);
        }
        System.arraycopy(src.getSamples(), 0, dest.getSamples(), 0, dest.getSamples().length);
        Channel.copySettings(src, dest);
    }
    /**
     * Copies both the live and the saved settings, plus the reference level, coupling, min/max and
     * validLength. The sample array and the captured flag are left alone.
     */
    static void copySettings(Channel src, Channel dest){
        if(src == null) return;
        if(dest == null) return;
        dest.savedVoltsPerDivision = src.savedVoltsPerDivision;
        dest.setVoltsPerDivision(src.getVoltsPerDivision());
        dest.savedAttenuationFactor    = src.savedAttenuationFactor;
        dest.setAttenuationFactor(src.getAttenuationFactor());
        dest.savedTimebase = src.savedTimebase;
        dest.setCurrentTimebase(src.getCurrentTimebase());
        dest.refLevel = src.refLevel;
        dest.setLevel(src.getLevel());
        dest.inputCoupling = src.getInputCoupling();
        dest.minValue = src.minValue;
        dest.maxValue = src.maxValue;
        dest.validLength = src.getValidLength();
        dest.setLevel(src.getLevel());
        dest.setEnabled(src.isEnabled());
    }

    /**
     * <p>Convert sample value to voltage.
     * <p>live: true to calculate without reference mode,
     * false to calculate with reference mode.
     */
    final float sampleToVoltage(int index, boolean live) {
        // Live settings by default. With live false, the values snapshotted when the device
        // stopped are used instead.
        VoltsPerDivision vpd = getVoltsPerDivision();
        AttenuationFactor attn = getAttenuationFactor();
        int level = getLevel();

        // GarnovoDevice.setRunning(false) takes this snapshot of level, volts/div and attenuation,
        // so a stopped trace keeps its original scaling after the knobs change.
        if(!live) {
            vpd = savedVoltsPerDivision;
            attn = savedAttenuationFactor;
            level = refLevel;
        }

        // The result is signed around the zero level. With level 128, a sample of 159 is 31 steps
        // up, which comes out as exactly one getFullScale value. An index past the array end
        // throws.
        double value = getSamples()[index] - level;
        value *= (VoltsScale.getFullScale(vpd, attn)/31.0);
        return (float) value;
    }

    final int getRefLevel() {
        return refLevel;
    }

    final void setValidLength(int len){
        validLength = len;
    }

    final void setSavedAttenuationFactor(AttenuationFactor savedAttenuationFactor) {
        this.savedAttenuationFactor = savedAttenuationFactor;
    }

    final void setInputCoupling(InputCoupling inputCoupling) {
        this.inputCoupling = inputCoupling;
    }

    final void setSavedTimebase(TimeBase savedTimebase) {
        this.savedTimebase = savedTimebase;
    }

    final void setSavedVoltsPerDivision(VoltsPerDivision savedVoltsPerDivision) {
        this.savedVoltsPerDivision = savedVoltsPerDivision;
    }

    final void setCaptured(boolean captured){
        this.captured = captured;
    }
    /**
     * Always reads 4096 bytes, so shorter data throws ArrayIndexOutOfBoundsException. Masking with
     * 0xFF makes each byte unsigned, so byte -1 becomes 255. A buffer smaller than 4096 is
     * rejected before anything is written.
     */
    final void fillSamplesFromBytes(byte[] data){
        if(samples == null) return;
        if(4096 > samples.length){
            throw new IllegalArgumentException("data.length > samples.length");
        }
        for(int i = 0; i < 4096; i++){
            samples[i] = (short)(data[i]&0xFF);
        }
        validLength = 4096;
    }
    /**
     * Entries past data.length keep their old values, and validLength shuts them out. Null data
     * throws NullPointerException.
     */
    final void fillSamples(short[] data){
        if(samples == null) return;
        if(data.length > samples.length){
            throw new IllegalArgumentException("data.length > samples.length");
        }

        System.arraycopy(data, 0, samples, 0, data.length);
        validLength = data.length;
    }

    final void setRefLevel(int refLevel) {
        this.refLevel = refLevel;
    }

    final boolean isCaptured(){
        return captured;
    }

    /**
     * Current seconds divided by saved seconds, so a current timebase twice as long as the saved
     * one gives 2.0. Equal timebases return 1.0 without any table lookups.
     */
    final float getTimebaseScale(){
        double savedSeconds;
        double currentSeconds;
        float scale;
        if(savedTimebase != getCurrentTimebase()){
            savedSeconds = TimeBaseTable.getSeconds(savedTimebase);
            currentSeconds = TimeBaseTable.getSeconds(getCurrentTimebase());
            scale = (float)(currentSeconds / savedSeconds);
            return scale;
        }else{
            return 1.0f;
        }

    }

    /**
     * pos is clamped to ±255 and each step is fullScale*8/255, so pos 255 gives eight times the
     * full-scale value. This uses the live settings, not the saved ones.
     */
    final String formatLevel(int pos){
        if(pos < -255) pos = -255;
        if(pos > 255) pos = 255;
        double step = VoltsScale.getFullScale(voltsPerDivision, attenuationFactor);
        step *= 8.0;
        step /= 255.0;
        double value = pos * step;
        return SignalMath.formatAttenuated(value, attenuationFactor, 2);
    }

    /**
     * Both full scales use the current attenuation. A change in attenuation alone therefore yields
     * 1.0, and only a volts/div change alters the ratio.
     */
    final float getVoltageScale(){
        float scale;
        VoltsPerDivision savedVpd = savedVoltsPerDivision;
        VoltsPerDivision currentVpd = getVoltsPerDivision();
        AttenuationFactor attenuationFactor = getAttenuationFactor();
        if(savedVpd != currentVpd) {
            double savedFullScale = VoltsScale.getFullScale(savedVpd, attenuationFactor);
            double currentFullScale = VoltsScale.getFullScale(currentVpd, attenuationFactor);
            scale = (float)(currentFullScale / savedFullScale);       // 满屏缩放比例
        } else
            scale = 1.0f;

        return scale;
    }

    final short getMaxValue() {
        return maxValue;
    }

    final short getMinValue() {
        return minValue;
    }


    /**
     * The first valid sample seeds both extremes. With validLength 0 the loop never runs, and
     * min/max keep their previous values. The else-if is enough because min never exceeds max.
     */
    final void updateMinMax() {
        for(int i = 0; i < getValidLength(); i++) {
            if(i == 0) {
                maxValue = getSamples()[0];
                minValue = getSamples()[0];
            } else {
                if(getSamples()[i] > maxValue)
                    maxValue = getSamples()[i];
                else if(getSamples()[i] < minValue)
                    minValue = getSamples()[i];
            }
        }
    }

    public AttenuationFactor getAttenuationFactor() {
        return attenuationFactor;
    }

    public TimeBase getCurrentTimebase() {
        return currentTimebase;
    }

    public InputCoupling getInputCoupling() {
        return inputCoupling;
    }

    public int getLevel() {
        return level;
    }

    public short[] getSamples() {
        return samples;
    }

    public int getValidLength() {
        return validLength;
    }

    public VoltsPerDivision getVoltsPerDivision() {
        return voltsPerDivision;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setAttenuationFactor(AttenuationFactor attenuationFactor) {
        this.attenuationFactor = attenuationFactor;
    }

    public void setCurrentTimebase(TimeBase currentTimebase) {
        this.currentTimebase = currentTimebase;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * Puts in a zero-filled array of the new size but leaves validLength unchanged. A negative
     * depth throws NegativeArraySizeException.
     */
    public void setMemoryDepth(int memoryDepth) {
        samples = new short[memoryDepth];
    }

    /**
     * Fills the whole buffer, including entries beyond validLength, and leaves the count
     * unchanged.
     */
    public void setSamples(short sample) {
        for(int i = 0; i < samples.length; i++)
            samples[i] = sample;
    }

    /**
     * Stores the caller's array reference, so later writes by either side are seen by both.
     */
    public void setSamples(short[] samples) {
        this.samples = samples;
    }

    public void setVoltsPerDivision(VoltsPerDivision voltsPerDivision) {
        this.voltsPerDivision = voltsPerDivision;
    }
}
