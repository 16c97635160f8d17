/*
 * Robolectric tests that drive AutowaveLoader and GarnovoSdk through a started MainActivity. The
 * first test builds a zip of assets holding a waveform with a spoiled header and its bundled
 * settings file. It points the SDK at that zip through a ContextWrapper whose getAssets returns
 * it, then checks that loading fails while the settings still reach channel 1. The second test
 * loads an automotive waveform with the live channels off and records the bounds of each drawn
 * path. It checks those bounds again after a level change and after the menu's clear. GarnovoSdk
 * is reached only through static calls, so each test re-initialises or reloads what it changes.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Looper;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * AutowaveLoader's rules: a wrong header is refused while the settings still apply, the menu's clear
 * removes the drawn waveform, and setAutomotiveLevel moves it.
 */
@RunWith(RobolectricTestRunner.class)
public class AutowaveLoaderTest {

    @Test
    public void wrongHeaderIsRefusedButTheSettingsAreApplied() throws Exception {
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The bundled diagnosis loads and sets CH1 to 10 V/div, so the 5 V/div checked later can
        // only come from the second, failing load.
        assertTrue(AutowaveLoader.loadDiagnosis(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE_VS_CURRENT));
        assertEquals(VoltsPerDivision.Vdiv10V, GarnovoSdk.getVoltsPerDivision(0));

        // assets where AM_IGNITION_P_P.amr has a wrong tag and its .set is the bundled one
        byte[] wave = GarnovoSdk.loadAssetBytes("AM_IGNITION_P_P.amr", "autowave/");
        // Only the first byte changes; the rest of the waveform stays exactly as bundled.
        wave[0] = 'X';
        // Entries carry the assets/ prefix, so addAssetPath reads the zip the way it reads an APK.
        File apk = File.createTempFile("autowave", ".zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/autowave/AM_IGNITION_P_P.amr"));
        zip.write(wave);
        zip.putNextEntry(new ZipEntry("assets/autowave/settings/AM_IGNITION_P_P.set"));
        zip.write(GarnovoSdk.loadAssetBytes("AM_IGNITION_P_P.set", "autowave/settings/"));
        zip.close();
        // AssetManager has no public constructor and no public addAssetPath, so both are reached
        // through reflection.
        final AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        // Only getAssets is overridden; every other Context call still goes to the activity.
        GarnovoSdk.sdkInitialize(new ContextWrapper(activity) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });

        assertFalse(AutowaveLoader.loadDiagnosis(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE));
        // The automotive channel flag is cleared even though the waveform was refused.
        assertFalse("no channel left flagged", GarnovoSdk.isAutomotiveChannelEnabled(0));
        assertEquals(VoltsPerDivision.Vdiv5V, GarnovoSdk.getVoltsPerDivision(0));
        // Points the SDK back at the activity's own assets, so later calls no longer read the
        // temporary zip.
        GarnovoSdk.sdkInitialize(activity);
    }

    @Test
    public void menuClearRemovesTheDrawnWaveAndLevelMovesIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        // Waits until demo samples reach the view before loading the automotive waveform.
        MainActivityTest.awaitSamples(scopeView);
        GarnovoSdk.loadAutomotive(AutoDiagnosisType.CAN_BUS_LH_LONG);
        // live channels off: what the view draws as paths is then the loaded waveform only
        for (Channel channel : GarnovoSdk.getDevice().getChannels()) {
            channel.setEnabled(false);
        }
        // update followed by idling the main looper lets work posted to it run before the view is
        // drawn.
        scopeView.update();
        shadowOf(Looper.getMainLooper()).idle();

        List<RectF> traces = drawnPaths(scopeView);
        // This diagnosis draws two traces, one per automotive channel, at indexes 0 and 1.
        assertEquals(2, traces.size());
        int level = GarnovoSdk.getAutomotiveLevel(0);
        // Only channel 0's level changes, by 20 sample codes.
        GarnovoSdk.setAutomotiveLevel(level + 20, 0);
        List<RectF> moved = drawnPaths(scopeView);
        // Levels are in sample codes and the view turns them into points through
        // getSampleToPointRatio, with screen y growing downward. With a ratio of 2, +20 codes
        // lifts the top by 40 points; the tolerance is 1.
        assertEquals(traces.get(0).top - 20 * scopeView.getSampleToPointRatio(), moved.get(0).top, 1);
        // Trace 1 keeps its exact bounds, so a level change applies to a single channel.
        assertEquals(traces.get(1), moved.get(1));

        shadowOf(activity).clickMenuItem(R.id.menu_clear_automotive);
        assertFalse(GarnovoSdk.isAutomotiveChannelEnabled(0));
        assertFalse(GarnovoSdk.isAutomotiveChannelEnabled(1));
        // With the live channels still off, clearing leaves no path to draw.
        assertEquals(0, drawnPaths(scopeView).size());
    }

    /** Draws the view and returns the bounds of the paths it drew, in order. */
    private static List<RectF> drawnPaths(HtScopeView scopeView) {
        // Bounds are added in the order the view draws its paths, so index 0 is the first trace
        // drawn.
        final List<RectF> bounds = new ArrayList<>();
        // A bitmap-less Canvas subclass in which only drawPath is overridden; every other draw
        // call goes to Canvas unchanged.
        scopeView.draw(new Canvas() {
            @Override
            public void drawPath(Path path, Paint paint) {
                RectF rect = new RectF();
                // computeBounds with exact set to true measures the curve itself rather than its
                // control points.
                path.computeBounds(rect, true);
                bounds.add(rect);
            }
        });
        return bounds;
    }
}
