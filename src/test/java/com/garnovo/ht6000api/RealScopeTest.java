/*
 * Before each test, ShadowScopeConnection attaches a USB scope and only then is MainActivity
 * built, so the app connects to that device rather than the demo. The test class registers itself
 * as the SDK's device listener and counts callbacks in volatile fields. The await helper polls
 * those counts, idling the main looper between tries. After each test the device is detached and
 * closed, and the demo device is loaded and closed too.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSweep;
import com.garnovo.ht6000api.stubs.ShadowScopeConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The app on a real scope: MainActivity opens the scope stand-in (stubs/) attached on USB and the
 * project's driver and acquisition thread run against it. README's stand-in start command runs
 * startsOnTheAttachedScopeAndDrawsItsSamples, which prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RealScopeTest implements GarnovoDeviceListener {
    private UsbDevice usbDevice;
    private MainActivity activity;
    private HtScopeView scopeView;
    /**
     * Volatile, so counts written by a callback on another thread are seen by the polling loops.
     */
    private volatile int autosetEnds, selfCaliEnds, singleEnds, frames;

    @Before
    public void attachAndStart() {
        // The device is attached before setupActivity, so it is present when MainActivity starts.
        usbDevice = ShadowScopeConnection.attach(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(MainActivity.class);
        scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        // Registered after the start, so callbacks from the start itself are not counted.
        GarnovoSdk.addDeviceListener(this);
    }

    /** Detaches the scope; the demo device loaded here makes the next start open a new one. */
    @After
    public void detach() {
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).removeUsbDevice(usbDevice);
        GarnovoSdk.getDevice().close();
        GarnovoSdk.loadDemoDevice(activity, null);
        GarnovoSdk.getDevice().close();
    }

    @Test
    public void startsOnTheAttachedScopeAndDrawsItsSamples() throws Exception {
        assertEquals(ConnectionStatus.Connected, GarnovoSdk.getConnectionStatus());
        assertTrue(GarnovoSdk.isInRealMode());
        assertTrue("the scope's samples reach the scope view's model", MainActivityTest.awaitSamples(scopeView) != null);
        System.out.println("Main screen: device " + GarnovoSdk.getConnectionStatus() + ", "
                + GarnovoSdk.getCaptureMode() + " mode, time base " + GarnovoSdk.getTimeBase()
                + "; scope " + GarnovoSdk.getProductSn() + ", FPGA " + GarnovoSdk.getFpgaVersion());
        for (int i = 0; i < 4; i++) {
            short[] samples = scopeView.viewPort.getChannels()[i].getSamples();
            // Reads four samples around index 2048, so each sample array must hold at least 2053
            // entries.
            System.out.println("  CH" + (i + 1) + " " + GarnovoSdk.getVoltsDivString(i) + "/div, samples "
                    + samples[2040] + " " + samples[2044] + " " + samples[2048] + " " + samples[2052]);
        }
    }

    @Test
    public void readsTheScopeVersions() {
        // Both values are reported by the attached scope, not set by the app.
        assertEquals("20240613", GarnovoSdk.getDriverVersion());
        assertEquals("SC010417", GarnovoSdk.getProductSn());
    }

    @Test
    public void settingsReachTheScopeInNormalAndRollMode() throws Exception {
        // CH1's 1 V sine at 1 V/div swings one division (31 codes) about its level
        GarnovoSdk.setSelectedChannel(0);
        // Two increases reach the 1 V/div that swingsAbout's window assumes.
        GarnovoSdk.increaseVoltsPerDiv();
        GarnovoSdk.increaseVoltsPerDiv();
        GarnovoSdk.setChannelPos(0, 128);
        assertTrue(await(() -> swingsAbout(128)));

        // 200 ms/div still captures in Normal mode; the next step, 500 ms/div, switches to Roll.
        GarnovoSdk.setTimebase(TimeBase.Tdiv200ms.ordinal());
        assertEquals(CaptureMode.Normal, GarnovoSdk.getCaptureMode());
        GarnovoSdk.setTimebase(TimeBase.Tdiv500ms.ordinal());
        assertEquals(CaptureMode.Roll, GarnovoSdk.getCaptureMode());
        GarnovoSdk.setChannelPos(0, 100);
        assertTrue("roll samples follow the new level", await(() -> swingsAbout(100)));
    }

    @Test
    public void frequencyMeterAndCounterReachTheListenerAndTheLabels() throws Exception {
        GarnovoSdk.setFrequencyMeterEnabled(true);
        // The private frequencyText field is read by reflection and must equal the SDK's own
        // formatting of 1000 Hz.
        assertTrue(await(() -> GarnovoSdk.convertFreqToString(1000).equals(ReflectionHelpers.getField(scopeView, "frequencyText"))));
        String count = ReflectionHelpers.getField(scopeView, "counterText");
        // parseInt throws if the counter label is not a plain integer, which also fails the test.
        assertTrue("edges counted: " + count, Integer.parseInt(count) > 0);
        GarnovoSdk.resetCounter();
        // Resetting clears the count but leaves the counter enabled.
        assertTrue(GarnovoSdk.isCounterEnabled());
    }

    @Test
    public void autosetAndSelfCalibrationRunToTheirEnds() throws Exception {
        GarnovoSdk.startAutoset();
        // Exactly one end callback is expected; a second one would fail the check.
        assertTrue(await(() -> autosetEnds == 1));
        assertFalse(GarnovoSdk.isAutoSetting());
        // one channel (about 20 s; GarnovoSdk.startSelfCalibration's four take about 85 s)
        GarnovoSdk.getDevice().startSelfCalibration(new int[]{0});
        // Up to 600 tries at 100 ms, about 60 s, for the one-channel calibration.
        for (int i = 0; i < 600 && selfCaliEnds == 0; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, selfCaliEnds);
        assertFalse(GarnovoSdk.isSelfCalibrating());
    }

    /**
     * A single sweep runs on through untriggered frames and stops on the first triggered one;
     * grounded channels are drawn flat at their level.
     */
    @Test
    public void singleSweepStopsOnTheTriggeredFrameAndGroundedChannelsAreFlat() throws Exception {
        // With the default trigger level, frames are triggered.
        assertTrue(await(GarnovoSdk::isTriggered));
        // Level 0 lies below all of CH1's samples, so no edge crosses it and frames stop being
        // triggered.
        GarnovoSdk.setTriggerLevel(0);
        assertTrue("frames untriggered below CH1", await(() -> !GarnovoSdk.isTriggered()));
        GarnovoSdk.setTriggerSweep(TriggerSweep.Single);
        // The frame count is captured so the check can see more than three further untriggered
        // frames arrive while Single waits, with the scope still running.
        int seen = frames;
        assertTrue(await(() -> frames > seen + 3));
        assertTrue(GarnovoSdk.isScopeRunning());
        assertEquals(0, singleEnds);

        // 224 lies inside CH1's swing, so the next frame triggers and ends the single sweep.
        GarnovoSdk.setTriggerLevel(224);
        assertTrue(await(() -> singleEnds == 1));
        assertFalse(GarnovoSdk.isScopeRunning());
        assertTrue(GarnovoSdk.isTriggered());
        short[] samples = GarnovoSdk.getDevice().getChannels()[0].getSamples();
        // A rising edge through 224 between index 2040 and index 2056 places the trigger point
        // mid-frame.
        assertTrue("CH1 rises through the level mid-frame", samples[2040] < 224 && samples[2056] > 224);

        GarnovoSdk.setTriggerSweep(TriggerSweep.Auto);
        GarnovoSdk.setCoupling(1, InputCoupling.GND);
        Channel ch2 = scopeView.viewPort.getChannels()[1];
        // A grounded channel is flat when its smallest and largest samples both equal its level.
        assertTrue(await(() -> min(ch2.getSamples()) == ch2.getLevel() && max(ch2.getSamples()) == ch2.getLevel()));
    }

    private boolean swingsAbout(int level) {
        short[] samples = scopeView.viewPort.getChannels()[0].getSamples();
        int min = min(samples);
        int max = max(samples);
        // With a max of 159 and a min of 97, the spread is 62, inside 55..70. The centre, (159 +
        // 97) / 2 = 128, matches a level of 128 within 3.
        return max - min > 55 && max - min < 70 && Math.abs((max + min) / 2 - level) <= 3;
    }

    private static int min(short[] samples) {
        // Entries equal to Channel.EMPTY_SAMPLE are skipped; if every entry is empty,
        // Short.MAX_VALUE is returned.
        int min = Short.MAX_VALUE;
        for (short sample : samples) {
            if (sample != Channel.EMPTY_SAMPLE) {
                min = Math.min(min, sample);
            }
        }
        return min;
    }

    private static int max(short[] samples) {
        int max = Short.MIN_VALUE;
        for (short sample : samples) {
            max = Math.max(max, sample);
        }
        return max;
    }

    /** Waits up to 15 s for a condition, idling the main looper. */
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 300 tries at 50 ms, about 15 s. The condition is checked once more after the loop, so
        // its last state is what is returned.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    @Override
    public void onAutosetEnded() {
        autosetEnds++;
    }

    @Override
    public void onScopeSettingsChanged() {
    }

    @Override
    public void onSingleCaptureEnded() {
        singleEnds++;
    }

    @Override
    public void onSelfCaliEnded() {
        selfCaliEnds++;
    }

    @Override
    public void updateFreqCounterMeter(int freq, int period) {
    }

    @Override
    public void onReceivedSamplesData() {
        frames++;
    }
}
