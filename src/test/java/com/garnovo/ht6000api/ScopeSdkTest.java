/*
 * Each test starts MainActivity on the demo device through start(), which waits for samples, then
 * drives the static GarnovoSdk calls. It checks the getters, the demo device's channel samples, or
 * what HtScopeView draws on a Canvas recorded by ShadowCanvas. Range tests pass values just
 * outside each limit and check that the earlier setting survives. pathsIn identifies the math
 * trace as red paths and the reference trace as white paths. The After method closes the demo
 * device, so no acquisition thread from one test keeps running into the next.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.garnovo.ht6000api.ht6000.AttenuationFactor;
import com.garnovo.ht6000api.ht6000.InputCoupling;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.TriggerSlope;
import com.garnovo.ht6000api.ht6000.TriggerSweep;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.util.Arrays;

/**
 * The SDK's run/stop, trigger, channel, math and reference calls on the demo device, and the
 * rules of their ranges.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeSdkTest {

    @After
    public void closeDemoDevice() {
        // Ends this test's demo thread, which would otherwise run on through later tests.
        GarnovoSdk.getDevice().close();
    }

    @Test
    public void runStopAndSingleSweep() throws Exception {
        HtScopeView scopeView = start();
        // switchRunStop toggles the run state, and the view's model follows the SDK.
        GarnovoSdk.switchRunStop();
        assertFalse(GarnovoSdk.isScopeRunning());
        assertFalse(scopeView.viewPort.isRunning());
        // The first wait lets any frame in flight land. The samples must then stay unchanged over
        // the next 300 ms.
        Thread.sleep(200);
        short[] stopped = GarnovoSdk.getDevice().getChannels()[0].getSamples().clone();
        Thread.sleep(300);
        assertArrayEquals(stopped, GarnovoSdk.getDevice().getChannels()[0].getSamples());

        // Single leaves the run state as it is; any other sweep runs the scope again.
        GarnovoSdk.setTriggerSweep(TriggerSweep.Single);
        assertEquals(TriggerSweep.Single, GarnovoSdk.getTriggerSweep());
        assertFalse(GarnovoSdk.isScopeRunning());
        GarnovoSdk.setTriggerSweep(TriggerSweep.Normal);
        assertTrue(GarnovoSdk.isScopeRunning());
        assertTrue(scopeView.viewPort.isRunning());
        Thread.sleep(300);
        // After the restart, new frames replace the samples copied while stopped.
        assertFalse(Arrays.equals(stopped, GarnovoSdk.getDevice().getChannels()[0].getSamples()));
    }

    @Test
    public void gridWithMarginsStaysInsideItsBorder() throws Exception {
        start();
        // A separate view built with attributes xOffset 20 and yOffset 10, not the activity's
        // view.
        HtScopeView view = new HtScopeView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.xOffset, "20").addAttribute(R.attr.yOffset, "10").build());
        view.layout(0, 0, 800, 480);
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        assertTrue(shadow.getLinePaintHistoryCount() > 0);
        for (int i = 0; i < shadow.getLinePaintHistoryCount(); i++) {
            ShadowCanvas.LinePaintHistoryEvent line = shadow.getDrawnLine(i);
            // At 800 by 480 the margins apply on both sides, so every grid line stays within x
            // 20..780 and y 10..470.
            assertTrue(line.startX >= 20 && line.stopX <= 780 && line.startY >= 10 && line.stopY <= 470);
        }
    }

    @Test
    public void triggerCallsAndMarkerColour() throws Exception {
        HtScopeView scopeView = start();
        HtMarkerView marker = new HtMarkerView(RuntimeEnvironment.getApplication());
        // The trigger source is channel index 2, CH3.
        GarnovoSdk.setTriggerSource(2);
        GarnovoSdk.setTriggerLevel(40);
        GarnovoSdk.setTriggerSlope(TriggerSlope.Falling);
        GarnovoSdk.setTriggerXPos(30);
        assertEquals(2, GarnovoSdk.getTriggerSource());
        assertEquals(40, GarnovoSdk.getTriggerLevel());
        assertEquals(TriggerSlope.Falling, GarnovoSdk.getTriggerSlope());
        assertEquals(30, GarnovoSdk.getTriggerXPos());
        // Centring puts the level on the source channel's zero level (CH3 at 96 by default).
        GarnovoSdk.centerTriggerLevel();
        assertEquals(96, GarnovoSdk.getTriggerLevel());
        // The marker takes the colour of the trigger source's channel, index 2.
        GarnovoSdk.updateTriggerLevelColor(marker, scopeView);
        assertEquals(scopeView.getChannelColors()[2], marker.getMarkerColor());

        // Out-of-range values throw and leave the setting as it was.
        for (Runnable call : new Runnable[] {
                () -> GarnovoSdk.setTriggerSource(4), () -> GarnovoSdk.setTriggerSource(-1),
                () -> GarnovoSdk.setTriggerLevel(256), () -> GarnovoSdk.setTriggerLevel(-1),
                () -> GarnovoSdk.setTriggerXPos(101), () -> GarnovoSdk.setTriggerXPos(-1)}) {
            try {
                call.run();
                // fail throws AssertionError, which the catch below does not take, so any call
                // that does not throw fails the test.
                fail();
            } catch (IllegalArgumentException expected) {
            }
        }
        assertEquals(2, GarnovoSdk.getTriggerSource());
        assertEquals(96, GarnovoSdk.getTriggerLevel());
        assertEquals(30, GarnovoSdk.getTriggerXPos());
    }

    @Test
    public void channelControlsAndTheirStrings() throws Exception {
        start();
        // switchChannelEnabled toggles, so two calls bring CH2 back on.
        GarnovoSdk.switchChannelEnabled(1);
        assertFalse(GarnovoSdk.getChannelStatus()[1]);
        GarnovoSdk.switchChannelEnabled(1);
        assertTrue(GarnovoSdk.getChannelStatus()[1]);

        // A grounded input draws a flat line at its zero level, the sine of CH1 and the square of CH2.
        for (int channel = 0; channel < 2; channel++) {
            // The position is set before grounding, so the flat line lies at 200.
            GarnovoSdk.setChannelPos(channel, 200);
            GarnovoSdk.setCoupling(channel, InputCoupling.GND);
        }
        assertEquals(InputCoupling.GND, GarnovoSdk.getCoupling(0));
        Thread.sleep(300);
        for (int channel = 0; channel < 2; channel++) {
            for (short sample : GarnovoSdk.getDevice().getChannels()[channel].getSamples()) {
                // Either 200 or 201 is accepted, allowing one code of offset.
                assertTrue(sample == 200 || sample == 201);
            }
        }
        GarnovoSdk.centerChannelLevel(0);
        // Centring puts the channel's level at 127.
        assertEquals(127, GarnovoSdk.getDevice().getChannels()[0].getLevel());

        GarnovoSdk.setAttenuationFactor(0, AttenuationFactor.X10);
        // ×10 at CH1's default 200 mV/div reads 2 V; the current probe shows the same number in
        // amps.
        assertEquals("2 V", GarnovoSdk.getVoltsDivString(0));
        GarnovoSdk.setAttenuationFactor(0, AttenuationFactor.X10A_CC65);
        assertEquals("2 A", GarnovoSdk.getVoltsDivString(0));

        GarnovoSdk.setSelectedChannel(1);
        // CH2 goes from 200 mV up to 500 mV, then down two steps through 200 mV to 100 mV.
        GarnovoSdk.increaseVoltsPerDiv();
        assertEquals("500 mV", GarnovoSdk.getVoltsDivString(1));
        GarnovoSdk.decreaseVoltsPerDiv();
        GarnovoSdk.decreaseVoltsPerDiv();
        assertEquals("100 mV", GarnovoSdk.getVoltsDivString(1));

        // 250 samples a division: 20 us/div is 12.5 MSa/s, 50 us/div 5 MSa/s.
        assertEquals("20 us", GarnovoSdk.getTimeBaseString());
        assertEquals("12.5 MSa", GarnovoSdk.getSampleRateString());
        // One step up from 20 µs is 50 µs. Two steps down go through 20 µs to 10 µs.
        GarnovoSdk.increaseTimebase();
        assertEquals("50 us", GarnovoSdk.getTimeBaseString());
        assertEquals("5 MSa", GarnovoSdk.getSampleRateString());
        GarnovoSdk.decreaseTimebase();
        GarnovoSdk.decreaseTimebase();
        assertEquals(TimeBase.Tdiv10us, GarnovoSdk.getTimeBase());

        // Channel indices outside 0..3 and positions outside 0..255 are ignored.
        GarnovoSdk.setChannelPos(0, 256);
        GarnovoSdk.setChannelPos(4, 10);
        GarnovoSdk.setCoupling(4, InputCoupling.AC);
        GarnovoSdk.switchChannelEnabled(-1);
        GarnovoSdk.setSelectedChannel(4);
        // Every ignored call left its setting alone: CH1's level is still 127, all channels are on
        // and CH2 is still selected.
        assertEquals(127, GarnovoSdk.getDevice().getChannels()[0].getLevel());
        assertArrayEquals(new boolean[] {true, true, true, true}, GarnovoSdk.getChannelStatus());
        assertEquals(1, GarnovoSdk.getDevice().getSelectedChannel());
        // For channel index 4, getVoltsPerDivision returns Vdiv1V.
        assertEquals(VoltsPerDivision.Vdiv1V, GarnovoSdk.getVoltsPerDivision(4));
    }

    @Test
    public void endsOfTheTimeBaseAndVoltsPerDivisionRanges() throws Exception {
        start();
        GarnovoSdk.setTimebase(TimeBase.Tdiv1000s.ordinal());
        // At 1000 s/div, increase does nothing more.
        GarnovoSdk.increaseTimebase();
        assertEquals(TimeBase.Tdiv1000s, GarnovoSdk.getTimeBase());
        // Both indexes lie outside the range, so the time base stays at 1000 s/div.
        GarnovoSdk.setTimebase(TimeBase.values().length);
        GarnovoSdk.setTimebase(-1);
        assertEquals(TimeBase.Tdiv1000s, GarnovoSdk.getTimeBase());
        GarnovoSdk.setTimebase(0);
        GarnovoSdk.decreaseTimebase();
        // Index 0 is 2 ns/div, and decrease stops there.
        assertEquals(TimeBase.Tdiv2ns, GarnovoSdk.getTimeBase());
        assertTrue(GarnovoSdk.isSmallestTimebase());

        // The demo device's largest time base is 1 ms/div.
        GarnovoSdk.setTimebase(TimeBase.Tdiv500us.ordinal());
        assertFalse(GarnovoSdk.isLargestTimebase());
        GarnovoSdk.increaseTimebase();
        assertTrue(GarnovoSdk.isLargestTimebase());

        // From 500 ms/div on the cursor is turned off.
        GarnovoSdk.setTimebase(TimeBase.Tdiv200ms.ordinal());
        GarnovoSdk.setCursorEnabled(true);
        // Stepping from 200 ms/div to 500 ms/div turns the cursor off.
        GarnovoSdk.increaseTimebase();
        assertFalse(GarnovoSdk.isCursorEnabled());

        // As many steps as there are values reach the top end from any starting point; the extra
        // calls change nothing.
        for (int i = 0; i < VoltsPerDivision.values().length; i++) {
            GarnovoSdk.increaseVoltsPerDiv();
        }
        assertEquals(VoltsPerDivision.Vdiv10V, GarnovoSdk.getVoltsPerDivision(0));
        assertTrue(GarnovoSdk.isLargestVoltsPerDiv());
        for (int i = 0; i < VoltsPerDivision.values().length; i++) {
            GarnovoSdk.decreaseVoltsPerDiv();
        }
        assertEquals(VoltsPerDivision.Vdiv2mV, GarnovoSdk.getVoltsPerDivision(0));
        assertTrue(GarnovoSdk.isSmallestVoltsPerDiv());
    }

    @Test
    public void mathAndReferenceChannelsAreDrawnAndResetToFactoryClearsThem() throws Exception {
        HtScopeView scopeView = start();
        assertEquals(0, pathsIn(scopeView, Color.RED) + pathsIn(scopeView, Color.WHITE));
        GarnovoSdk.setMathEnabled(true);
        GarnovoSdk.setRefEnabled(true);
        // Gives the running acquisition time to compute the math and reference traces before
        // drawing.
        Thread.sleep(300);
        assertEquals(1, pathsIn(scopeView, Color.RED));
        assertEquals(1, pathsIn(scopeView, Color.WHITE));

        GarnovoSdk.setTimebase(TimeBase.Tdiv1ms.ordinal());
        GarnovoSdk.setChannelPos(2, 10);
        GarnovoSdk.setTriggerSource(2);
        // Reset restores the defaults: math and reference off, 20 µs/div, CH3 at level 96, trigger
        // source 0.
        GarnovoSdk.resetToFactory();
        assertFalse(GarnovoSdk.isMathEnabled());
        assertFalse(GarnovoSdk.isRefEnabled());
        assertEquals(TimeBase.Tdiv20us, GarnovoSdk.getTimeBase());
        assertEquals(96, GarnovoSdk.getDevice().getChannels()[2].getLevel());
        assertEquals(0, GarnovoSdk.getTriggerSource());
        assertEquals(0, pathsIn(scopeView, Color.RED) + pathsIn(scopeView, Color.WHITE));
    }

    /** Starts the app on the demo device and waits for its samples. */
    private static HtScopeView start() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        // Fails at once if no non-flat samples arrived within about 5 s.
        assertNotEquals(null, MainActivityTest.awaitSamples(scopeView));
        return scopeView;
    }

    /** How many paths of the given colour the scope view draws now. */
    private static int pathsIn(HtScopeView scopeView, int color) {
        // Idling first lets work posted to the main looper reach the view before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap takes the view's size. Bitmap.createBitmap throws for a zero width or height,
        // so the view must already be laid out.
        Canvas canvas = new Canvas(Bitmap.createBitmap(scopeView.getWidth(), scopeView.getHeight(),
                Bitmap.Config.ARGB_8888));
        scopeView.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        int count = 0;
        for (int i = 0; i < shadow.getPathPaintHistoryCount(); i++) {
            // Colours are compared as exact ARGB values, so a red drawn with any transparency
            // would not be counted.
            if (shadow.getDrawnPathPaint(i).getColor() == color) {
                count++;
            }
        }
        return count;
    }
}
