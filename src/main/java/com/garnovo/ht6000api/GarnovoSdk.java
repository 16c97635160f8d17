/*
 * Exposes a static API over one current scope device held in a static field. Most calls return a
 * fixed fallback when no device is loaded. Otherwise they read a setting from the device's
 * channel, trigger, cursor, FFT, math or trace objects, or change one and then call
 * device.updateSettings(). Listeners registered before any device exists are queued and handed to
 * the device that loadDemoDevice or loadRealDevice creates. sdkInitialize must run first, because
 * loadAssetBytes needs the stored Context. Cursor, trace and FFT state are linked: turning FFT on
 * switches the cursor to TRACE mode with the spectrum as its source, and disableCursor undoes
 * that.
 */
package com.garnovo.ht6000api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.garnovo.ht6000api.format.FrequencyFormatter;
import com.garnovo.ht6000api.format.TimeBaseTable;
import com.garnovo.ht6000api.format.TimeFormatter;
import com.garnovo.ht6000api.format.UnitFormatter;
import com.garnovo.ht6000api.format.VoltageFormatter;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.garnovo.ht6000api.ht6000.AutomeasureItem;
import com.garnovo.ht6000api.ht6000.AutomeasureType;
import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;
import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSlope;
import com.garnovo.ht6000api.ht6000.TriggerSweep;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static facade over one current GarnovoDevice; every call acts on that device or returns a fixed
 * fallback value when no device has been loaded yet.
 */
public class GarnovoSdk {
    /**
     * Set by sdkInitialize and read only by loadAssetBytes, which calls getAssets() on it, so
     * asset loading before initialization fails with a NullPointerException.
     */
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * Stays null until sdkInitialize or setConnectionStatus assigns it, so getConnectionStatus can
     * return null before initialization.
     */
    private static ConnectionStatus connectionStatus;
    /**
     * The single current device. loadDemoDevice replaces it, loadRealDevice creates it or reuses
     * it, and setDevice assigns it directly.
     */
    private static GarnovoDevice device;
    /**
     * Holds listeners only while no device exists; each newly created device receives the whole
     * list through addListenerInList. Listeners added while a device exists go straight to that
     * device and are never put in this list, so they are not passed on to a later device.
     */
    private static final List deviceListeners = new ArrayList();

    // 最大自动测量个数
    public static final int MAX_AUTO_MEASURE_NUMBER = 8;

    // 监听者集合
    private static ThrottledDispatcher listenerHub = new ThrottledDispatcher();

    /**
     * Does nothing without a device and forwards the type to the device's auto-measure object.
     */
    public static void addAutoMeasure(AutomeasureType automeasureType) {
        if (device == null) return;

        device.getAutoMeasure().addMeasurement(automeasureType);
    }

    public static void addAutoMeasureItem(AutomeasureItem automeasureItem) {
        if (device == null) return;

        device.getAutoMeasure().addItem(automeasureItem);
    }

    /**
     * 添加设备运行状态监听者
     * @param deviceListener 监听者
     */
    public static void addDeviceListener(GarnovoDeviceListener deviceListener){
        // Without a device the listener is queued here, and the contains check keeps the queue
        // free of duplicates. With a device, any duplicate handling is left to device.addListener.
        if (device == null) {
            if (!deviceListeners.contains(deviceListener)) {
                deviceListeners.add(deviceListener);
            }
        } else {
            device.addListener(deviceListener);
        }

    }

    /**
     * The hub registered here receives the FFT and voltage readout strings built in
     * updateCursorReadout and updateVoltageReadout.
     */
    public static void addOtherListeners(OtherListener listener){
        listenerHub.addListener(listener);
    }

    /**
     * Accepts 0 to 3, plus 4 as a separate value; setCursorSource treats 4 as the FFT spectrum.
     * Any other index throws IllegalArgumentException rather than being ignored.
     */
    private static void checkChannelIndex(int channelIndex) {
        if (channelIndex == 4) {
            return;
        }
        if (channelIndex < 0) {
            throw new IllegalArgumentException("Channel index cannot be less than 0");
        } else if (channelIndex > 3) {
            throw new IllegalArgumentException("Channel index cannot be greater than 3");
        }
    }

    /**
     * 通道水平刻度归中
     * @param channelIndex 需要归中的通道
     */
    public static void centerChannelLevel(int channelIndex) {
        // Levels run from 0 to 255, the range setChannelPos accepts, and 127 is the centre value
        // used here. When the channel already sits at 127, the method returns early and
        // updateSettings is not called.
        if (channelIndex < 0) return;
        if (channelIndex > 3) return;
        if (device == null) return;
        if (device.getChannels()[channelIndex].getLevel() == 127) {
            return;
        }
        device.getChannels()[channelIndex].setLevel(127);
        device.updateSettings();
    }

    public static void centerTriggerLevel(){
        if (device == null) return;
        // The trigger source indexes the channel array, and that channel's level is copied onto
        // the trigger so both share one vertical position. setTriggerLevel throws if the level
        // falls outside 0 to 255.
        int trigSrc = device.getTrigger().getSource();
        int level = device.getChannels()[trigSrc].getLevel();
        if (level != getTriggerLevel()) {
            setTriggerLevel(level);
        }
    }

    public static void clearAutoMeasureItems() {
        if (device == null) return;

        device.getAutoMeasure().clearItems();
    }

    public static void clearAutomotiveWave() {
        if (device == null) return;
        // Needs both a device and a connection status other than Disconnected. It clears every
        // automotive waveform channel and then pushes the settings.
        if (getConnectionStatus() == ConnectionStatus.Disconnected)
            return;
        AutowaveLoader.clearChannels();
        device.updateSettings();
    }

    public static void clearSamples() {
        if (device == null) return;

        device.clearSamples();
    }

    public static String convertFreqToString(int freq){
        return FrequencyFormatter.formatFrequency(freq);
    }

    /**
     * Converts a percentage of the horizontal span into seconds: the timebase's seconds value
     * times 10, divided by 100, times delta. For example, with 0.001 s and delta 25 this gives
     * 0.001 × 10 / 100 × 25 = 0.0025 s. There is no null check, so a device must be loaded, and
     * only 0 to 100 is accepted.
     */
    private static double getTimeDelta(int delta) {
        if (delta < 0) throw new IllegalArgumentException("delta cannot be less than 0");
        if (delta > 100) throw new IllegalArgumentException("delta cannot be greater than 100");
        return TimeBaseTable.getSeconds(device.getTimeBase()) * 10.0 / 100.0 * delta;
    }

    public static void decreaseTimebase() {
        if (device == null) return;

        TimeBase timeBase = device.getTimeBase();
        // previous() returns the same constant at the lower end of the enum, so equality means the
        // smallest timebase is already set and nothing changes.
        if (timeBase == timeBase.previous()) {
            return;
        }
        device.setTimeBase(timeBase.previous());
        device.updateSettings();
    }

    public static void decreaseVoltsPerDiv() {
        if (device == null) return;

        // Steps the currently selected channel rather than taking a channel argument.
        int channel = device.getSelectedChannel();
        VoltsPerDivision voltsPerDivision = device.getChannels()[channel].getVoltsPerDivision();
        if (voltsPerDivision == voltsPerDivision.previous()) {
            return;
        }
        device.getChannels()[channel].setVoltsPerDivision(voltsPerDivision.previous());
        device.updateSettings();
    }

    /**
     * Unlike most getters, this one throws on a bad index and has no device check. The returned
     * labels follow VoltsPerDivision declaration order and are scaled by the channel's attenuation
     * factor.
     */
    public static String[] generateVoltageOrCurrentGears(int channelIndex) {
        if (channelIndex < 0) {
            throw new IllegalArgumentException("Channel index cannot be less than 0");
        } else if (channelIndex > 3) {
            throw new IllegalArgumentException("Channel index cannot be greater than 3");
        }
        return getVoltsPerDivisionStrings(device.getChannels()[channelIndex]);
    }

    public static int getAnalogChannelsCount() {
        return 4;
    }

    /**
     * Out-of-range indexes and a missing device both fall back to X1 instead of throwing.
     */
    public static AttenuationFactor getAttenuationFactor(int channelIndex) {
        if (channelIndex < 0) return AttenuationFactor.X1;
        if (channelIndex > 3) return AttenuationFactor.X1;
        if (device == null) return AttenuationFactor.X1;
        return device.getChannels()[channelIndex].getAttenuationFactor();
    }

    public static List getAutoMeasureItems() {
        if (device == null) return null;
        return device.getAutoMeasure().getItems();
    }

    public static int getAutoMeasureSource() {
        if (device == null) return 0;
        return device.getAutoMeasure().getChannelIndex();
    }

    /**
     * Range-checks against the automotive loader's channel array rather than against 4, and
     * returns -1 when the index is outside it.
     */
    public static int getAutomotiveLevel(int channel) {
        if (channel < 0) return -1;
        if (channel > AutowaveLoader.getChannels().length - 1) return -1;
        return AutowaveLoader.getChannels()[channel].level;
    }

    public static CaptureMode getCaptureMode() {
        if (device == null) return CaptureMode.Normal;
        return device.getCaptureMode();
    }

    public static boolean[] getChannelStatus() {
        // Always returns 4 entries. Entries beyond the device's channel count, or all entries when
        // there is no device, stay false.
        boolean[] status = new boolean[4];
        for (int i = 0; i < 4; i++) {
            status[i] = false;
        }
        if (device == null) return status;
        for (int i = 0; i < device.getChannels().length; i++) {
            status[i] = device.getChannels()[i].isEnabled();
        }
        return status;
    }

    public static ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public static InputCoupling getCoupling(int channelIndex) {
        if (channelIndex < 0) return InputCoupling.GND;
        if (channelIndex > 3) return InputCoupling.GND;
        if (device == null) return InputCoupling.GND;
        return device.getChannels()[channelIndex].getInputCoupling();
    }

    public static byte[] getCsvContents(int channelIndex) {
        // The index is validated before the device check, so a bad index throws even when no
        // device is loaded; a valid index without a device yields null.
        if (channelIndex < 0)
            throw new IllegalArgumentException("channel index cannot be less than 0");
        if (channelIndex > 3)
            throw new IllegalArgumentException("channel index cannot be greater than 3");
        if (device == null) return null;
        return device.getFileHelper().exportCsv(channelIndex);
    }

    public static int getCursorSource() {
        if (device == null) return 0;
        return device.getCursorSettings().getSource();
    }

    public static HtCursorMeasureType getCursorType() {
        if (device == null) return HtCursorMeasureType.CROSS;
        return device.getCursorSettings().getMeasureType();
    }

    public static GarnovoDevice getDevice() {
        return device;
    }

    /**
     * No device check; the index goes straight into the spectrum array of the FFT settings.
     */
    static double getFftValue(int index) {
        return getDevice().getFftSettings().getSpectrum()[index];
    }

    public static String getDriverVersion() {
        if (device == null) return null;
        // The version map exists only for Ht6000Device, so a demo device gives null here as well.
        Map map = getScopeVersions();
        if (map == null) return null;
        return (String) map.get("Driver Version");
    }

    public static int getFftLevel() {
        // 128 is the fallback FFT zero level when no device exists.
        if (device == null) return 128;
        return device.getFftSettings().getZeroLevel();
    }

    public static int getFftSource() {
        if (device == null) return 0;
        return device.getFftSettings().getSourceChannel();
    }

    public static FftUnit getFftUnit() {
        if (device == null) return FftUnit.Vrms;
        return device.getFftSettings().getUnit();
    }

    public static FftVerticalScale getFftVerticalScale() {
        if (device == null) return FftVerticalScale.VerticalS1mV;
        return device.getFftSettings().getVerticalScale();
    }

    public static FftWindow getFftWindow() {
        if (device == null) return FftWindow.Rectangle;
        return device.getFftSettings().getWindow();
    }

    public static String getFpgaVersion() {
        if (device == null) return null;
        Map map = getScopeVersions();
        if (map == null) return null;
        return (String) map.get("FPGA Version");
    }

    public static String getFrequencyStringOfDelta(int delta) {
        // The sign of delta is dropped. The result is 1 divided by the time span from
        // getTimeDelta. Example: with 0.001 s and delta 25 the span is 0.0025 s, giving 400. A
        // delta of 0 makes the division yield positive infinity, which is what the formatter then
        // receives.
        int absDelta = Math.abs(delta);
        if (absDelta > 100)
            throw new IllegalArgumentException("The absolute value of delta cannot be greater than 100");
        return FrequencyFormatter.formatFrequency(1.0 / getTimeDelta(absDelta));
    }

    public static MathChannel getMathChannel() {
        if (device == null) return null;
        return device.getMath();
    }

    public static int getMathOperator() {
        if (device == null) return -1;
        // Returns ordinals rather than enum values; -1 signals that there is no device.
        return device.getMath().getOperator().ordinal();
    }

    public static int getMathSourceAIndex() {
        if (device == null) return -1;
        return device.getMath().getSourceAIndex();
    }

    public static int getMathSourceBIndex() {
        if (device == null) return -1;
        return device.getMath().getSourceBIndex();
    }

    public static int getMathVoltsIndex() {
        if (device == null) return -1;
        return device.getMath().getVoltsPerDivision().ordinal();
    }

    public static int getMemoryDepth() {
        if (device == null) return 0;
        return device.getMemoryDepth();
    }

    public static int getNumberOfAnalogChannels() {
        return 4;
    }

    public static String getProductSn() {
        if (device == null) return null;
        Map map = getScopeVersions();
        if (map == null) return null;
        return (String) map.get("Product SN");
    }

    public static Channel getRefChannel() {
        if (device == null) return null;
        return device.getRef();
    }

    public static byte[] getRefFileContents(int channelIndex) {
        if (channelIndex < 0)
            throw new IllegalArgumentException("channel index cannot be less than 0");
        if (channelIndex > 3)
            throw new IllegalArgumentException("channel index cannot be greater than 3");
        if (device == null) return null;
        return device.getFileHelper().exportBinary(channelIndex);
    }

    public static double getSampleRate(){
        // No device check, so this throws a NullPointerException if called before a device is
        // loaded.
        return device.getSampleRate();
    }

    public static String getSampleRateString(){
        // Divides the raw rate by 10^9 before formatting; a rate of 250000000, for example, is
        // passed on as 0.25.
        return UnitFormatter.formatSampleRate(device.getSampleRate() / 1000.0 / 1000.0 / 1000.0);
    }

    public static Map getScopeVersions() {
        // instanceof is false for null, so this returns null both with no device and with a demo
        // device.
        if (!(device instanceof Ht6000Device)) return null;
        return ((Ht6000Device) device).getDataMap();
    }

    public static TimeBase getTimeBase() {
        if (device == null) return TimeBase.Tdiv20us;
        return device.getTimeBase();
    }

    public static String getTimeBaseString() {
        if (device == null) return null;
        // Looks up the seconds per division for the current timebase and formats that value as a
        // time string.
        return TimeFormatter.formatTime(TimeBaseTable.getSeconds(device.getTimeBase()));
    }

    public static String getTimeStringOfDelta(int delta) {
        // Same delta rules as getFrequencyStringOfDelta, but returns the time span itself instead
        // of its reciprocal.
        int absDelta = Math.abs(delta);
        if (absDelta > 100)
            throw new IllegalArgumentException("The absolute value of delta cannot be greater than 100");
        return TimeFormatter.formatTime(getTimeDelta(absDelta));
    }

    public static int getTraceXPos() {
        if (device == null) return 0;
        return device.getTrace().getXPos();
    }

    public static String getTraceXPosFreq() {
        if (device == null) return "";
        device.getTrace();
        return null;
    }

    public static String getTraceXPosVoltage() {
        if (device == null) return "";
        return device.getTrace().getXPosVoltage();
    }

    public static int getTriggerLevel() {
        if (device == null) return -1;
        return device.getTrigger().getLevel();
    }

    public static TriggerSlope getTriggerSlope() {
        if (device == null) return TriggerSlope.Rising;
        return device.getTrigger().getSlope();
    }

    public static int getTriggerSource() {
        if (device == null) return 0;
        return device.getTrigger().getSource();
    }

    public static TriggerSweep getTriggerSweep() {
        if (device == null) return TriggerSweep.Auto;
        return device.getTrigger().sweep;
    }

    public static int getTriggerXPos() {
        if (device == null) return 0;
        return device.getTrigger().getPosition();
    }

    /**
     * Returns the trigger position as a stored percentage, while getTriggerXPos returns the
     * integer position.
     */
    public static float getTriggerXPosOriginal() {
        if (device == null) return 0;
        return device.getTrigger().getPositionPercent();
    }

    public static byte[] getTxtContents(int channelIndex) {
        if (channelIndex < 0)
            throw new IllegalArgumentException("channel index cannot be less than 0");
        if (channelIndex > 3)
            throw new IllegalArgumentException("channel index cannot be greater than 3");
        if (device == null) return null;
        return device.getFileHelper().exportText(channelIndex);
    }

    public static String getVoltageOrAmpereStringAtPosition(int index){
        // Positions use the 0 to 255 range. The level of the cursor source channel is subtracted,
        // so the readout is relative to that channel's zero line. Example: level 127 and position
        // 200 give a delta of 73, which the channel formats.
        if (index < 0)
            throw new IllegalArgumentException("position cannot be less than 0");
        if (index > 255)
            throw new IllegalArgumentException("position cannot be greater than 255");
        if (device == null) return "";

        int chIndex = device.getCursorSettings().getSource();
        return getVoltageOrAmpereStringOfDelta(index - device.getChannels()[chIndex].getLevel());
    }

    public static String getVoltageOrAmpereStringOfDelta(int delta){
        // No device check; the delta is formatted by whichever channel is the cursor source.
        int chIndex = device.getCursorSettings().getSource();
        return device.getChannels()[chIndex].formatLevel(delta);
    }

    public static String getVoltsDivString(int channel) {
        if (device == null) return null;
        // The channel index is not range-checked. The string combines the volts-per-division step
        // with the probe attenuation.
        Channel ch = device.getChannels()[channel];
        VoltsPerDivision voltsPerDivision = ch.getVoltsPerDivision();
        AttenuationFactor attenuationFactor = ch.getAttenuationFactor();
        return SignalMath.formatVoltsPerDivision(voltsPerDivision, attenuationFactor);
    }

    public static VoltsPerDivision getVoltsPerDivision(int channelIndex) {
        if (device == null) return VoltsPerDivision.Vdiv1V;
        if (channelIndex < 0) return VoltsPerDivision.Vdiv1V;
        if (channelIndex > 3) return VoltsPerDivision.Vdiv1V;
        return device.getChannels()[channelIndex].getVoltsPerDivision();
    }


    public static void increaseTimebase() {
        if (device == null) return;

        TimeBase timeBase = device.getTimeBase();
        // next() returns the same constant at the top of the enum. Moving to Tdiv500ms or any
        // slower timebase turns off the cursor tool before the new timebase is set.
        if (timeBase == timeBase.next()) {
            return;
        }
        if (timeBase.next().ordinal() >= TimeBase.Tdiv500ms.ordinal()) {
            disableCursor();
        }
        device.setTimeBase(timeBase.next());
        device.updateSettings();
    }

    public static void increaseVoltsPerDiv() {
        if (device == null) return;

        int channel = device.getSelectedChannel();
        VoltsPerDivision voltsPerDivision = device.getChannels()[channel].getVoltsPerDivision();
        if (voltsPerDivision == voltsPerDivision.next()) {
            return;
        }
        device.getChannels()[channel].setVoltsPerDivision(voltsPerDivision.next());
        device.updateSettings();
    }

    public static boolean isAutoSetting() {
        // Reports true when no device is loaded, as well as while autoset runs.
        return device == null || device.getAutosetController().isRunning();
    }

    public static boolean isAutomotiveChannelEnabled(int channel) {
        // Unlike most other checks here, this needs no device, because the automotive channels
        // live in AutowaveLoader.
        return channel >= 0 && channel <= AutowaveLoader.getChannels().length - 1 && AutowaveLoader.getChannels()[channel].isEnabled();
    }

    public static boolean isCounterEnabled() {
        if (device == null) return false;
        return device.isCounterEnabled();
    }

    public static boolean isCursorEnabled() {
        if (device == null) return false;
        return device.getCursorSettings().isEnabled();
    }

    public static boolean isDisConnected() {
        // A missing device counts as disconnected regardless of the stored status.
        return device == null || getConnectionStatus() == ConnectionStatus.Disconnected;
    }

    public static boolean isFftEnabled() {
        return device != null && device.getFftSettings().isEnabled();
    }

    public static boolean isFftSourceEnabled() {
        if (device == null) return false;
        return device.getCursorSettings().isFftSource();
    }

    public static boolean isFrequencyMeterEnabled() {
        if (device == null) return false;
        return device.isFreqMeterEnabled();
    }

    public static boolean isInRealMode() {
        // Same result as isRealDevice(): true only when the current device is an Ht6000Device.
        return device != null && device instanceof Ht6000Device;
    }

    public static boolean isLargestTimebase() {
        if (device == null) return false;
        TimeBase timeBase = device.getTimeBase();
        // For a demo device, Tdiv1ms and every slower timebase count as the largest. Only this
        // query applies that limit; increaseTimebase checks next() alone.
        if (device instanceof DemoDevice && timeBase.ordinal() >= TimeBase.Tdiv1ms.ordinal()) {
            return true;
        }
        return timeBase == timeBase.next();
    }

    public static boolean isLargestVoltsPerDiv() {
        if (device == null) return false;
        int channel = device.getSelectedChannel();
        VoltsPerDivision voltsPerDivision = device.getChannels()[channel].getVoltsPerDivision();
        return voltsPerDivision == voltsPerDivision.next();
    }

    public static boolean isMathEnabled() {
        return device != null && device.getMath().isEnabled();
    }

    public static boolean isRealDevice() {
        if (device == null) return false;
        return device instanceof Ht6000Device;
    }

    public static boolean isRealDevice(GarnovoDevice dev) {
        return Ht6000Device.class.isInstance(dev);
    }

    public static boolean isRefEnabled() {
        return device != null && device.getRef().isEnabled();
    }

    public static boolean isScopeRunning() {
        return device != null && device.isRunning();
    }

    public static boolean isSelfCalibrating() {
        // Like isAutoSetting, this reports true when there is no device.
        return device == null || device.getSelfCalibrator().isRunning();
    }

    public static boolean isSmallestTimebase() {
        if (device == null) return false;
        TimeBase timeBase = device.getTimeBase();
        return timeBase == timeBase.previous();
    }

    public static boolean isSmallestVoltsPerDiv() {
        if (device == null) return false;
        int channel = device.getSelectedChannel();
        VoltsPerDivision voltsPerDivision = device.getChannels()[channel].getVoltsPerDivision();
        return voltsPerDivision == voltsPerDivision.previous();
    }

    public static boolean isTraceEnabled() {
        if (device == null) return false;
        return device.getTrace().isEnabled();
    }

    public static boolean isTriggered() {
        // "Triggered" here means the device reports that it is fetching data.
        return device != null && device.isFetching();
    }

    public static void loadAutomotive(AutoDiagnosisType type) {
        AutowaveLoader.loadDiagnosis(type);
    }

    public static void loadCsvData(byte[] data) {
        // A null array or a missing device is ignored silently.
        if (data == null) return;
        if (device == null) return;
        device.getFileHelper().loadCsv(data);
    }

    /**
     * 加载演示设备
     * @param deviceListener 设备监听者
     * @param settings  设备设置类，不设置可以传null
     */
    public static void loadDemoDevice(GarnovoDeviceListener deviceListener, HtScopeSettings settings) {
        // The demo device always replaces whatever device was loaded before, which is closed first.
        if (device != null) {
            device.close();
        }
        // Listeners are attached first: the given one, then the queued list. Then either the
        // supplied settings or the defaults are applied, the settings are pushed, demo signals are
        // generated, and finally the automotive loader is pointed at the new device.
        device = new DemoDevice();
        device.addListener(deviceListener);
        device.addListenerInList(deviceListeners);
        if (settings == null) {
            device.loadDefaultSettings();
        }
        else {
            device.applySettings(settings);
        }
        device.updateSettings();
        device.generateDemoSignals();
        AutowaveLoader.setDevice(device);
    }

    public static void loadRealDevice(GarnovoDeviceListener deviceListener,
                                      UsbDeviceConnection usbDeviceConnection,
                                      UsbInterface usbInterface,
                                      HtScopeSettings settings) {
        // A demo device is closed and dropped so that a hardware device is created in its place.
        if (DemoDevice.class.isInstance(device)) {
            device.close();
            device = null;
        }
        // When a hardware device already exists, this block is skipped. The listener and settings
        // arguments are then ignored, and the existing device is only reopened on the given
        // connection.
        if (device == null) {
            device = new Ht6000Device();
            if (settings == null) {
                device.loadDefaultSettings();
            }
            else {
                device.applySettings(settings);
            }
            device.addListener(deviceListener);
            device.addListenerInList(deviceListeners);
        }
        device.open(usbDeviceConnection, usbInterface);
        device.updateSettings();
        AutowaveLoader.setDevice(device);
    }

    public static boolean loadRfcData(byte[] data) {
        if (data == null) return false;
        if (device == null) return false;
        // Returns the loader's success flag and returns false for null data or when no device is
        // loaded.
        return device.getFileHelper().loadBinary(data);
    }

    public static void removeDeviceListener(GarnovoDeviceListener deviceListener) {
        // Mirrors addDeviceListener: with no device, removal affects only the queue; otherwise
        // only the device's own listeners.
        if (device == null) {
            deviceListeners.remove(deviceListener);
        } else {
            device.removeListener(deviceListener);
        }

    }

    public static void resetCounter() {
        if (device == null) return;
        // Turns the counter on first when it is off; startCounter is then called in either case.
        if (!device.isCounterEnabled()) {
            device.setCounterEnabled(true);
            device.startCounter();
        }
        device.startCounter();
    }

    public static void resetToFactory() {
        if (device == null) return;

        // The cursor tool is turned off before the defaults are loaded, which also resets any
        // FFT-linked cursor state through disableCursor.
        disableCursor();
        device.loadDefaultSettings();
        device.updateSettings();
    }

    /**
     * 初始化sdk
     * @param activity 当前上下文环境
     */
    public static void sdkInitialize(Context activity) {
        // The context is replaced on every call, but the status is set to Disconnected only while
        // it is still null, so a status set earlier survives a repeated initialization.
        appContext = activity;
        if (connectionStatus == null) {
            connectionStatus = ConnectionStatus.Disconnected;
        }
    }

    public static void setAttenuationFactor(int channelIndex, AttenuationFactor attenuationFactor) {
        if (device == null) return;
        if (channelIndex < 0) return;
        if (channelIndex > 3) return;
        // Settings are pushed only when the factor actually changes.
        if (device.getChannels()[channelIndex].getAttenuationFactor() != attenuationFactor) {
            device.getChannels()[channelIndex].setAttenuationFactor(attenuationFactor);
            device.updateSettings();
        }
    }

    public static void setAutoMeasureSource(int channelIndex) {
        if (device == null) return;
        // Throws for indexes outside 0 to 4 even though the null-device case returns quietly.
        // Index 4 is accepted and stored as is. Unlike most setters, no updateSettings call
        // follows.
        checkChannelIndex(channelIndex);
        device.getAutoMeasure().setChannelIndex(channelIndex);
    }

    public static void setAutomotiveLevel(int level, int channel) {
        // Out-of-range channels and levels outside 0 to 255 are ignored silently instead of
        // throwing.
        if (channel < 0) return;
        if (channel > AutowaveLoader.getChannels().length - 1) return;
        if (level < 0) return;
        if (level > 255) return;
        AutowaveLoader.getChannels()[channel].level = level;
    }

    public static void setChannelPos(int channelIndex, int pos) {
        if (channelIndex < 0) return;
        if (channelIndex > 3) return;
        // Positions outside 0 to 255 are ignored, and an unchanged position skips updateSettings.
        if (pos < 0) return;
        if (pos > 255) return;
        if (device == null) return;

        if (device.getChannels()[channelIndex].getLevel() == pos) {
            return;
        }
        device.getChannels()[channelIndex].setLevel(pos);
        device.updateSettings();
    }

    public static void setConnectionStatus(ConnectionStatus connectionStatus) {
        GarnovoSdk.connectionStatus = connectionStatus;
    }

    public static void setCoupling(int channel, InputCoupling value) {
        if (channel < 0) return;
        if (channel > 3) return;
        if (device == null) return;

        if (device.getChannels()[channel].getInputCoupling() != value) {
            device.getChannels()[channel].setInputCoupling(value);
            device.updateSettings();
        }
    }

    /**
     * Compares against the current cursor state so the settings are pushed only on a real change.
     */
    public static void setCursorEnabled(boolean isCursorEnabled) {
        if (device == null) return;

        if (isCursorEnabled == isCursorEnabled()) {
            return;
        }
        device.getCursorSettings().setEnabled(isCursorEnabled);
        device.updateSettings();
    }

    public static void setCursorSource(int channelIndex) {
        if (device == null) return;

        // Index 4 selects the spectrum: the cursor becomes TRACE type with the FFT as its source,
        // the trace is reset and enabled, and FFT is switched on. The stored source channel stays
        // at its previous value. Indexes 0 to 3 set the channel, clear the FFT source and turn FFT
        // off.
        checkChannelIndex(channelIndex);
        if (channelIndex == 4) {
            device.getCursorSettings().setMeasureType(HtCursorMeasureType.TRACE);
            device.getCursorSettings().setFftSource(true);
            // setTraceXPos itself calls updateSettings, so along this path the settings are pushed
            // more than once. Neither branch changes whether the cursor is enabled.
            setTraceXPos(-1);
            setTraceEnabled(true);
            device.getFftSettings().setEnabled(true);
        } else {
            device.getCursorSettings().setSource(channelIndex);
            device.getCursorSettings().setFftSource(false);
            device.getFftSettings().setEnabled(false);
            // Only when the cursor is of CROSS type is the trace turned off; a TRACE cursor keeps
            // its trace.
            if (device.getCursorSettings().getMeasureType() == HtCursorMeasureType.CROSS) {
                device.getCursorSettings().setMeasureType(HtCursorMeasureType.CROSS);
                setTraceEnabled(false);
            }
        }
        device.updateSettings();
    }

    public static void setCursorType(HtCursorMeasureType measureType) {
        if (device == null) return;

        if (measureType != device.getCursorSettings().getMeasureType()) {
            // Choosing TRACE resets and enables the trace only when it is off. Choosing CROSS
            // moves the cursor off the spectrum and turns the trace off. Any other type only has
            // the new type stored.
            if (measureType == HtCursorMeasureType.TRACE && !device.getTrace().isEnabled()) {
                setTraceXPos(-1);
                setTraceEnabled(true);
            } else if (measureType == HtCursorMeasureType.CROSS) {
                if (device.getCursorSettings().isFftSource()) {
                    // first enabled channel, or 0 if none
                    int chIndex = 0;
                    if (device.getEnabledChannelCount() > 0) {
                        for (int i = 0; i < device.getChannels().length; i++) {
                            if (device.getChannels()[i].isEnabled()) {
                                chIndex = i;
                                break;
                            }
                        }
                    }
                    // Moves the cursor back to a real channel, because index 4 never updated the
                    // stored source.
                    device.getCursorSettings().setSource(chIndex);
                }
                device.getCursorSettings().setFftSource(false);
                setTraceEnabled(false);
            }
            device.getCursorSettings().setMeasureType(measureType);
            device.updateSettings();
        }
    }

    public static void setFftEnabled(boolean enabled) {
        if (device == null) return;

        // Turning FFT on also enables the cursor in TRACE mode on the spectrum and resets the
        // trace. Turning it off delegates to disableCursor and returns; settings are then pushed
        // only if that method found a cursor enabled on the FFT source.
        if (device.getFftSettings().isEnabled() == enabled) {
            return;
        }
        device.getFftSettings().setEnabled(enabled);
        if (!enabled) {
            disableCursor();
            return;
        }
        device.getCursorSettings().setEnabled(true);
        device.getCursorSettings().setMeasureType(HtCursorMeasureType.TRACE);
        device.getCursorSettings().setFftSource(true);
        setTraceXPos(-1);
        setTraceEnabled(true);
        device.updateSettings();
    }

    public static void setFftLevelPos(int zeroLevel) {
        if (device == null) return;
        // The level is neither range-checked nor followed by updateSettings, unlike the math and
        // reference level setters.
        if (device.getFftSettings() == null) return;
        if (device.getFftSettings().getZeroLevel() != zeroLevel) {
            device.getFftSettings().setZeroLevel(zeroLevel);
        }
    }

    public static void setFftSource(int channelIndex) {
        if (device == null) return;
        if (channelIndex < 0) return;
        if (channelIndex > 3) return;

        // Out-of-range indexes are ignored, and there is no updateSettings call afterwards.
        if (device.getFftSettings().getSourceChannel() != channelIndex) {
            device.getFftSettings().setSourceChannel(channelIndex);
        }
    }

    public static void setFftUnit(FftUnit unit) {
        if (device == null) return;

        // A unit change resets the vertical scale to the matching first step: 1 mV for Vrms, 1 dB
        // for any other unit.
        if (device.getFftSettings().getUnit() != unit) {
            device.getFftSettings().setUnit(unit);
            if (unit == FftUnit.Vrms) {
                device.getFftSettings().setVerticalScale(FftVerticalScale.VerticalS1mV);
            } else {
                device.getFftSettings().setVerticalScale(FftVerticalScale.VerticalS1dB);
            }
            device.updateSettings();
        }
    }

    public static void setFftVerticalScale(FftVerticalScale scale) {
        if (device == null) return;

        // Only the stored scale changes; updateSettings is not called.
        if (device.getFftSettings().getVerticalScale() != scale) {
            device.getFftSettings().setVerticalScale(scale);
        }
    }

    public static void setFftWindow(FftWindow window) {
        if (device == null) return;

        if (device.getFftSettings().getWindow() != window) {
            device.getFftSettings().setWindow(window);
        }
    }

    public static void setFrequencyMeterEnabled(boolean enabled) {
        // No device check, so this throws a NullPointerException without a device.
        if (device.isFreqMeterEnabled() == enabled) {
            return;
        }
        device.setFreqMeterEnabled(enabled);
        device.updateSettings();
    }

    public static void setMathEnabled(boolean enabled) {
        if (device == null) return;

        // Only the math channel's flag changes; updateSettings is not called.
        if (device.getMath().isEnabled() == enabled) {
            return;
        }
        device.getMath().setEnabled(enabled);
    }

    public static void setMathLevelPos(int zeroLevel) {
        if (zeroLevel < 0) return;
        if (zeroLevel > 255) return;
        if (device == null) return;

        // Levels outside 0 to 255 are ignored, and an unchanged level skips updateSettings.
        if (device.getMath().getLevel() == zeroLevel) {
            return;
        }
        device.getMath().setLevel(zeroLevel);
        device.updateSettings();
    }

    public static void setMathVoltsPerDiv(VoltsPerDivision voltsPerDivision) {
        if (device == null) return;

        if (device.getMath().getVoltsPerDivision() != voltsPerDivision) {
            device.getMath().setVoltsPerDivision(voltsPerDivision);
        }
    }

    public static void setRefEnabled(boolean enabled) {
        if (device == null) return;
        // Always pushes the settings, even when the flag is already equal to enabled.
        device.getRef().setEnabled(enabled);
        device.updateSettings();
    }

    public static void setRefLevelPos(int zeroLevel) {
        if (zeroLevel < 0) return;
        if (zeroLevel > 255) return;
        if (device == null) return;
        if (device.getRef().getLevel() == zeroLevel) {
            return;
        }
        device.getRef().setLevel(zeroLevel);
        device.updateSettings();
    }

    public static void setSelectedChannel(int selectedChannel) {
        if (device == null) return;
        // Only stores the selection. The volts-per-division step methods use this selected
        // channel.
        if (device.getSelectedChannel() == selectedChannel) {
            return;
        }
        device.setSelectedChannel(selectedChannel);
    }

    public static void setTimebase(int timeBaseIndex) {
        // Accepts ordinals from 0 up to Tdiv1000s. At Tdiv500ms and above the cursor is turned
        // off, the same threshold increaseTimebase uses.
        if (timeBaseIndex < 0) return;
        if (timeBaseIndex > TimeBase.Tdiv1000s.ordinal()) return;
        if (device == null) return;

        if (timeBaseIndex >= TimeBase.Tdiv500ms.ordinal()) {
            disableCursor();
        }
        device.setTimeBase(TimeBase.values()[timeBaseIndex]);
        device.updateSettings();
    }

    public static void setTraceEnabled(boolean enabled) {
        if (device == null) return;
        // Only sets the trace flag; callers such as setCursorSource rely on a later
        // updateSettings.
        device.getTrace().setEnabled(enabled);
    }

    public static void setTraceXPos(int traceXPos) {
        if (device == null) return;

        // The FFT paths pass -1 here before enabling the trace.
        device.getTrace().setXPos(traceXPos);
        device.updateSettings();
    }

    public static void setTriggerLevel(int trigLevel) {
        // A missing device returns before the range check, so an out-of-range level throws only
        // when a device is loaded.
        if (device == null) return;

        if (trigLevel < 0) {
            throw new IllegalArgumentException("Trigger level cannot be less than 0");
        } else if (trigLevel > 255) {
            throw new IllegalArgumentException("Trigger level cannot be greater than 255");
        }
        device.getTrigger().setLevel(trigLevel);
        device.updateSettings();
    }

    public static void setTriggerSlope(TriggerSlope trigSlope) {
        if (device == null) return;
        device.getTrigger().setSlope(trigSlope);
        device.updateSettings();
    }

    public static void setTriggerSource(int trigSource) {
        // Unlike setTriggerLevel, the range is checked before the device, so a bad source throws
        // even without a device.
        if (trigSource < 0) {
            throw new IllegalArgumentException("Trigger source cannot be less than 0");
        } else if (trigSource > 3) {
            throw new IllegalArgumentException("Trigger source cannot be greater than 3");
        }
        if (device == null) return;
        device.getTrigger().setSource(trigSource);
        device.updateSettings();
    }

    public static void setTriggerSweep(TriggerSweep trigSweep) {
        if (device == null) return;

        // Any sweep except Single also sets the device running; choosing Single leaves the run
        // state as it was.
        device.getTrigger().sweep = trigSweep;
        if (trigSweep != TriggerSweep.Single) {
            device.setRunning(true);
        }
        device.updateSettings();
    }

    public static void setTriggerXPos(int trigXPos) {
        if (device == null) return;

        device.getTrigger().setPosition(trigXPos);
        device.updateSettings();
    }

    public static void startAutoset() {
        if (device == null) return;

        // Autoset turns the cursor tool off first only while FFT is enabled.
        if (device.getFftSettings().isEnabled()) {
            disableCursor();
        }
        device.startAutoset();
    }

    public static void startSelfCalibration() {
        if (device == null) return;

        // Calibration is skipped for the demo device, and the cursor is turned off before all four
        // channels are calibrated.
        if (!isInRealMode()) {
            return;
        }
        disableCursor();
        device.startSelfCalibration(new int[]{0, 1, 2, 3});
    }

    public static void stopAutoSetting() {
        if (device == null) return;
        // Both stop methods tolerate a missing controller as well as a missing device.
        if (device.getAutosetController() == null) return;
        device.getAutosetController().stop();
    }

    public static void stopSelfCalibrating() {
        if (device == null) return;
        if (device.getSelfCalibrator() == null) return;
        device.getSelfCalibrator().stop();
    }

    public static void switchChannelEnabled(int channel) {
        if (device == null) return;
        if (channel < 0) return;
        if (channel > 3) return;

        // Toggles the channel, so calling this twice restores the original state.
        boolean enabled = device.getChannels()[channel].isEnabled();
        device.getChannels()[channel].setEnabled(!enabled);
        device.updateSettings();
    }

    public static void switchRunStop() {
        if (device == null) return;

        boolean running = device.isRunning();
        device.setRunning(!running);
        device.updateSettings();
    }

    public static void updateTriggerLevelColor(HtMarkerView triggerLevelView, HtScopeView scopeView) {
        if (device == null) return;
        if (triggerLevelView == null) return;
        if (scopeView == null) return;
        int trigSrc = device.getTrigger().getSource();
        // The marker takes the color of the trigger source channel, and invalidate is called only
        // when that color differs from the current one.
        if (trigSrc < 0) return;
        if (triggerLevelView.getMarkerColor() != scopeView.getChannelColors()[trigSrc]) {
            triggerLevelView.setMarkerColor(scopeView.getChannelColors()[trigSrc]);
            triggerLevelView.invalidate();
        }
    }

    private static String[] getVoltsPerDivisionStrings(Channel c) {
        // One entry per VoltsPerDivision constant, so an array index equals the enum ordinal.
        int len = VoltsPerDivision.values().length;
        String[] strings = new String[len];
        AttenuationFactor attenuationFactor = c.getAttenuationFactor();
        for (int i = 0; i < len; i++) {
            VoltsPerDivision vpd = VoltsPerDivision.values()[i];
            strings[i] = SignalMath.formatVoltsPerDivision(vpd, attenuationFactor);
        }
        return strings;
    }

    static void setDevice(GarnovoDevice device) {
        // Replaces the device without closing the previous one and without attaching any queued
        // listeners.
        GarnovoSdk.device = device;
    }



    static void setTriggerXPosOriginal(float trigXPos) {
        if (device == null) return;
        // The percentage form pairs with getTriggerXPosOriginal; this path does not call
        // updateSettings.
        device.getTrigger().setPositionPercent(trigXPos);
    }



    /**
     * The folder and file names are joined with no separator, so folderName must already end with
     * one. If the asset cannot be opened, this returns null. If reading fails part-way, the bytes
     * read so far are returned, because the output stream already exists.
     */
    static byte[] loadAssetBytes(String texFileName, String folderName) {
        // 文件路径
        String path = folderName + texFileName;
        // 获取程序的资源管理器
        AssetManager am = appContext.getAssets();
        // 定义一个字节数组输出流
        ByteArrayOutputStream baos = null;
        try {
            InputStream is = am.open(path);
            baos = new ByteArrayOutputStream();
            // Copies the stream in 1024-byte chunks until read() returns -1.
            byte buffer[] = new byte[1024];
            int bytesRead = 0;
            try {
                while ((bytesRead = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
                baos.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(baos != null){
            return baos.toByteArray();
        }
        return null;
    }


    /**
     * 更新FFT的数据
     */
    static void updateCursorReadout(int index, double level) {
        if (device == null) return;
        // Levels above 255 produce no readout. The frequency is index divided by half the FFT
        // size, times the sample rate divided by 4. Example: index 256, FFT size 1024 and rate
        // 1000000 give 256 / 512 × 1000000 / 4 = 125000.
        if (level > 255) return;
        String frequency = FrequencyFormatter.formatFrequency(
                ((double)index /
                (device.getFftSettings().getFftSize() /  2)) * device.getSampleRate() / 2.0 / 2.0);
        String levelText;
        if (device.getFftSettings().getUnit() == FftUnit.dBrms) {
            String text = "";
            // The sign is written by hand and the absolute value is formatted.
            if (level < 0) {
                text = "-";
            }
            level = Math.abs(level);
            DecimalFormat df;
            // "#.00" drops the leading zero, so "0" is prepended below 1: 0.5 becomes "0.50 dB".
            // Values from 10 to below 100 keep one decimal, for example 42.37 becomes "42.4 dB".
            // At 100 and above the int cast truncates, for example 150.8 becomes "150 dB".
            if (level < 10.0) {
                df = new DecimalFormat("#.00");
                text += (level < 1.0 ? "0" : "") + df.format(level) + " dB";
            } else if (level < 100.0) {
                df = new DecimalFormat("#.0");
                text += df.format(level) + " dB";
            } else {
                text += (int)level + " dB";
            }
            levelText = text;
        } else {
            // The level is in millivolts at every vertical scale, so it is divided by 1000 to get
            // volts before formatting.
            level /= 1000.0;
            levelText = VoltageFormatter.formatVoltage(level, 2);
        }
        // Both strings go to the registered OtherListener objects through the hub.
        listenerHub.dispatchFftResult(frequency, levelText);
    }

    /**
     * 更新光标的数据
     */
    static void updateVoltageReadout(int pos) {
        if (device == null) return;
        // Positions outside 0 to 255 throw from getVoltageOrAmpereStringAtPosition rather than
        // being ignored.
        String readout = getVoltageOrAmpereStringAtPosition(pos);
        listenerHub.dispatchChannelResult(readout);
    }

    /**
     * 禁止虚拟光标工具
     */
    private static void disableCursor() {
        // There is no device check, so every caller tests for a device first. A cursor that is
        // enabled but not on the FFT source is only marked disabled here, without updateSettings;
        // the callers that push settings afterwards cover that case. The FFT enabled flag itself
        // is never changed here.
        if (device.getCursorSettings().isEnabled()) {
            device.getCursorSettings().setEnabled(false);
            if (device.getCursorSettings().isFftSource()) {
                device.getCursorSettings().setFftSource(false);
                // Leaving the spectrum restores CROSS mode on the first enabled channel, or on
                // channel 0 if none is enabled, turns the trace off and pushes the settings.
                device.getCursorSettings().setMeasureType(HtCursorMeasureType.CROSS);
                int chIndex = 0;
                if (device.getEnabledChannelCount() > 0) {
                    for (int i = 0; i < device.getChannels().length; i++) {
                        if (device.getChannels()[i].isEnabled()) {
                            chIndex = i;
                            break;
                        }
                    }
                }
                device.getCursorSettings().setSource(chIndex);
                device.getTrace().setEnabled(false);
                device.updateSettings();
            }
        }
    }
}
