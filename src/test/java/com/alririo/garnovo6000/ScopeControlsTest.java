/*
 * Drives MainActivity's scope view and time base spinner on the demo device with synthetic touches
 * and spinner selections, then checks the SDK state they produce. The gesture test freezes the
 * samples with switchRunStop so a tap can be aimed at a trace, then taps, drags and pinches. pinch
 * builds two-pointer sequences, and send turns each coordinate set into one MotionEvent given to
 * dispatchTouchEvent. The @After method closes the device each test opened.
 */
package com.alririo.garnovo6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alririo.garnovo6000.views.TimeBaseSpinner;
import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.HtScopeView;
import com.garnovo.ht6000api.HtScrollBar;
import com.garnovo.ht6000api.MainActivityTest;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The main screen's scope controls on the demo device: gestures on the scope view handed to the
 * SDK, and the time base spinner.
 */
@RunWith(RobolectricTestRunner.class)
public class ScopeControlsTest {

    /**
     * JUnit runs this after every test, including failing ones.
     */
    @After
    public void closeDemoDevice() {
        // Ends this test's demo thread, which would otherwise run on through later tests.
        GarnovoSdk.getDevice().close();
    }

    @Test
    public void gesturesOnTheScopeViewReachTheSdk() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        HtScopeView scopeView = (HtScopeView) activity.findViewById(R.id.scope_view);
        HtScrollBar scrollBar = (HtScrollBar) activity.findViewById(R.id.scroll_bar);
        // Waits for samples first, so the buffer frozen below holds a waveform to aim at.
        MainActivityTest.awaitSamples(scopeView);
        // Frozen samples, so the tap can be aimed at CH3's trace in the middle of the plot.
        GarnovoSdk.switchRunStop();
        Thread.sleep(300);
        // update is called after the pause, so the view works from the frozen samples.
        scopeView.update();
        // Sample 2048 is taken as the one at the plot's horizontal centre, as the cursor test also
        // assumes.
        float x = (scopeView.getStartX() + scopeView.getEndX()) / 2;
        // Heights count up from getEndY: a sample times getSampleToPointRatio is its pixel height,
        // e.g. sample 100 at ratio 0.5 lands 50 px above the bottom.
        float y = scopeView.getEndY() - GarnovoSdk.getDevice().getChannels()[2].getSamples()[2048]
                * scopeView.getSampleToPointRatio();
        // Down and up at one point with no move make a tap, expected to select channel index 2.
        send(scopeView, MotionEvent.ACTION_DOWN, x, y);
        send(scopeView, MotionEvent.ACTION_UP, x, y);
        assertEquals(2, GarnovoSdk.getDevice().getSelectedChannel());

        float w = scopeView.getWidth();
        float h = scopeView.getHeight();
        // A leftward drag across 30% of the width; the assert expects the viewport to end past the
        // middle.
        send(scopeView, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2);
        send(scopeView, MotionEvent.ACTION_MOVE, w * 0.5f, h / 2);
        send(scopeView, MotionEvent.ACTION_UP, w * 0.5f, h / 2);
        float pos = scopeView.getViewPortRelativePos();
        assertTrue(pos > 0.5f);
        Canvas canvas = new Canvas(Bitmap.createBitmap(scrollBar.getWidth(), scrollBar.getHeight(),
                Bitmap.Config.ARGB_8888));
        scrollBar.draw(canvas);
        ShadowCanvas.RectPaintHistoryEvent thumb = shadowOf(canvas).getDrawnRect(0);
        // The bar's first drawn rectangle is taken as the thumb; its centre must sit within 1 px
        // of pos times the width, e.g. 300 for pos 0.6 on a 500 px bar.
        assertEquals(pos * scrollBar.getWidth(), (thumb.left + thumb.right) / 2, 1.0f);
        // A new trigger position redraws the bar's trigger mark.
        shadowOf(scrollBar).clearWasInvalidated();
        GarnovoSdk.setTriggerXPos(30);
        // Idling runs any main-looper work the call posted before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(scrollBar).wasInvalidated());

        // Past the detector's slop the span changes by more than the view's 80 pixel step.
        pinch(scopeView, true, 160, 136, 92);
        // The span narrows from 320 to 272 to 184 px; from the initial Tdiv20us this ends two
        // steps up at Tdiv50us.
        assertEquals(TimeBase.Tdiv50us, GarnovoSdk.getTimeBase());
        assertEquals(TimeBase.Tdiv50us.ordinal(), ((TimeBaseSpinner) activity.findViewById(R.id.time_base_spinner)).getSelectedItemPosition());
        // The demo device's largest time base, 1 ms/div, is not pinched past.
        GarnovoSdk.setTimebase(TimeBase.Tdiv1ms.ordinal());
        pinch(scopeView, true, 160, 136, 92);
        assertEquals(TimeBase.Tdiv1ms, GarnovoSdk.getTimeBase());
        // A vertical spread from 170 to 304 px changes only the selected channel 2; channel 0
        // stays at 200 mV/div.
        pinch(scopeView, false, 85, 108, 152);
        assertEquals(VoltsPerDivision.Vdiv100mV, GarnovoSdk.getVoltsPerDivision(2));
        assertEquals(VoltsPerDivision.Vdiv200mV, GarnovoSdk.getVoltsPerDivision(0));
    }

    @Test
    public void timeBaseSpinnerInDemoDisablesPastOneMillisecondAndSetsTheTimeBase() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TimeBaseSpinner spinner = (TimeBaseSpinner) activity.findViewById(R.id.time_base_spinner);
        // The demo device is expected to disable every entry above Tdiv1ms.
        spinner.performClick();
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) spinner.getAdapter();
        assertEquals(TimeBase.Tdiv20us.ordinal(), spinner.getSelectedItemPosition());
        assertTrue(adapter.isEnabled(TimeBase.Tdiv1ms.ordinal()));
        assertFalse(adapter.isEnabled(TimeBase.Tdiv2ms.ordinal()));
        // Disabled rows are drawn gray, enabled rows black.
        assertEquals(Color.GRAY, ((TextView) adapter.getDropDownView(TimeBase.Tdiv2ms.ordinal(), null, spinner))
                .getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) adapter.getDropDownView(TimeBase.Tdiv1ms.ordinal(), null, spinner))
                .getCurrentTextColor());

        spinner.setSelection(TimeBase.Tdiv1ms.ordinal());
        // The selection listener runs on the main looper, so idling is what hands the time base to
        // the SDK.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TimeBase.Tdiv1ms, GarnovoSdk.getTimeBase());
    }

    /**
     * Two pointers about the view's centre, apart along x (horizontal) or y by twice each half
     * span in turn: put down at the first, moved through the others, lifted at the last.
     */
    private static void pinch(HtScopeView view, boolean horizontal, float... halfSpans) {
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() / 2f;
        // Declared outside the loop so the lift uses the last positions; with no half spans it
        // stays null and xy[0] throws.
        float[] xy = null;
        for (int i = 0; i < halfSpans.length; i++) {
            float dx = horizontal ? halfSpans[i] : 0;
            float dy = horizontal ? 0 : halfSpans[i];
            // Pointer 0 at the centre minus the offset, pointer 1 at the centre plus it, e.g. half
            // span 160 horizontally puts them 320 px apart.
            xy = new float[] {cx - dx, cy - dy, cx + dx, cy + dy};
            if (i == 0) {
                // Pointer 0 goes down alone, then ACTION_POINTER_DOWN with index 1 carries both; a
                // pinch needs this order.
                send(view, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
                send(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
            } else {
                send(view, MotionEvent.ACTION_MOVE, xy);
            }
        }
        // Pointer 1 lifts first, then ACTION_UP with pointer 0 alone ends the gesture.
        send(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), xy);
        send(view, MotionEvent.ACTION_UP, xy[0], xy[1]);
    }

    /** Sends one touch event with a pointer at each (x, y) pair. */
    private static void send(HtScopeView view, int action, float... xy) {
        // An odd trailing coordinate is dropped by the integer division.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Ids 0 to count-1 match the pointer indices encoded in the action.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the remaining arguments are metaState,
        // buttonState, x and y precision 1, deviceId, edgeFlags, source and flags.
        MotionEvent event = MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // recycle returns the event to the pool, so it must not be touched after this.
        event.recycle();
    }
}
