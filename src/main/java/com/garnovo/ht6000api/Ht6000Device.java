/*
 * Drives a four-channel scope over an Android USB connection through a UsbScopeDriver and hands
 * acquisition to an AcquisitionThread. open() reads stored tables from the device, patches missing
 * or out-of-range entries with defaults and then starts the thread. The public start and update
 * methods do not talk to the hardware; they append a ValueRange task to pendingCallbacks under its
 * lock for the thread to run later. packSettings and applyTriggerConfig translate the channel and
 * trigger model into the acquisitionSettings and channelState that the driver calls read.
 */
package com.garnovo.ht6000api;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSweep;

import java.util.Map;

public class Ht6000Device extends GarnovoDevice {
    private final int clockHz = 100000000;
    DeviceBase usbDriver;
    /**
     * -1 until the acquisition thread runs its first measurement; after that it holds the second
     * of the last one.
     */
    int lastSecond = -1;
    /**
     * One-element arrays handed to compareArrays together; the thread scales the frequency entry
     * by 1.25 before reporting.
     */
    int[] frequencyBuf = new int[1];
    int[] periodBuf = new int[1];
    private Map dataMap;
    private AcquisitionThread acquisitionThread;

    Ht6000Device() {
    }

    @Override
    final void startCapture() {
        usbDriver.readShortArray(this.mathBuffer, this.mathBuffer.length);
    }

    /**
     * Only queues the request; the acquisition thread applies it through readChannelData and then
     * re-arms the trigger.
     */
    @Override
    final void setChannelOffset(int offset, int channelIndex) {
        ValueRange task = new ValueRange(Bootstrap.CHANNEL_OFFSET);
        task.arg1 = offset;
        task.arg2 = channelIndex;
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(task);
        }
    }

    @Override
    public void close() {
        super.close();
        dataMap = null;
    }

    @Override
    public void generateDemoSignals() {
    }

    /**
     * Time base index n = ordinal + 1 selects mantissa 1, 2 or 5 from n % 3 and power of ten n /
     * 3. For example, ordinal 8 gives n 9, so 1 × 10^3 = 1000, and the rate is 2.5e11 / 1000 =
     * 2.5e8. Ordinal 9 gives 2000 and 1.25e8.
     */
    @Override
    public double getSampleRate() {
        double rate;
        TimeBase base = getTimeBase();
        int idx = base.ordinal();
        int n = idx + 1;
        int major = n / 3;
        int minor = n % 3;
        if (minor == 0) {
            rate = 1.0d;
        } else if (minor == 1) {
            rate = 2.0d;
        } else {
            rate = 5.0d;
        }
        double nsPerDiv = rate * Math.pow(10.0d, major);
        int decimation = getDecimation();
        // Beyond ordinal 7 the rate falls as the time base grows and the decimation is ignored. At
        // ordinal 7 and below the rate is fixed by decimation: 1e9, or 5e8 with decimation 2, or
        // 2.5e8 with decimation 4, with ordinal 7 capped at 5e8.
        if (idx > 7) {
            return 2.5E11d / nsPerDiv;
        }
        if (idx != 7) {
            if (decimation == 4) {
                return 2.5E8d;
            }
            if (decimation == 2) {
                return 5.0E8d;
            }
            return 1.0E9d;
        } else if (decimation == 4) {
            return 2.5E8d;
        } else {
            return 5.0E8d;
        }
    }

    @Override
    public void open(UsbDeviceConnection connection, UsbInterface intf) {
        // With a null connection or interface nothing happens: no driver, no map and no
        // acquisition thread.
        if (connection != null && intf != null) {
            usbDriver = new UsbScopeDriver(connection, intf);
            usbDriver.isConnected();
            usbDriver.getDeviceState();
            // mathBuffer must hold at least 577 entries, because slot 576 is read as the table's
            // end marker below.
            usbDriver.writeShortArray(mathBuffer, 577);
            usbDriver.checkBuffer(tracePoints, tracePoints.length);
            short[] tmpBuf = this.mathBuffer;
            // without the end marker the table is patched with default values
            if ((tmpBuf[576] & 65535) != 64463) {
                for (int i = 0; i < 576; i++) {
                    // The 576 entries form four blocks of 144, each 12 rows of 12. Only rows 5, 8
                    // and 11 are rewritten: columns 0 to 5 get fixed values and 6 to 11 get zero.
                    // For example, i 60 is row 5 column 0, while i 200 lies in row 4 and is left
                    // alone.
                    int blockOffset = i % 144;
                    int row = blockOffset / 12;
                    if (row == 5 || row == 8 || row == 11) {
                        int column = blockOffset % 12;
                        if (column == 0) {
                            tmpBuf[i] = 16602;
                        } else if (column == 1) {
                            tmpBuf[i] = -5425;
                        } else if (column == 2) {
                            tmpBuf[i] = 17528;
                        } else if (column == 3) {
                            tmpBuf[i] = -6335;
                        } else if (column == 4) {
                            tmpBuf[i] = 17710;
                        } else if (column == 5) {
                            tmpBuf[i] = -6636;
                        } else {
                            tmpBuf[i] = 0;
                        }
                    }
                }
            }
            // reset missing or out-of-range calibration values to the neutral 1024
            if (this.tracePoints[this.tracePoints.length - 1] != -1329) {
                for (int i = 0; i < this.tracePoints.length - 1; i++) {
                    this.tracePoints[i] = 1024;
                }
            } else {
                for (int i = 0; i < this.tracePoints.length - 1; i++) {
                    // Entries within 180 of 1024 (844 to 1204) are kept, e.g. 1250 is reset to
                    // 1024; the last entry is never touched.
                    if (Math.abs(this.tracePoints[i] - 1024) > 180) {
                        this.tracePoints[i] = 1024;
                    }
                }
            }
            dataMap = usbDriver.getSettingsMap();
            // The device is marked open before the thread starts, so the thread's first close
            // check passes.
            markOpened(false);
            acquisitionThread = new AcquisitionThread(this, (byte) 0);
            acquisitionThread.start();
        }
    }

    @Override
    public void startAutoset() {
        ValueRange task = new ValueRange(Bootstrap.AUTOSET);
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(task);
        }
    }

    @Override
    public void startCounter() {
        ValueRange task = new ValueRange(Bootstrap.COUNTER);
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(task);
        }
    }

    @Override
    public void startSelfCalibration(int[] channels) {
        getSelfCalibrator().setChannelIndices(channels);
        ValueRange task = new ValueRange(Bootstrap.SELF_CALIBRATION);
        synchronized (pendingCallbacks) {
            pendingCallbacks.add(task);
        }
    }

    /**
     * With auto roll on and the device running, time bases at or above Tdiv500ms switch to Roll
     * and faster ones to Normal. A settings update task is queued in every case, so the thread
     * reprograms the hardware with the current model.
     */
    @Override
    public void updateSettings() {
        if (isAutoRollEnabled() && isRunning()) {
            if (getTimeBase().ordinal() >= TimeBase.Tdiv500ms.ordinal()) {
                if (getCaptureMode() != CaptureMode.Roll) {
                    setCaptureMode(CaptureMode.Roll);
                }
            } else if (getCaptureMode() != CaptureMode.Normal) {
                setCaptureMode(CaptureMode.Normal);
            }
        }
        synchronized (pendingCallbacks) {
            ValueRange task = new ValueRange(Bootstrap.SETTINGS_UPDATE);
            pendingCallbacks.add(task);
        }
    }

    /**
     * Reads the first four channels, so the device must expose at least four. Each channel's
     * enable flag sets or clears its own bit in channelMask, leaving the other bits as they were.
     */
    final void packSettings() {
        Channel ch;
        for (int i = 0; i < 4; i++) {
            ch = getChannels()[i];
            channelState.voltsIndex[i] = ch.getVoltsPerDivision().ordinal();
            channelState.couplingIndex[i] = ch.getInputCoupling().ordinal();
            channelState.enabled[i] = ch.isEnabled();
            channelOffsets[i] = ch.getLevel();
        }
        acquisitionSettings.timeBaseIndex = getTimeBase().ordinal();
        acquisitionSettings.triggerPosition = trigger.getPosition();
        acquisitionSettings.triggerLevel = trigger.getLevel();
        acquisitionSettings.triggerSource = trigger.getSource();
        acquisitionSettings.triggerSlope = trigger.getSlope().ordinal();
        acquisitionSettings.inputBufferSize = getMemoryDepth();
        // channelMask is the channel-enable bitmask: bit i is set when channel i is on,
        // e.g. channels 0 and 2 give 0b0101.
        for (int i = 0; i < 4; i++) {
            if (channelState.enabled[i]) {
                acquisitionSettings.channelMask |= 1 << i;
            } else {
                acquisitionSettings.channelMask &= ~(1 << i);
            }
        }
    }

    final void applyTriggerConfig() {
        acquisitionSettings.timestamp = 0;
        acquisitionSettings.offsetValue = 0;
        acquisitionSettings.periodCount = 1;
        // Bit 0 is set for Auto sweep and bit 1 for Roll capture, e.g. Auto in Roll gives 3 and
        // Single in Normal gives 0. timestamp, offsetValue and periodCount are reset first.
        int mode = (trigger.sweep == TriggerSweep.Auto ? 1 : 0) | 0;
        usbDriver.getChannelValue(mode | (getCaptureMode() == CaptureMode.Roll ? 2 : 0));
    }

    /**
     * The clamped value carries on to later channels. For example, 3000 with sample lengths 4000,
     * 2000 and 4000 sets 3000, 2000 and 2000.
     */
    final void setValidLength(int validLength) {
        int min = validLength;
        for (Channel ch : getChannels()) {
            int maxLength = ch.getSamples().length;
            if (min > maxLength) {
                String.format("valid length(%d) > maxLength(%d)", min, maxLength);
                min = maxLength;
            }
            ch.setValidLength(min);
        }
    }

    /**
     * Blocks the caller for about two seconds: ten polls 200 ms apart, each reading through
     * compareArrays and scaling by 1.25. Only the last poll's value is returned.
     */
    final int measureFrequency() {
        int[] freqHolder = new int[1];
        int[] countHolder = new int[1];
        for (int t = 0; t < 10; t++) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            usbDriver.compareArrays(freqHolder, countHolder);
            freqHolder[0] = (int) (freqHolder[0] * 1.25d);
            String.format("nFre[0]=%d", freqHolder[0]);
        }
        return freqHolder[0];
    }

    final Map getDataMap() {
        return dataMap;
    }
}
