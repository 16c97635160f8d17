package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.AutomeasureItem;
import com.garnovo.ht6000api.ht6000.AutomeasureType;
import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSlope;
import com.garnovo.ht6000api.ht6000.TriggerSweep;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import com.garnovo.ht6000api.format.TimeBaseTable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The main HT6000 device class. You interact with the device through this class.
 */
abstract public class GarnovoDevice {
    /**
     * Screen grid is 10 horizontal by 8 vertical divisions.
     */
    public final static int X_DIV = 10;
    
    public final static int Y_DIV = 8;
    
    /**
     * Samples are 8-bit, 0..255, with 128 as the vertical centre.
     */
    public final static int SAMPLE_MAX = 255;
    
    public final static int SAMPLE_MIN = 0;
    
    public final static int center = 128;

    CaptureMode captureMode;
    
    private List listeners = new ArrayList();
    
    private int memoryDepth;
    
    /**
     * Points per division; getTimePerSample divides one division's time by this.
     */
    private final int horizontalPoints = 250;
    
    private boolean autoRollEnabled = true;
    
    private boolean fetching;
    
    private TimeBase timeBase;
    
    private boolean running;
    
    private int selectedChannel = 0;
    
    private final Object pauseLock = new Object();
    
    private boolean paused = false;

    private final Object openLock = new Object();
    
    private boolean closed = false;
    
    private final Object samplesLock = new Object();

    private Channel[] channels;

    private Channel refChannel;

    private final MathChannel mathChannel;
    
    private FftSettings fftSettings;
    
    private ChannelSettings trace;

    ChannelSettings2 channelState;

    ScopeSettings acquisitionSettings;
    short[] tracePoints;
    short[] mathBuffer;
    int[] channelOffsets;
    TriggerSettings trigger;
    final List pendingCallbacks;
    private TimeBase previousTimeBase;
    
    private AutoMeasure autoMeasure;
    
    private AutosetController autosetController;
    
    private boolean freqMeterEnabled;
    
    private boolean counterEnabled;
    
    private CursorSettings cursorSettings;
    
    private WaveformFileCodec fileHelper;
    
    private SelfCalibrator selfCalibrator;
    
    
    /**
     * Builds four channels, plus the reference and math channels, which start disabled. Math
     * defaults to sources 0 and 1.
     */
    GarnovoDevice() {
        // create channel arrays
        channels           = new Channel[4];
        // create channel objects
        for(int i = 0; i < channels.length; i++)
            channels[i] = new Channel();

        // create reference waveform object
        refChannel = new Channel();
        refChannel.setEnabled(false);

        // create math waveform object
        mathChannel = new MathChannel();
        mathChannel.setEnabled(false);
        mathChannel.setSourceAIndex(0);
        mathChannel.setSourceBIndex(1);
        mathChannel.setVoltsPerDivision(VoltsPerDivision.Vdiv200mV);
        mathChannel.setLevel(127);

        channelState = new ChannelSettings2();
        acquisitionSettings = new ScopeSettings();
        tracePoints = new short[289];
        mathBuffer = new short[577];
        channelOffsets = new int[channels.length];
        // Per-channel offset values, indexed by channel.
        channelOffsets[0] = 0xC0;
        channelOffsets[1] = 0xA0;
        channelOffsets[2] = 0x60;
        channelOffsets[3] = 0x40;

        trigger = new TriggerSettings();
        pendingCallbacks = new CopyOnWriteArrayList();
        previousTimeBase = TimeBase.Tdiv1ms;
        // Must run after channelState and acquisitionSettings are created, since it writes into
        // both.
        initDefaults();

        autoMeasure = new AutoMeasure(this, channels.length, Y_DIV, SAMPLE_MAX, SAMPLE_MIN);
        
        autosetController = new AutosetController(this);
        freqMeterEnabled = false;
        counterEnabled = false;

        selfCalibrator = new SelfCalibrator(this);
        fileHelper = new WaveformFileCodec(this);
        fftSettings = new FftSettings(this);
        trace = new ChannelSettings(this);
        cursorSettings = new CursorSettings(this);
        
        // Runs inside the base constructor, so fields declared in a subclass are not yet
        // initialised when this device is published.
        GarnovoSdk.setDevice(this);
    }

    /**
     * channelMask 15 sets all four low bits, which getDecimation and getEnabledChannelCount read
     * as four enabled channels. timeBaseIndex is written twice; 0x11 is the value that remains.
     */
    private void initDefaults() {
        acquisitionSettings.channelMask = 15;
        acquisitionSettings.timeBaseIndex = 0;
        acquisitionSettings.triggerSource = 0;
        acquisitionSettings.triggerPosition = 50;
        acquisitionSettings.triggerLevel = 192;
        acquisitionSettings.triggerSlope = 0;
        acquisitionSettings.inputBufferSize = 4096;
        acquisitionSettings.outputBufferSize = 4096;
        acquisitionSettings.offsetValue = 0;
        acquisitionSettings.frameCount = 0;
        acquisitionSettings.timeBaseIndex = 0x11;
        int i = 0;
        while (i < 4) {
            channelState.enabled[i] = true;
            channelState.voltsIndex[i] = 0;
            channelState.couplingIndex[i] = 0;
            channelState.flags[i] = false;
            i++;
        }
        channelState.rollCount = 0;
        channelState.levelIndex = 0;
        channelState.enabled[0] = true;
        channelState.enabled[1] = true;
        channelState.enabled[2] = true;
        channelState.enabled[3] = true;
    }

    /**
     * Each enum is looked up by stored ordinal, so an out-of-range value throws
     * ArrayIndexOutOfBoundsException. Running is set before the timebase, so a timebase change
     * while running clears the samples. Ref, math and FFT always end up disabled.
     */
    final void applySettings(HtScopeSettings settings) {
        int i;
        for (i = 0; i < getChannels().length; i++) {
            VoltsPerDivision vpd = VoltsPerDivision.values()[settings.getVoltsPerDivision(i)];
            com.garnovo.ht6000api.ht6000.AttenuationFactor attenuation = com.garnovo.ht6000api.ht6000.AttenuationFactor.values()[settings.getAttenuationFactor(i)];
            InputCoupling coupling = InputCoupling.values()[settings.getInputCoupling(i)];
            getChannels()[i].setEnabled(settings.getChEnabled(i));
            getChannels()[i].setLevel(settings.getChZeroLevel(i));
            getChannels()[i].setVoltsPerDivision(vpd);
            getChannels()[i].setAttenuationFactor(attenuation);
            getChannels()[i].setInputCoupling(coupling);
        }
        TriggerSweep sweep = TriggerSweep.values()[settings.getTriggerSweep()];
        TriggerSlope slope = TriggerSlope.values()[settings.getTriggerSlope()];
        trigger.sweep = sweep;
        trigger.setSource(settings.getTriggerSource());
        trigger.setPosition(settings.getTriggerXPos());
        trigger.setLevel(settings.getTriggerLevel());
        trigger.setSlope(slope);
        TimeBase tb = TimeBase.values()[settings.getTimeBase()];
        CaptureMode mode = CaptureMode.values()[settings.getCaptureMode()];
        setRunning(settings.isRunning());
        memoryDepth = settings.getMemoryDepth();
        setTimeBase(tb);
        setCaptureMode(mode);
        freqMeterEnabled = settings.isFrequencyMeterEnabled();
        counterEnabled = settings.isCounterEnabled();
        getAutoMeasure().clearItems();
        for(i = 0; i < settings.getAutoMeasureNumber(); i++){
            int typeIndex = settings.getAutoMeasureTypes()[i];
            int channelIndex = settings.getAutoMeasureSources()[i];
            AutomeasureType type = AutomeasureType.values()[typeIndex];
            AutomeasureItem item = new AutomeasureItem(channelIndex, type);
            getAutoMeasure().addItem(item);
        }
        getRef().setEnabled(false);
        getMath().setEnabled(false);
        fftSettings.setEnabled(false);
        AutowaveLoader.clearChannels();
    }
    
    final void setCaptureMode(CaptureMode captureMode) {
        if(captureMode != this.captureMode) {
            this.captureMode = captureMode;
        }
    }
    
    final void setPreviousTimeBase(TimeBase timeBase) {
        this.previousTimeBase = timeBase;
    }
    
    final void setFreqMeterEnabled(boolean enabled) {
        this.freqMeterEnabled = enabled;
    }
    /**
     * Parses a little-endian waveform file. Returns false for null or for a header that does not
     * decode to "HTK-DSO" (14 bytes, 7 UTF-16 chars). A short buffer throws
     * BufferUnderflowException. Many fields are read only to advance the position.
     */
    final boolean restoreFromFile(byte[] bytes){
        if(bytes == null) return false;
        ByteBuffer byteBuf = ByteBuffer.wrap(bytes);
        byteBuf.order(ByteOrder.LITTLE_ENDIAN);
        byte[] utf16 = new byte[14];
        byteBuf.get(utf16, 0, 14);
        String header = SignalMath.decodeUtf16(utf16);
        if(header.equals("HTK-DSO") == false){
            return false;
        }
        short rfd = byteBuf.getShort();
        short sys_ver = byteBuf.getShort();
        int baud = byteBuf.getInt();
        int frame_length = byteBuf.getInt();
        int frame_cnt = byteBuf.getInt();
        int start_frame = byteBuf.getShort();
        int curr_frame = byteBuf.getShort();
        int channel_index;
        Channel channel;
        short attenuation;
        short trigger_slope;
        short vb_val;
        for( channel_index = 0;
                channel_index < getChannels().length;
                channel_index++){
            channel = getChannels()[channel_index];
            channel.setEnabled(byteBuf.getInt() == 1);
            // Disabled channels have no settings block, so nothing further is read for them.
            if(channel.isEnabled()) {
    
                short yb = byteBuf.getShort();
                channel.setVoltsPerDivision(VoltsPerDivision.values()[yb]);
                short io = byteBuf.getShort();
                channel.setInputCoupling(InputCoupling.values()[io]);
                attenuation = byteBuf.getShort();
                channel.setAttenuationFactor(AttenuationFactor.values()[attenuation]);
                int jn = byteBuf.getInt();
                int sid = byteBuf.getInt();
                short lv = byteBuf.getShort();
                // Levels are stored inverted: lv 31 becomes level 224.
                channel.setLevel(SAMPLE_MAX - lv);
                int bwl = byteBuf.getShort();
                int inv = byteBuf.getInt();
                int bwlv = byteBuf.getInt();
            }
        }
    
        trigger_slope = byteBuf.getShort();
        int lv = byteBuf.getInt();
        if(trigger_slope != 3 && trigger_slope == 0) {
            trigger_slope = byteBuf.getShort();
            getTrigger().setSlope(TriggerSlope.values()[trigger_slope]);
        }
        short ts = byteBuf.getShort();
        getTrigger().sweep = TriggerSweep.values()[ts];
        short sou = byteBuf.getShort();
        getTrigger().setSource(sou);
        short triggerLevel = byteBuf.getShort();
        // Trigger level is stored inverted the same way, as 255 minus the value.
        triggerLevel = (short)(SAMPLE_MAX - triggerLevel);
        getTrigger().setLevel(triggerLevel);
        byteBuf.getInt();
        byteBuf.getFloat();
        vb_val = byteBuf.getShort();
        setTimeBase(TimeBase.values()[vb_val]);
        // Three shorts are read, and only the last becomes the trigger position.
        vb_val = byteBuf.getShort();
        vb_val = byteBuf.getShort();
        vb_val = byteBuf.getShort();
        getTrigger().setPosition(vb_val);
        return true;
    }
    
    /**
     * Accepts channels 0..3 and returns null when there are no valid samples. The copy is taken
     * under samplesLock so it does not interleave with writers using that lock; notify wakes one
     * waiter.
     */
    final short[] copyChannelSamples(int channel) {
        if(channel < 0)
            throw new java.lang.IllegalArgumentException("channel index cannot be less than 0");
    
        if(channel > 3)
            throw new java.lang.IllegalArgumentException("channel index cannot be greater than 3");
    
        synchronized(samplesLock) {
            short[] samples       = getChannels()[channel].getSamples();
            int validLength = getChannels()[channel].getValidLength();
        
            if(validLength <= 0)
                return null;
        
            short[] output = new short[validLength];
            System.arraycopy(samples, 0, output, 0, validLength);
            samplesLock.notify();
            return output;
        }
    }
    
    /**
     * Add an GarnovoDeviceListener.
     *
     * @param listener the listener to add
     *
     * @see GarnovoDeviceListener
     */
    public void addListener(GarnovoDeviceListener listener){
        // Duplicate listeners are ignored.
        if(listeners.contains(listener) == false)
            listeners.add(listener);
    }

    /**
     * Add an GarnovoDeviceListener.
     *
     * @param filterListeners a list of listeners to add
     *
     * @see GarnovoDeviceListener
     */
    public void addListenerInList(List filterListeners){
        // Adds every listener not already registered, then empties the caller's list.
        if(filterListeners == null) return;

        Iterator i = filterListeners.iterator();

        GarnovoDeviceListener listener = null;
        while(i.hasNext()){
            listener = (GarnovoDeviceListener)i.next();
            if(listeners.contains(listener) == false)
                listeners.add(listener);
        }
        filterListeners.clear();
    }
    
    final int getMemoryDepth() {
        return memoryDepth;
    }
    
    /**
     * listeners is a plain ArrayList, so adding or removing a listener from inside a callback
     * throws ConcurrentModificationException. The same holds for every notify method.
     */
    final void notifyFreqCounterMeter(int freq, int period) {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).updateFreqCounterMeter(freq, period);
        }
    }
    
    final void setCounterEnabled(boolean enabled) {
        this.counterEnabled = enabled;
    }
    
    /**
     * Volts are computed from a copy of the samples, using the channel's current scale and level.
     * Returns null when there are no valid samples.
     */
    final float[] getChannelVolts(int channel) {
        short[] data;
        float[] samples;
    
        if(channel < 0)
            throw new java.lang.IllegalArgumentException("channel index cannot be less than 0");

        if(channel > 3)
            throw new java.lang.IllegalArgumentException("channel index cannot be greater than 3");
    
        data = copyChannelSamples(channel);
    
        if(data == null)
            return null;

        if(data.length <= 0)
            return null;
    
        samples = SignalMath.toVolts(data, getChannels()[channel].getVoltsPerDivision(), getChannels()[channel].getAttenuationFactor(), getChannels()[channel].getLevel());
    
        return samples;
    }
    
    final AutosetController getAutosetController() {
        return autosetController;
    }
    
    final void markOpened(boolean b) {
        closed = false;
    }
    
    /**
     * Clears the device sample data.
     */
    public void clearSamples() {
        // Only validLength is reset. The sample arrays and min/max keep their contents.
        synchronized(samplesLock) {
            for(int i = 0; i < getChannels().length; i++) {
                getChannels()[i].setValidLength(0);
            }
            samplesLock.notify();
        }
    }
    
    /**
     * Closes the Garnovo device.
     */
    public void close() {
        // closed is set first; notifyAll then releases any thread waiting on pauseLock so it can
        // observe the close.
        synchronized(openLock) {
            closed = true;
        }
        synchronized(pauseLock) {
            paused = false;
            pauseLock.notifyAll(); // Unblock the thread
        }
    }
    
    final void setFetching(boolean fetching) {
        this.fetching = fetching;
    }
    
    /**
     * Check whether device is in auto roll.
     *
     * @return true if device is in automatic roll, false otherwise
     */
    final boolean isAutoRollEnabled() {
        return autoRollEnabled;
    }
    
    /**
     * Check whether frequency meter is enabled.
     *
     * @return true if frequency meter is enabled, false otherwise
     *
     * @see GarnovoDevice#setCounterEnabled(boolean)
     * @see GarnovoDevice#isCounterEnabled()
     * @see GarnovoDeviceListener
     */
    final boolean isFreqMeterEnabled() {
        return freqMeterEnabled;
    }
    
    /**
     * Check whether counter is enabled.
     *
     * @return true if counter is enabled, false otherwise
     *
     * @see GarnovoDevice#setCounterEnabled(boolean)
     * @see GarnovoDevice#isFreqMeterEnabled()
     * @see GarnovoDeviceListener
     */
    final boolean isCounterEnabled() {
        return counterEnabled;
    }
    
    final SelfCalibrator getSelfCalibrator() {
        return selfCalibrator;
    }
    
    /**
     * Generates demo signals.
     */
    public abstract void generateDemoSignals();
    
    /**
     * Get garnovo device auto measure object.
     *
     * @return auto measure
     *
     * @see AutoMeasure
     */
    public AutoMeasure getAutoMeasure(){
        return autoMeasure;
    }
    

    /**
     * Get garnovo device capture mode.
     *
     * @return capture mode
     *
     * @see CaptureMode
     * @see GarnovoDevice#setCaptureMode(CaptureMode)
     * @see GarnovoDevice#setTimeBase(TimeBase)
     * @see GarnovoDevice#getTimeBase()
     * @see GarnovoDeviceListener
     */
    public CaptureMode getCaptureMode() {
        return captureMode;
    }
    
    /**
     * Get garnovo device channels array.
     *
     * @return channels array
     *
     * @see GarnovoDevice#getMath()
     * @see GarnovoDevice#getRef()
     */
    public Channel[] getChannels() {
        return channels;
    }


    /**
     * Get file helper object.
     *
     * @return file helper object
     *
     * @see WaveformFileCodec
     */
    public WaveformFileCodec getFileHelper(){
        return fileHelper;
    }

    /**
     * Get math channel object.
     *
     * @return math channel
     *
     * @see GarnovoDevice#getChannels()
     * @see GarnovoDevice#getRef()
     */
    public MathChannel getMath() {
        return mathChannel;
    }

    /**
     * Get reference waveform channel object.
     *
     * @return reference channel object
     *
     * @see GarnovoDevice#getChannels()
     * @see GarnovoDevice#getMath()
     */
    public Channel getRef() {
        return refChannel;
    }

    /**
     * Gets the sample rate of the device.
     *
     * @return the sample rate in samples/second.
     */
    public abstract double getSampleRate();
    
    /**
     * Get currently selected channel.
     *
     * @return currently selected channel ID
     *
     * @see GarnovoDevice#setSelectedChannel(int)
     */
    public int getSelectedChannel() {
        return selectedChannel;
    }


    /**
     * Get garnovo device timebase value.
     *
     * @return timebase
     *
     * @see GarnovoDevice#setTimeBase(TimeBase)
     */
    public TimeBase getTimeBase() {
        return timeBase;
    }

    /**
     * Get channel settings
     *
     * @return trace settings
     *
     * @see ChannelSettings
     */
    public ChannelSettings getTrace() {
        return trace;
    }

    /**
     * Get trigger specific settings object.
     *
     * @return trigger settings
     *
     * @see TriggerSettings
     */
    public TriggerSettings getTrigger() {
        return trigger;
    }
    
    final Object getPauseLock() {
        return pauseLock;
    }
    
    final boolean isPaused() {
        return paused;
    }
    
    /**
     * Check whether this device is opened or closed.
     * @return true if device was opened, false otherwise
     */
    public boolean isOpened() {
        synchronized(openLock){
            return !closed;
        }
    }
    
    /**
     * Will return true if the device is running, false otherwise.
     * @return true if the device is running, false otherwise.
     */
    public boolean isRunning() {
        return running;
    }
    
    final Object getOpenLock() {
        return openLock;
    }
    
    final boolean isClosed() {
        return closed;
    }
    
    final Object getSamplesLock() {
        return samplesLock;
    }
    
    /**
     * Load factory default settings without update to device.
     */
    public void loadDefaultSettings() {
        // Default levels are 64 counts apart, spread around the centre 128.
        getChannels()[0].setLevel(224 /*center + 96*/);
        getChannels()[1].setLevel(160 /*center + 32*/);
        getChannels()[2].setLevel(96 /*center - 32*/);
        getChannels()[3].setLevel(32 /*center - 96*/);
        
        for(int i = 0; i < getChannels().length; i++) {
            getChannels()[i].setEnabled(true);
            getChannels()[i].setVoltsPerDivision(VoltsPerDivision.Vdiv200mV);
            getChannels()[i].setAttenuationFactor(AttenuationFactor.X1);
            getChannels()[i].setInputCoupling(InputCoupling.DC);
        }
        
        trigger.setSource(0);
        trigger.setPosition(50);
        trigger.setLevel(224);
        trigger.setSlope(TriggerSlope.Rising);
        trigger.sweep = TriggerSweep.Auto;
        setRunning(true);
        memoryDepth = 4096;
        setTimeBase(TimeBase.Tdiv20us);
        setCaptureMode(CaptureMode.Normal);
        freqMeterEnabled = false;
        counterEnabled = false;
        getAutoMeasure().clearItems();
        AutowaveLoader.clearChannels();
        getRef().setEnabled(false);
        getMath().setEnabled(false);
        fftSettings.setEnabled(false);
    }
    
    /**
     * Indicates whether GarnovoDevice is currently fetching samples data from device.
     *
     * @return true if device is currently fetching samples data, false otherwise
     */
    final boolean isFetching() {
        return fetching;
    }

    /**
     * Get the FFT settings
     *
     * @return the FFT settings
     *
     * @see FftSettings
     */
    final FftSettings getFftSettings() {
        return fftSettings;
    }

    /**
     * Get the cursor settings
     *
     * @return the cursor settings
     *
     * @see CursorSettings
     */
    final CursorSettings getCursorSettings() {
        return cursorSettings;
    }

    /**
     * Called when the application is paused.
     */
    public void onPause() {
        synchronized(pauseLock) {
            paused = true;
        }
    }

    /**
     * Opens the Garnovo device.
     *
     * @param deviceConnection the connection to the device
     * @param usbInterface the interface claimed to the device
     *
     * @see GarnovoDeviceListener
     */
    public abstract void open(android.hardware.usb.UsbDeviceConnection deviceConnection,
                              android.hardware.usb.UsbInterface usbInterface);

    /**
     * Counts the enabled bits in the low 4 bits of channelMask. Three or four channels give 4.
     * Two give 2 if itv <= 7, else 4. One gives 1 if itv <= 6, 2 if 7, else 4. None gives 0.
     */
    final int getDecimation(){
        int ch_mask = acquisitionSettings.channelMask;
        int itv = acquisitionSettings.timeBaseIndex;
        int i = 0;
        int enabledCount = 0;
        for(; i < 4; i++)
        {
            if(((ch_mask >> i)& 1) == 1)
                enabledCount++;
        }
        if(enabledCount >= 3)
            return 4;
        if(enabledCount == 2)
        {
            if(itv <= 7)
                return 2;
            else
                return 4;
        }
        if(enabledCount == 1)
        {
            if(itv <= 6)
                return 1;
            if(itv <= 7)
                return 2;
            else
                return 4;
        }
        else
        {
            return 0;
        }
    }

    /**
     * Same low-4-bit mask as getDecimation; the defaults give 4.
     */
    final int getEnabledChannelCount(){
        int ret = 0;
        for(int i = 0; i < 4; i++){
            if(((acquisitionSettings.channelMask >> i) & 1) > 0){
                ret++;
            }
        }
        return ret;
    }

    /**
     * Seconds per division / 250. For example, 20us/div gives 80ns per sample.
     */
    final double getTimePerSample(){
        return (TimeBaseTable.getSeconds(getTimeBase())/ horizontalPoints);
    }

    /**
     * Remove the specified listener.
     * @param listener the listener to remove
     */
    public void removeListener(GarnovoDeviceListener listener){
        listeners.remove(listener);
    }

    /**
     * Resets the local settings, then pushes them to the hardware.
     */
    public void restoreFactory() {
        loadDefaultSettings();
        updateSettings();
    }
    
    /**
     * Ratio of the current to the timebase snapshotted at stop. For example, 1ms then 2ms gives
     * 2.0.
     */
    final float getTimebaseRatio() {
        float ratio;
        if(previousTimeBase != getTimeBase()) {
            double previousSeconds = TimeBaseTable.getSeconds(previousTimeBase);
            double currentSeconds = TimeBaseTable.getSeconds(getTimeBase());
        
            ratio = (float)(currentSeconds / previousSeconds);
        } else
            ratio = 1.0f;
    
        return ratio;
    }
    
    /**
     * Enable or disable auto rolling. This option is enabled by default.
     *
     * @param enabled true to enable auto roll, false to set roll mode manually
     *
     * @see GarnovoDevice#setRunning(boolean)
     * @see GarnovoDevice#setCaptureMode(CaptureMode)
     */
    public void setAutoRollEnabled(boolean enabled) {
        this.autoRollEnabled = enabled;
    }

    /**
     * Run device or stop it.
     * @param started true to start device, false to stop it
     */
    public void setRunning(boolean started){
        // Only on a running-to-stopped transition, the live level, volts/div and attenuation of
        // each channel and of math are saved for reference-mode conversion. The timebase is saved
        // too. Stopping again while stopped keeps the earlier snapshot.
        if(!started && this.running) {
            for(int i = 0; i < getChannels().length; i++) {
                Channel channel = getChannels()[i];
                channel.setRefLevel(channel.getLevel());
                channel.setSavedVoltsPerDivision(channel.getVoltsPerDivision());
                channel.setSavedAttenuationFactor(channel.getAttenuationFactor());
            }
        
            getMath().setRefLevel(getMath().getLevel());
            getMath().setSavedVoltsPerDivision(getMath().getVoltsPerDivision());
            getMath().setSavedAttenuationFactor(getMath().getAttenuationFactor());
            previousTimeBase = getTimeBase();
        }
    
        this.running = started;
    }

    /**
     * Set currently selected channel. It has no effect when the channel id
     * is less than 0 or greater than 3.
     *
     * @param channelId ID of the channel to select
     *
     * @see GarnovoDevice#getSelectedChannel()
     */
    public void setSelectedChannel(int channelId) {
        if(channelId < 0)
            return;
    
        if(channelId > 3)
            return;
    
        selectedChannel = channelId;
    }
    
    /**
     * Sets the current device time base. This call has no effect if
     * the given time base is the same as the current device time base value.
     * The channels samples are cleared when the time base changes while the
     * device is running.
     *
     * @param timeBase the timebase value as a constant.
     */
    public void setTimeBase(TimeBase timeBase) {
    
        // Same timebase: no effect. Samples are cleared only while running.
        if(this.timeBase != timeBase) {
            this.timeBase = timeBase;
        
            if(isRunning())
                clearSamples();
        }
    }

    abstract void setChannelOffset(int offset, int channelIndex);
    /**
     * Starts signal auto-scaling.
     */
    public abstract void startAutoset();

    abstract void startCapture();

    public abstract void startCounter();

    /**
     * Starts the self calibration process.
     * @param channels the channels to calibrate.
     */
    public abstract void startSelfCalibration(int[] channels);


    /**
     * Disabled channels keep their previous min/max.
     */
    final void updateSampleRanges() {
        Channel[] channels = getChannels();
    
        for(Channel current : channels) {
            if(current.isEnabled())
                current.updateMinMax();
        }
    }
    
    final void notifyAutosetEnded() {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).onAutosetEnded();
        }
    }

    /**
     * Send settings to the hardware devices. This sends all settings
     * to the device. And any changes made to the device settings
     * will only reach the hardware devices when this method is called.
     */
    public abstract void updateSettings();

    final void notifySelfCaliEnded() {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).onSelfCaliEnded();
        }
    }

    final void notifySettingsChanged() {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).onScopeSettingsChanged();
        }
    }

    final void notifySamplesReceived() {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).onReceivedSamplesData();
        }
    }

    final void notifySingleCaptureEnded() {
        Iterator items = listeners.iterator();

        while(items.hasNext()){
            ((GarnovoDeviceListener)items.next()).onSingleCaptureEnded();
        }
    }
}
