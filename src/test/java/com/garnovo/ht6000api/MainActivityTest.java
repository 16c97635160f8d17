/*
 * Starts MainActivity with no USB scope attached and checks that it runs on the demo device and
 * that demo samples reach HtScopeView's model. awaitSamples is public and is also used by the
 * other test classes to wait for a started app. printScreen prints the time base, the sample rate,
 * the four channels and the cursor readout to standard output.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on the demo device; README's start command runs it and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheDemoDeviceAndDrawsItsSamples() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        assertEquals(ConnectionStatus.Demo, GarnovoSdk.getConnectionStatus());
        assertTrue(GarnovoSdk.isScopeRunning());

        // Null means that no signal with a spread arrived within the wait.
        short[] samples = awaitSamples(scopeView);
        assertTrue("demo samples reach the scope view's model", samples != null);
        printScreen(activity, scopeView);
    }

    /** Waits up to 5 s for the view's model to hold a channel-1 sample set that is not flat. */
    public static short[] awaitSamples(HtScopeView scopeView) throws InterruptedException {
        // 100 tries of 50 ms each, about 5 s in all.
        for (int i = 0; i < 100; i++) {
            // The main looper is idled on every try, so work posted to it runs before the samples
            // are read.
            shadowOf(Looper.getMainLooper()).idle();
            short[] samples = scopeView.viewPort.getChannels()[0].getSamples();
            // Starting from the opposite extremes lets the first sample set both bounds. An empty
            // array leaves max - min negative, so it is never returned.
            int min = Short.MAX_VALUE;
            int max = Short.MIN_VALUE;
            for (short sample : samples) {
                min = Math.min(min, sample);
                max = Math.max(max, sample);
            }
            // A spread above 5 codes counts as a signal: samples from 120 to 140 spread 20, while
            // a flat line at 128 spreads 0.
            if (max - min > 5) {
                return samples;
            }
            Thread.sleep(50);
        }
        return null;
    }

    private static void printScreen(MainActivity activity, HtScopeView scopeView) {
        Spinner timeBase = (Spinner) activity.findViewById(R.id.time_base_spinner);
        System.out.println("Main screen: device " + GarnovoSdk.getConnectionStatus()
                + (GarnovoSdk.isScopeRunning() ? ", running" : ", stopped")
                + "; time base spinner shows " + timeBase.getSelectedItem()
                + "; sample rate " + GarnovoSdk.getSampleRateString());
        // Reads four channels and the first four samples of each, so every sample array needs at
        // least four entries.
        for (int i = 0; i < 4; i++) {
            Channel channel = scopeView.viewPort.getChannels()[i];
            short[] samples = channel.getSamples();
            System.out.println("  CH" + (i + 1) + (channel.isEnabled() ? " on, " : " off, ")
                    + GarnovoSdk.getVoltsDivString(i) + "/div, first samples "
                    + samples[0] + " " + samples[1] + " " + samples[2] + " " + samples[3]);
        }
        // The readout is quoted so that empty text still shows in the output.
        System.out.println("  cursor readout: '"
                + ((TextView) activity.findViewById(R.id.cursor_readout_text)).getText() + "'");
    }
}
