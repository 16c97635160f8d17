/*
 * Runs the device's background loop, which alternates between carrying out queued requests and
 * pulling sample frames from the USB driver. Each pass blocks while the device is paused and exits
 * once it is closed. It then takes at most one task from device.pendingCallbacks, handles it and
 * sleeps 100 ms. When no task is waiting, it reads the driver status under the samples lock and
 * fetches a frame according to the capture mode (Normal, Scan or Roll). Each frame runs math and
 * range updates, and automatic measurements run whenever the clock's second changes. All shared
 * state is read and written through the Ht6000Device given at construction.
 */
package com.garnovo.ht6000api;

import android.text.format.Time;

import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSweep;

import java.util.Arrays;

/**
 * Started by Ht6000Device.open and ended only by the close check in run(), so one instance serves
 * one open session.
 */
final class AcquisitionThread extends Thread {
    private Ht6000Device device;

    private AcquisitionThread(Ht6000Device device) {
        super();
        this.device = device;
    }

    /**
     * Package-visible constructor used by Ht6000Device.open; it delegates to the private one.
     */
    AcquisitionThread(Ht6000Device device, byte marker) {
        this(device);
    }

    /**
     * An interrupt ends the sleep early; the exception is only printed and the caller carries on
     * as if the full time had passed.
     */
    private static void sleepQuietly(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Roll-mode fetch: downloads all four channel buffers together with acquisitionSettings and
     * uses the returned offsetValue as the valid length. The valid samples occupy the tail of each
     * array, so the head is blanked. For example, with 1000-entry arrays and offsetValue 300,
     * entries 0..699 become EMPTY_SAMPLE and, for a grounded channel, 700..999 take its level.
     * Always returns true, so run() treats every roll pass as a new frame.
     */
    private boolean fetchRollSamples() {
        DeviceBase usb = device.usbDriver;
        Channel[] chs = device.getChannels();
        usb.downloadBuffers(chs[0].getSamples(), chs[1].getSamples(), chs[2].getSamples(), chs[3].getSamples(), device.acquisitionSettings);
        // Clamp so the valid length never exceeds the output buffer, e.g. offsetValue 5000 with
        // outputBufferSize 4000 becomes 4000 and stays 4000 in the settings.
        if (device.acquisitionSettings.offsetValue > device.acquisitionSettings.outputBufferSize) {
            device.acquisitionSettings.offsetValue = device.acquisitionSettings.outputBufferSize;
        }
        device.setValidLength(device.acquisitionSettings.offsetValue);
        for (Channel ch : device.getChannels()) {
            // pad is the number of leading entries that hold no roll data for this channel.
            int pad = ch.getSamples().length - ch.getValidLength();
            for (int j = 0; j < pad; j++) {
                ch.getSamples()[j] = Channel.EMPTY_SAMPLE;
            }
        }
        for (int i = 0; i < device.getChannels().length; i++) {
            Channel ch = device.getChannels()[i];
            // A grounded channel shows a flat line at its level over the valid part, whatever the
            // hardware returned.
            if (InputCoupling.GND == ch.getInputCoupling()) {
                int pad = ch.getSamples().length - ch.getValidLength();
                Arrays.fill(ch.getSamples(), pad, ch.getSamples().length, (short) ch.getLevel());
            }
        }
        device.notifySamplesReceived();
        return true;
    }

    /**
     * Normal-mode fetch. Bit 1 (value 2) of status must be set or nothing is read and false is
     * returned. Bit 0 (value 1) normally sets the fetching flag, but a grounded channel can
     * override it. Returns true only when uploadBuffers reports a positive length.
     */
    private boolean acquireNormal(int status) {
        Channel[] chs;
        int length;
        if ((status & 2) <= 0) {
            return false;
        }
        boolean forceTrigger = false;
        chs = device.getChannels();
        length = chs.length;
        // Looks for any grounded channel, enabled or not; only then is the level check below
        // needed.
        int j = 0;
        while (true) {
            if (j >= length) {
                break;
            }
            Channel ch = chs[j];
            if (ch.getInputCoupling() == InputCoupling.GND) {
                forceTrigger = true;
                break;
            }
            j++;
        }
        boolean frameRead = false;
        if (!forceTrigger) {
            // No grounded channel: fetching follows bit 0 of the status word.
            if ((status & 1) <= 0) {
                device.setFetching(false);
            } else {
                device.setFetching(true);
            }
        } else {
            // a grounded channel with flat samples decides the trigger state by its level
            boolean found = false;
            boolean levelMatched = false;
            if (device.getEnabledChannelCount() > 0) {
                for (Channel ch : device.getChannels()) {
                    if (ch.getInputCoupling() == InputCoupling.GND && ch.isEnabled()) {
                        short[] samples = ch.getSamples();
                        // These samples are still the previous pass's data, since this frame is
                        // uploaded further down and grounded channels were filled with their level
                        // at the end of that pass. The arrays need at least two entries.
                        if (samples[0] == samples[1]) {
                            found = true;
                            // Tolerance of 2 counts, e.g. trigger level 130 against a flat 128
                            // matches, 131 does not.
                            if (Math.abs(device.getTrigger().getLevel() - samples[0]) <= 2) {
                                levelMatched = true;
                                break;
                            }
                        }
                    }
                }
            }
            // A flat grounded channel whose level misses the trigger forces fetching off; without
            // any flat grounded channel the status bit decides as usual.
            if (found) {
                device.setFetching(levelMatched);
            } else if ((status & 1) <= 0) {
                device.setFetching(false);
            } else {
                device.setFetching(true);
            }
        }
        // The return value is the total sample count over all channels, split per channel below;
        // zero or negative means the read failed.
        int validLength = device.usbDriver.uploadBuffers(device.getChannels()[0].getSamples(), device.getChannels()[1].getSamples(), device.getChannels()[2].getSamples(), device.getChannels()[3].getSamples(), device.acquisitionSettings);
        // The native insertion step is skipped while self calibration runs.
        if (!device.getSelfCalibrator().isRunning()) {
            insertProcessData();
        }
        // Grounded channels are overwritten with their level after every upload, which also feeds
        // the flatness check on the next pass.
        for (int i = 0; i < device.getChannels().length; i++) {
            Channel ch = device.getChannels()[i];
            if (InputCoupling.GND == ch.getInputCoupling()) {
                Arrays.fill(ch.getSamples(), (short) ch.getLevel());
            }
        }
        if (validLength > 0) {
            int count = device.getEnabledChannelCount();
            // Three enabled channels are divided as four. For example, validLength 4000 gives 1000
            // per channel with 3 or 4 channels and 2000 with 2. run() calls this only with at
            // least one channel enabled, so count is never zero here.
            int eachChLength = validLength / (count == 3 ? 4 : count);
            device.setValidLength(eachChLength);
            // Autoset, self calibration and FFT all step on the new frame. The single-sweep stop
            // check runs before listeners are notified.
            device.getAutosetController().step();
            device.getSelfCalibrator().step();
            device.getFftSettings().computeFft();
            stopIfSingleDone();
            device.notifySamplesReceived();
            frameRead = true;
        } else {
            String.format("读数失败，返回结果:%d", Integer.valueOf(validLength));
        }
        // Re-arms the trigger through the driver whether or not the read succeeded.
        device.applyTriggerConfig();
        return frameRead;
    }

    /**
     * Hands all four buffers to the native routine, along with time base, channel mask, buffer
     * size, trigger source, position and slope. This happens only when a channel is enabled and
     * the time base counts as fast. The trigger level is passed inverted as 255 minus the level,
     * e.g. 200 becomes 55.
     */
    private void insertProcessData() {
        if (device.getEnabledChannelCount() <= 0) {
            return;
        }
        if (!isFastTimeBase()) {
            return;
        }
        GarnovoNative.dsoSFProcessInsertData(device.getChannels()[0].getSamples(), device.getChannels()[1].getSamples(), device.getChannels()[2].getSamples(), device.getChannels()[3].getSamples(), device.getTimeBase().ordinal(), 0, device.acquisitionSettings.channelMask, device.acquisitionSettings.outputBufferSize, 2, 4, device.trigger.getSource(), device.trigger.getPosition(), device.acquisitionSettings.triggerSlope, 255 - device.acquisitionSettings.triggerLevel, 255);
    }

    /**
     * Lower TimeBase ordinals are shorter time bases (see getSampleRate). The limit is Tdiv200ns
     * with one or two channels enabled and Tdiv500ns with three or four; anything at or below it
     * returns true.
     */
    private boolean isFastTimeBase() {
        int count = device.getEnabledChannelCount();
        TimeBase threshold = TimeBase.Tdiv200ns;
        if (3 == count || 4 == count) {
            threshold = TimeBase.Tdiv500ns;
        }
        if (device.getTimeBase().ordinal() > threshold.ordinal()) {
            return false;
        }
        return true;
    }

    /**
     * In Single sweep, the first frame read while fetching is set clears the running flag, so
     * later passes of run() stop acquiring. It then sends the settings-changed and
     * single-capture-ended notifications.
     */
    private void stopIfSingleDone() {
        if (device.getTrigger().sweep != TriggerSweep.Single) {
            return;
        }
        if (device.isFetching()) {
            device.setRunning(false);
            device.notifySettingsChanged();
            device.notifySingleCaptureEnded();
        }
    }

    /**
     * Takes the pause lock, open lock, pendingCallbacks lock and samples lock one after another in
     * that order, never holding two of them at once.
     */
    public final void run() {
        while (true) {
            boolean changed;
            synchronized (device.getPauseLock()) {
                // The loop rechecks isPaused after each wake, so code that resumes the device must
                // clear the flag and notify on the same pause lock.
                while (device.isPaused()) {
                    try {
                        device.getPauseLock().wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            synchronized (device.getOpenLock()) {
                // Leaving the loop ends the thread; no further tasks or frames are processed after
                // close.
                if (device.isClosed()) {
                    break;
                }
            }
            synchronized (device.pendingCallbacks) {
                // Only one task is handled per pass, and continue skips acquisition, so queued
                // commands drain 100 ms apart before frames resume. The pendingCallbacks lock is
                // held throughout, including the sleep, so callers adding tasks block meanwhile.
                if (!device.pendingCallbacks.isEmpty()) {
                    String.format("有命令，发命令, 当前命令条数：%d", Integer.valueOf(device.pendingCallbacks.size()));
                    // Tasks run in the order they were queued, taking the oldest first.
                    ValueRange task = (ValueRange) device.pendingCallbacks.get(0);
                    device.pendingCallbacks.remove(0);
                    switch (task.type) {
                        case Bootstrap.SETTINGS_UPDATE:
                            String.format("当前时基：%s", device.getTimeBase());
                            String.format("当前时间模式：%s", device.getCaptureMode());
                            String.format("运行/停止状态：%s", device.isRunning() ? "运行" : "停止");
                            String.format("当前触发方式：%s", device.getTrigger().sweep);
                            String.format("当前触发源：%d", Integer.valueOf(device.getTrigger().getSource()));
                            for (int i = 0; i < device.getChannels().length; i++) {
                                String.format("CH%d电压挡位：%s 零电平：%d", Integer.valueOf(i + 1), device.getChannels()[i].getVoltsPerDivision(), Integer.valueOf(device.getChannels()[i].getLevel()));
                            }
                            // Counter enabled gives 1, otherwise 3. The frequency meter sets bit 2
                            // (value 4) or clears it, and bit 3 (value 8) is always cleared. For
                            // example, counter off and meter on gives 7, and counter on and meter
                            // off gives 1.
                            int flags = device.isCounterEnabled() ? 1 : 3;
                            int flags2 = device.isFreqMeterEnabled() ? flags | 4 : flags & (-5);
                            device.usbDriver.waitForData(100000000L, flags2 & (-9));
                            // Copies the channel, trigger and time base model into channelState
                            // and acquisitionSettings before the driver calls below read them.
                            device.packSettings();
                            int decimation = device.getDecimation();
                            // Each driver step runs only if the previous one returned a
                            // non-negative code. The first failure abandons the rest without
                            // retry, and listeners are then not told that settings changed.
                            int ret = device.usbDriver.readStatus(device.getDecimation());
                            if (ret >= 0) {
                                ret = device.usbDriver.applySettings(device.acquisitionSettings, decimation);
                                if (ret >= 0) {
                                    ret = device.usbDriver.transferFrame(device.getCaptureMode().ordinal(), device.channelState, device.acquisitionSettings, decimation);
                                    if (ret >= 0) {
                                        ret = device.usbDriver.applyMeasure(device.channelState, device.acquisitionSettings.timeBaseIndex);
                                        if (ret >= 0) {
                                            ret = device.usbDriver.configureCapture(device.acquisitionSettings.timeBaseIndex, device.acquisitionSettings.channelMask, device.acquisitionSettings.triggerSource, 0, decimation);
                                            if (ret >= 0) {
                                                boolean written = true;
                                                // Writes one block per channel, 0 to 3, and stops at
                                                // the first negative result so the calibration read
                                                // below is skipped.
                                                for (int channelIndex = 0; channelIndex < 4; channelIndex++) {
                                                    ret = device.usbDriver.writeBlock(device.mathBuffer, device.channelState.voltsIndex[channelIndex], (short) device.channelOffsets[channelIndex], channelIndex, decimation);
                                                    if (ret < 0) {
                                                        written = false;
                                                        break;
                                                    }
                                                }
                                                if (written) {
                                                    if (device.getSelfCalibrator().isRunning()) {
                                                        // neutral calibration table while a self calibration runs
                                                        short[] neutralTable = new short[289];
                                                        // The neutral table has the same layout open()
                                                        // checks on tracePoints: 288 entries of 1024, with
                                                        // the last slot holding the value open() looks for
                                                        // there.
                                                        for (int i = 0; i < 288; i++) {
                                                            neutralTable[i] = 1024;
                                                        }
                                                        neutralTable[288] = -1329;
                                                        device.usbDriver.readSamples(device.acquisitionSettings.channelMask, device.acquisitionSettings.timeBaseIndex, neutralTable, device.channelState.voltsIndex, device.channelOffsets);
                                                    } else {
                                                        device.usbDriver.readSamples(device.acquisitionSettings.channelMask, device.acquisitionSettings.timeBaseIndex, device.tracePoints, device.channelState.voltsIndex, device.channelOffsets);
                                                    }
                                                    // The trigger level is written first and the slope
                                                    // only if that succeeds. The trigger is re-armed and
                                                    // listeners notified only after this final step.
                                                    ret = device.usbDriver.writeShortValue((short) device.acquisitionSettings.triggerLevel, 4);
                                                    if (ret >= 0) {
                                                        device.usbDriver.writeChannelData(0, device.acquisitionSettings.triggerSlope, 1);
                                                        device.applyTriggerConfig();
                                                        device.notifySettingsChanged();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        case Bootstrap.AUTOSET:
                            // Autoset and self calibration only start here; they advance through
                            // the step() calls in acquireNormal on each later frame.
                            device.getAutosetController().start();
                            break;
                        case Bootstrap.SELF_CALIBRATION:
                            device.getSelfCalibrator().start();
                            break;
                        case Bootstrap.CHANNEL_OFFSET:
                            // arg1 and arg2 carry the offset and channel index queued by
                            // Ht6000Device.setChannelOffset.
                            device.usbDriver.readChannelData(task.arg1, task.arg2);
                            device.applyTriggerConfig();
                            break;
                        case Bootstrap.COUNTER:
                            String.format("重置计数器消息 执行完毕%s", device.usbDriver.isTimeout(100000000L) ? "成功" : "失败");
                            break;
                    }
                    // Pause between tasks so the device is not sent commands back to back.
                    sleepQuietly(100);
                    continue;
                }
            }
            synchronized (device.getSamplesLock()) {
                // Frames are acquired only while running with at least one channel enabled;
                // otherwise the pass just notifies and sleeps.
                if (device.isRunning()) {
                    changed = device.getEnabledChannelCount() > 0;
                } else {
                    changed = false;
                }
                if (changed) {
                    int status = device.usbDriver.getStatusCode();
                    if (device.getCaptureMode() == CaptureMode.Normal) {
                        changed = acquireNormal(status);
                    } else if (device.getCaptureMode() == CaptureMode.Scan) {
                        // Bits 8 to 11 of the status word hold a count; 3 or more counts as a new
                        // frame, e.g. status 0x0300 yields 3. No buffers are read in this mode
                        // here.
                        if (((status >> 8) & 15) >= 3) {
                            changed = true;
                        } else {
                            changed = false;
                        }
                    } else if (device.captureMode == CaptureMode.Roll) {
                        changed = fetchRollSamples();
                    } else {
                        changed = false;
                    }
                }
                if (changed) {
                    boolean updated = false;
                    if (device.isFreqMeterEnabled() || device.isCounterEnabled()) {
                        // The boolean from compareArrays decides whether the frequency and period
                        // readings are scaled and passed to listeners.
                        changed = device.usbDriver.compareArrays(device.frequencyBuf, device.periodBuf);
                        if (changed) {
                            // The raw frequency reading is scaled by 1.25, the same factor
                            // measureFrequency applies.
                            device.frequencyBuf[0] = (int) (device.frequencyBuf[0] * 1.25d);
                            device.notifyFreqCounterMeter(device.frequencyBuf[0], device.periodBuf[0]);
                        }
                    }
                    // Math channels and sample ranges are refreshed on every new frame, before
                    // measurements use them.
                    device.getMath().compute();
                    device.updateSampleRanges();
                    Time t = new Time();
                    t.setToNow();
                    int secs = t.second;
                    // lastSecond of -1 means no measurement yet, so the first frame measures.
                    // After that only the seconds field is compared, giving about one measureAll
                    // per second while frames keep arriving.
                    if (device.lastSecond == -1) {
                        device.lastSecond = secs;
                        updated = true;
                    } else if (secs != device.lastSecond) {
                        device.lastSecond = secs;
                        updated = true;
                    }
                    if (updated) {
                        device.getAutoMeasure().measureAll();
                    }
                }
                // Wakes one thread waiting on the samples lock on every pass, whether or not a new
                // frame arrived.
                device.getSamplesLock().notify();
            }
            // Normal mode polls every 3 ms; Scan, Roll and stopped states poll every 100 ms.
            if (device.getCaptureMode() == CaptureMode.Normal) {
                sleepQuietly(3);
            } else {
                sleepQuietly(100);
            }
        }
    }
}
