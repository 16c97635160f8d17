/*
 * Tests of the native measuring, autoset and FFT code. The first three run on the demo device
 * after startApp has waited for its samples, then poll or wait for results that the running
 * acquisition produces. The last test needs no activity. It initialises native measuring itself
 * and feeds channel index 3 a flat, a partial and a trapezoid trace in turn, each update replacing
 * the one before. It reads the results directly through GarnovoNative and AutoMeasure.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.garnovo.ht6000api.ht6000.AutomeasureItem;
import com.garnovo.ht6000api.ht6000.AutomeasureType;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The native maths behind auto measurement, autoset and FFT, run on the demo device.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeMathTest {

    /**
     * Builds the activity and waits up to about 5 s for non-flat samples. The same demo signals
     * are used by each test that calls it.
     */
    private static HtScopeView startApp() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        MainActivityTest.awaitSamples(scopeView);
        return scopeView;
    }

    @Test
    public void autoMeasurementsOfTheDemoSignalsAreShownAndDrawn() throws Exception {
        HtScopeView scopeView = startApp();
        AutomeasureItem vpp = new AutomeasureItem(0, AutomeasureType.Vpp);
        AutomeasureItem freq = new AutomeasureItem(0, AutomeasureType.Freq);
        // CH3 is switched off on the next line, so this item must show "****".
        AutomeasureItem disabled = new AutomeasureItem(2, AutomeasureType.Vpp);
        // switchChannelEnabled toggles a channel; the demo starts with all four on, so this turns
        // CH3 off.
        GarnovoSdk.switchChannelEnabled(2);
        // A measurement on source 4, past the device's channels, is skipped and stops no other.
        GarnovoSdk.setAutoMeasureSource(4);
        // A measurement added by type uses the current source, here 4.
        GarnovoSdk.addAutoMeasure(AutomeasureType.Vmax);
        GarnovoSdk.addAutoMeasureItem(vpp);
        GarnovoSdk.addAutoMeasureItem(freq);
        GarnovoSdk.addAutoMeasureItem(disabled);
        // Results arrive from the running acquisition, so this polls up to 50 times at 100 ms,
        // about 5 s, for the frequency string.
        for (int i = 0; i < 50 && freq.simpleResult == null; i++) {
            Thread.sleep(100);
        }
        // The demo sine on CH1: 0.2 V amplitude at 50 kHz.
        assertEquals(0.4, vpp.dbResult, 0.05);
        assertEquals(50000, freq.dbResult, 500);
        // The message passed is the result string itself, so a failure shows the unit it got.
        assertTrue(freq.simpleResult, freq.simpleResult.endsWith("kHz"));
        assertEquals("****", disabled.simpleResult);

        // The view is laid out at the bitmap's 800 by 480 before drawing, so the labels get a size
        // to be placed in.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        scopeView.layout(0, 0, 800, 480);
        scopeView.draw(canvas);
        // ShadowCanvas records each drawText call. The texts are joined with newlines and searched
        // for the "CH<n>:<type> = <result>" labels.
        ShadowCanvas shadowCanvas = shadowOf(canvas);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < shadowCanvas.getTextHistoryCount(); i++) {
            drawn.append(shadowCanvas.getDrawnTextEvent(i).text).append('\n');
        }
        assertTrue(drawn.toString(), drawn.toString().contains("CH1:Vpp = " + vpp.simpleResult));
        assertTrue(drawn.toString(), drawn.toString().contains("CH3:Vpp = ****"));
    }

    @Test
    public void autosetScalesTheDemoChannelsToTheirSignals() throws Exception {
        startApp();
        final CountDownLatch ended = new CountDownLatch(1);
        // Only onAutosetEnded does anything; it releases the latch that the test waits on.
        GarnovoSdk.addDeviceListener(new GarnovoDeviceListener() {
            public void onAutosetEnded() { ended.countDown(); }
            public void onScopeSettingsChanged() { }
            public void onSingleCaptureEnded() { }
            public void onSelfCaliEnded() { }
            public void updateFreqCounterMeter(int freq, int period) { }
            public void onReceivedSamplesData() { }
        });
        // Starting at 1 ms/div and 10 V/div means autoset has to change both the time base and the
        // volts per division to meet the checks below.
        GarnovoSdk.setTimebase(TimeBase.Tdiv1ms.ordinal());
        // Steps CH1 up until it reaches 10 V/div, the largest step, at which increase stops.
        while (GarnovoSdk.getVoltsPerDivision(0) != VoltsPerDivision.Vdiv10V) {
            GarnovoSdk.setSelectedChannel(0);
            GarnovoSdk.increaseVoltsPerDiv();
        }
        GarnovoSdk.startAutoset();
        // Autoset may take up to 20 s before the test fails.
        assertTrue("autoset ends", ended.await(20, TimeUnit.SECONDS));
        assertTrue(GarnovoSdk.getVoltsPerDivision(0).ordinal() < VoltsPerDivision.Vdiv1V.ordinal());
        // The demo device reports no frequency, so autoset falls back to 200 us/div.
        assertEquals(TimeBase.Tdiv200us, GarnovoSdk.getTimeBase());
    }

    @Test
    public void fftPeakLiesAtTheDemoSineFrequency() throws Exception {
        startApp();
        GarnovoSdk.setFftSource(0);
        GarnovoSdk.setFftEnabled(true);
        // Gives the running acquisition time to fill the spectrum.
        Thread.sleep(400);
        FftSettings fft = GarnovoSdk.getDevice().getFftSettings();
        double[] spectrum = fft.getSpectrum();
        // The search starts at bin 1, so bin 0, the DC term, can never be the peak.
        int peak = 1;
        for (int i = 1; i < fft.getFftSize(); i++) {
            if (spectrum[i] > spectrum[peak]) {
                peak = i;
            }
        }
        // Bin frequency is peak × sample rate / (2 × FFT size). At 12.5 MSa/s with a size of 1024,
        // for example, bin 8 is 8 × 12.5e6 / 2048, about 48.8 kHz, inside the 2 kHz tolerance.
        assertEquals(50000, peak * GarnovoSdk.getSampleRate() / (2.0 * fft.getFftSize()), 2000);
    }

    @Test
    public void measurementRulesForFlatPartialAndSlopedTraces() {
        // Native measuring is set up here because no activity has done it in this test.
        GarnovoNative.ht_measure_init(0, 8, 255, 0);
        // A flat trace has no period, frequency, duty or whole period.
        short[] flat = new short[1000];
        java.util.Arrays.fill(flat, (short) 128);
        // The 1e-6 passed is the time per sample in seconds, as the trapezoid's 250-sample period
        // measured as 250e-6 s shows.
        GarnovoNative.ht_measure_update_channel(3, flat, flat.length, 1e-6, 3.1, 128);
        // A negative result means that no value could be measured.
        assertTrue(GarnovoNative.ht_automeasure_result(3, AutomeasureType.Period.ordinal()) < 0);
        assertTrue(GarnovoNative.ht_automeasure_result(3, AutomeasureType.Freq.ordinal()) < 0);
        assertTrue(GarnovoNative.ht_automeasure_result(3, AutomeasureType.PositiveDuty.ordinal()) < 0);
        assertEquals(0, AutoMeasure.readPeriodCount(3));
        assertEquals(0, GarnovoNative.ht_measure_calc_vpp(flat, flat.length));

        // Nine tenths of a sine period: no whole period to measure.
        short[] partial = new short[900];
        for (int i = 0; i < partial.length; i++) {
            // A period of 1000 samples cut at 900 gives nine tenths of a period, swinging 60 codes
            // about 128.
            partial[i] = (short) (128 + 60 * Math.sin(2 * Math.PI * i / 1000.0));
        }
        GarnovoNative.ht_measure_update_channel(3, partial, partial.length, 1e-6, 3.1, 128);
        assertTrue(GarnovoNative.ht_automeasure_result(3, AutomeasureType.Period.ordinal()) < 0);
        assertEquals(0, AutoMeasure.readPeriodCount(3));
        // The centre is still found without a whole period, here 128 within 1.
        assertEquals(128, GarnovoNative.ht_measure_calc_wave_center(partial, partial.length), 1);

        // Trapezoid 68..188: a 50-sample rise and a 20-sample fall, 10 % to 90 % is 80 % of each.
        short[] trapezoid = new short[1000];
        for (int i = 0; i < trapezoid.length; i++) {
            int t = i % 250;
            // Each 250-sample period has a rise over t 0..49, a high at 188 over 50..124, a fall
            // over 125..144 and a low at 68 over 145..249, four periods in all.
            trapezoid[i] = (short) (t < 50 ? 68 + 120 * t / 50 : t < 125 ? 188 : t < 145 ? 188 - 120 * (t - 125) / 20 : 68);
        }
        GarnovoNative.ht_measure_update_channel(3, trapezoid, trapezoid.length, 1e-6, 3.1, 128);
        // Rise: 80 % of 50 samples at 1 µs is 40 µs. Fall: 80 % of 20 samples is 16 µs.
        assertEquals(40e-6, GarnovoNative.ht_automeasure_result(3, AutomeasureType.RiseT.ordinal()), 3e-6);
        assertEquals(16e-6, GarnovoNative.ht_automeasure_result(3, AutomeasureType.FallT.ordinal()), 3e-6);
        // 250 samples at 1 µs a sample give a period of 250 µs.
        assertEquals(250e-6, GarnovoNative.ht_automeasure_result(3, AutomeasureType.Period.ordinal()), 2e-6);
        // 120 codes at 3.1 V / 31 codes is 12 V peak to peak.
        assertEquals(12.0, GarnovoNative.ht_automeasure_result(3, AutomeasureType.Vpp.ordinal()), 0.2);
    }
}
