package com.alririo.garnovo6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnovo.ht6000api.GarnovoDevice;
import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.HtScopeView;
import com.garnovo.ht6000api.MainActivityTest;
import com.garnovo.ht6000api.format.FrequencyFormatter;
import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;

import java.lang.reflect.Method;
import java.util.List;

/**
 * The FFT dialog, the spectrum on the scope view, the cursor type menu and the cursor readings on
 * the main screen, each run from MainActivity on the demo device.
 */
@RunWith(RobolectricTestRunner.class)
public class FftAndCursorTest {

    /** Spinners report a selection when they are laid out, as on a device, not at setSelection. */
    @BeforeClass
    public static void useRealSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void restoreSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @Test
    public void fftDialogShowsTheSdkStateAndEachControlChangesIt() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        GarnovoSdk.setFftSource(2);
        GarnovoSdk.setFftWindow(FftWindow.Hamming);
        GarnovoSdk.setFftUnit(FftUnit.dBrms);
        GarnovoSdk.setFftVerticalScale(FftVerticalScale.VerticalS10dB);
        View view = openFftDialog(activity);
        CheckBox onOff = (CheckBox) view.findViewById(R.id.fft_dialog_on_off_checkbox);
        Spinner source = (Spinner) view.findViewById(R.id.fft_dialog_source_spinner);
        Spinner window = (Spinner) view.findViewById(R.id.fft_dialog_window_spinner);
        Spinner unit = (Spinner) view.findViewById(R.id.fft_dialog_unit_spinner);
        Spinner scale = (Spinner) view.findViewById(R.id.fft_dialog_vertical_scale_spinner);
        assertFalse(onOff.isChecked());
        assertEquals("CH3", source.getSelectedItem());
        assertEquals("Hamming", window.getSelectedItem());
        assertEquals("dBrms", unit.getSelectedItem());
        // dBrms scales are listed from ordinal 12 on.
        assertEquals("10 dB", scale.getSelectedItem());
        assertEquals(FftVerticalScale.VerticalS10dB, GarnovoSdk.getFftVerticalScale());

        onOff.performClick();
        select(source, 1);
        select(window, 3);
        select(scale, 5);
        assertTrue(GarnovoSdk.isFftEnabled());
        assertEquals(1, GarnovoSdk.getFftSource());
        assertEquals(FftWindow.Blackman, GarnovoSdk.getFftWindow());
        assertEquals(FftVerticalScale.VerticalS50dB, GarnovoSdk.getFftVerticalScale());

        // A new unit switches the scale list and resets the scale to the unit's first one.
        select(unit, 0);
        assertEquals(FftUnit.Vrms, GarnovoSdk.getFftUnit());
        assertEquals(12, scale.getCount());
        assertEquals("1 mV", scale.getSelectedItem());
        assertEquals(FftVerticalScale.VerticalS1mV, GarnovoSdk.getFftVerticalScale());
        select(scale, 4);
        assertEquals(FftVerticalScale.VerticalS20mV, GarnovoSdk.getFftVerticalScale());
    }

    @Test
    public void fftOnDrawsTheSourceSpectrumWithItsPeakAtTheSourceFrequency() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        View view = openFftDialog(activity);
        ((CheckBox) view.findViewById(R.id.fft_dialog_on_off_checkbox)).performClick();
        select((Spinner) view.findViewById(R.id.fft_dialog_vertical_scale_spinner), 3);
        MainActivityTest.awaitSamples(scopeView);
        Thread.sleep(300);

        // The spectrum is the last path drawn, 512 bins across the plot; its highest point is the peak.
        ShadowCanvas canvas = shadowOf(draw(scopeView));
        List<ShadowPath.Point> points = shadowOf(canvas.getDrawnPath(canvas.getPathPaintHistoryCount() - 1)).getPoints();
        ShadowPath.Point peak = points.get(0);
        for (ShadowPath.Point point : points) {
            if (point.getY() < peak.getY()) {
                peak = point;
            }
        }
        assertTrue(peak.getY() > scopeView.getStartY());
        int bin = Math.round((peak.getX() - scopeView.getStartX()) * 512 / scopeView.getWidth());
        double binWidth = GarnovoSdk.getSampleRate() / 4096;
        // The FFT source is CH1, which on the demo device is a 50 kHz sine.
        assertEquals(50000, bin * binWidth, binWidth);

        // In dB neighbouring bins jump by more than 15; each bin is still drawn, moved to or joined.
        GarnovoSdk.setFftUnit(FftUnit.dBrms);
        GarnovoSdk.setFftWindow(FftWindow.Hanning);
        Thread.sleep(300);
        canvas = shadowOf(draw(scopeView));
        assertEquals(511, shadowOf(canvas.getDrawnPath(canvas.getPathPaintHistoryCount() - 1)).getPoints().size());
    }

    @Test
    public void cursorTypeMenuSetsAndShowsTheTypeAndIsOffInRollMode() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Menu menu = shadowOf(activity).getOptionsMenu();
        shadowOf(activity).clickMenuItem(R.id.menu_cursor_trace);
        assertEquals(HtCursorMeasureType.TRACE, GarnovoSdk.getCursorType());
        assertTrue(menu.findItem(R.id.menu_cursor_trace).isChecked());
        shadowOf(activity).clickMenuItem(R.id.menu_cursor_cross);
        assertEquals(HtCursorMeasureType.CROSS, GarnovoSdk.getCursorType());
        assertTrue(menu.findItem(R.id.menu_cursor_cross).isChecked());

        GarnovoSdk.setCursorType(HtCursorMeasureType.TRACE);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_cursor_trace).isChecked());
        assertTrue(menu.findItem(R.id.menu_cursor_type).isEnabled());
        Method setCaptureMode = GarnovoDevice.class.getDeclaredMethod("setCaptureMode", CaptureMode.class);
        setCaptureMode.setAccessible(true);
        setCaptureMode.invoke(GarnovoSdk.getDevice(), CaptureMode.Roll);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.menu_cursor_type).isEnabled());
    }

    @Test
    public void traceCursorReadingsReachTheMainScreen() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        TextView readout = (TextView) activity.findViewById(R.id.cursor_readout_text);
        MainActivityTest.awaitSamples(scopeView);

        // On CH1: the trace cursor from the menu, switched on by a caller, over frozen samples.
        shadowOf(activity).clickMenuItem(R.id.menu_cursor_trace);
        GarnovoSdk.setCursorEnabled(true);
        GarnovoSdk.switchRunStop();
        Thread.sleep(600);
        scopeView.update();
        ShadowCanvas canvas = shadowOf(draw(scopeView));
        // Placed in the middle of the plot, the cursor stands on the sample at the screen centre.
        int traceX = GarnovoSdk.getTraceXPos();
        assertEquals(traceX - 5, canvas.getLastDrawnRect().left, 0);
        short sample = GarnovoSdk.getDevice().getChannels()[0].getSamples()[2048];
        assertEquals(GarnovoSdk.getVoltageOrAmpereStringAtPosition(sample), readout.getText().toString());
        // The cursor strings: 31 codes above CH1's level at 200 mV/div, a quarter of 10 x 20 us.
        assertEquals("194.51 mV", GarnovoSdk.getVoltageOrAmpereStringAtPosition(
                GarnovoSdk.getDevice().getChannels()[0].getLevel() + 31));
        assertEquals("50 us", GarnovoSdk.getTimeStringOfDelta(-25));
        assertEquals("20 kHz", GarnovoSdk.getFrequencyStringOfDelta(25));

        // On the FFT: the frequency of the spectrum point under the cursor, then the level.
        GarnovoSdk.switchRunStop();
        openFftDialog(activity).findViewById(R.id.fft_dialog_on_off_checkbox).performClick();
        Thread.sleep(600);
        draw(scopeView);
        int bin = (int) ((GarnovoSdk.getTraceXPos() - scopeView.getStartX()) * 512 / scopeView.getWidth());
        String frequency = FrequencyFormatter.formatFrequency(bin * GarnovoSdk.getSampleRate() / 4096);
        assertTrue(readout.getText().toString(), readout.getText().toString().startsWith(frequency + "  "));
        assertTrue(readout.getText().toString().endsWith("V"));

        // The level is in mV at every FFT scale, so a frozen spectrum reads the same at 10 mV and 1 V.
        GarnovoSdk.setFftVerticalScale(FftVerticalScale.VerticalS10mV);
        // Readings reach the screen at most every 500 ms.
        GarnovoSdk.switchRunStop();
        Thread.sleep(600);
        draw(scopeView);
        String reading = readout.getText().toString();
        GarnovoSdk.setFftVerticalScale(FftVerticalScale.VerticalS1V);
        Thread.sleep(600);
        draw(scopeView);
        assertEquals(reading, readout.getText().toString());
    }

    @Test
    public void cursorOnTheFftFallsBackToACrossOnAnAnalogChannel() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        CheckBox onOff = (CheckBox) openFftDialog(activity).findViewById(R.id.fft_dialog_on_off_checkbox);
        GarnovoSdk.setCursorSource(2);
        onOff.performClick();
        assertEquals(HtCursorMeasureType.TRACE, GarnovoSdk.getCursorType());
        assertTrue(GarnovoSdk.isFftSourceEnabled());

        // FFT off: the cursor is switched off, a cross on the first enabled channel.
        onOff.performClick();
        assertFalse(GarnovoSdk.isCursorEnabled());
        assertCrossOnChannelOne();

        // Cross from the menu while on the FFT: the same fallback, the cursor stays on.
        GarnovoSdk.setCursorSource(2);
        onOff.performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_cursor_cross);
        assertTrue(GarnovoSdk.isCursorEnabled());
        assertCrossOnChannelOne();
    }

    private static void assertCrossOnChannelOne() {
        assertEquals(HtCursorMeasureType.CROSS, GarnovoSdk.getCursorType());
        assertFalse(GarnovoSdk.isFftSourceEnabled());
        assertFalse(GarnovoSdk.isTraceEnabled());
        assertEquals(0, GarnovoSdk.getCursorSource());
    }

    private static Canvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return canvas;
    }

    private static View openFftDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_fft);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fft");
        return dialog.getView();
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
