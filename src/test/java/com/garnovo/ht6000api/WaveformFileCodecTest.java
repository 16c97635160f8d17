/*
 * Robolectric tests that start the demo activity, wait until channel 0 holds samples, stop
 * acquisition and then exercise the SDK's waveform file formats. The first test exports channel 0
 * as .rfc, .txt and .csv and checks that loading the data back reproduces the trace and its
 * settings. The second test feeds files that do not fit and checks that device and reference state
 * stay unchanged. Both tests call stop() first so the trace they compare cannot change under them.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alririo.garnovo6000.MainActivity;
import com.garnovo.ht6000api.ht6000.TimeBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * The SDK's waveform export and import (GarnovoSdk over WaveformFileCodec) on the demo device.
 */
@RunWith(RobolectricTestRunner.class)
public class WaveformFileCodecTest {

    @Before
    public void startDemoDevice() throws Exception {
        Robolectric.setupActivity(MainActivity.class);
        // Polls at most 100 times, 50 ms apart (about 5 s), and carries on even if channel 0 never
        // fills.
        for (int i = 0; i < 100 && GarnovoSdk.getDevice().getChannels()[0].getValidLength() == 0; i++) {
            Thread.sleep(50);
        }
    }

    /** Stops acquisition and lets a demo pass already under way end. */
    private static void stop() throws InterruptedException {
        GarnovoSdk.switchRunStop();
        Thread.sleep(200);
    }

    @Test
    public void exportedRfcAndCsvLoadBackToTheSameTrace() throws Exception {
        stop();
        float[] volts = GarnovoSdk.getDevice().getChannelVolts(0);

        byte[] rfc = GarnovoSdk.getRefFileContents(0);
        // The .rfc file is an 8-byte header (an int count and two shorts, as built below) plus 2
        // bytes per sample, so 1000 samples give 2008 bytes.
        assertEquals(8 + 2 * volts.length, rfc.length);
        assertTrue(GarnovoSdk.loadRfcData(rfc));
        Channel ref = GarnovoSdk.getRefChannel();
        assertEquals(volts.length, ref.getValidLength());
        assertEquals(GarnovoSdk.getVoltsPerDivision(0), ref.getVoltsPerDivision());
        assertEquals(GarnovoSdk.getTimeBase(), ref.getCurrentTimebase());
        for (int i = 0; i < volts.length; i++) {
            assertEquals(volts[i], ref.sampleToVoltage(i, false), 1e-6);
        }

        String txt = new String(GarnovoSdk.getTxtContents(0));
        assertTrue(txt.startsWith("#CHANNEL:CH0\n#CLOCK="));
        // String.format uses the default locale, which at this point is still the original one.
        assertTrue(txt.contains(String.format("#SIZE=%d\n#UNITS:V\n%.4f\n", volts.length, volts[0])));

        // Exported and loaded where the decimal mark is a comma.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            byte[] csv = GarnovoSdk.getCsvContents(0);
            // Restarting and moving to 1 ms/div before the load means the byte-equal re-export
            // below can pass only if loading stops the scope and restores the file's clock and
            // samples.
            GarnovoSdk.switchRunStop();
            GarnovoSdk.setTimebase(TimeBase.Tdiv1ms.ordinal());
            Thread.sleep(200);
            GarnovoSdk.loadCsvData(csv);
            assertFalse(GarnovoSdk.isScopeRunning());
            assertArrayEquals(csv, GarnovoSdk.getCsvContents(0));
        } finally {
            // Restores the locale so that later tests format numbers as before.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void fileRulesRefuseWhatDoesNotFit() throws Exception {
        stop();
        TimeBase timeBase = GarnovoSdk.getTimeBase();
        short[] samples = GarnovoSdk.getDevice().copyChannelSamples(0);
        int channelLength = GarnovoSdk.getDevice().getChannels()[0].getSamples().length;

        // A clock with no matching time base aborts before anything else is read.
        GarnovoSdk.loadCsvData(csv(0.123, 10).getBytes());
        // An unchanged time base and unchanged samples show that the load returned before applying
        // anything.
        assertEquals(timeBase, GarnovoSdk.getTimeBase());
        assertArrayEquals(samples, GarnovoSdk.getDevice().copyChannelSamples(0));

        // More samples than the channel holds: refused before any sample is parsed.
        GarnovoSdk.loadCsvData(csv(1e-3, channelLength + 1).getBytes());
        assertArrayEquals(samples, GarnovoSdk.getDevice().copyChannelSamples(0));

        // An .rfc longer than the reference buffer loads no samples.
        Channel ref = GarnovoSdk.getRefChannel();
        int refLength = ref.getSamples().length;
        int validLength = ref.getValidLength();
        // The header declares refLength + 1 samples in little-endian order, and every sample is 7,
        // so a partial copy would show up at index 0.
        ByteBuffer rfc = ByteBuffer.allocate(8 + 2 * (refLength + 1)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        rfc.putInt(refLength + 1).putShort((short) 0).putShort((short) 0);
        while (rfc.hasRemaining()) {
            rfc.putShort((short) 7);
        }
        assertFalse(GarnovoSdk.loadRfcData(rfc.array()));
        assertEquals(validLength, ref.getValidLength());
        assertFalse(ref.getSamples()[0] == 7);
    }

    /** A CSV file with the given clock and size whose samples are all 1 V. */
    private static String csv(double clock, int size) {
        // The clock is concatenated through Double.toString, which ignores the locale, so 1e-3 is
        // written as 0.001.
        StringBuilder builder = new StringBuilder("#CLOCK=" + clock + "\n#SIZE=" + size + "\n#PROBE=0\n#VOLTDIV=5\n");
        for (int i = 0; i < size; i++) {
            builder.append("1.000000,0,0\n");
        }
        return builder.toString();
    }
}
