/*
 * Runs MainActivity under Robolectric through the automotive dialogs: each test opens a dialog
 * fragment from a menu item, clicks a radio-button group and a list row, presses OK, and checks
 * that the fragment is gone and that the SDK reports the expected enabled automotive channels and
 * time base. pick, open and id all go through the activity field, so setupActivity must run first.
 * The list view and OK button ids are looked up at run time from the fragment tag plus a fixed
 * suffix, so one helper serves every dialog.
 */
package com.alririo.garnovo6000;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.ht6000.TimeBase;
import com.garnovo.ht6000api.ht6000.VoltsPerDivision;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The five automotive dialogs, from MainActivity's menu through OK to the loaded reference
 * waveform and its settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AutomotivePresetsTest {
    /**
     * Replaced by each test; open and id read its fragment manager and resources, so it must be
     * set before either is called.
     */
    private MainActivity activity;

    @Test
    public void ignitionLoadsSecondaryAndPrimaryIgnition() {
        pick(R.id.menu_ignition, "ignition", R.id.ignition_dialog_radiobutton_secondary, 5);
        // With a count of 2, assertLoaded expects channels 0 and 1 on and channels 2 and 3 off.
        assertLoaded(2, TimeBase.Tdiv5ms);
    }

    @Test
    public void sensorsLoadsCrankshaftSensorAndPrimaryIgnition() {
        pick(R.id.menu_sensors, "sensors", R.id.sensors_dialog_radiobutton_crankshaft, 3);
        assertLoaded(2, TimeBase.Tdiv5ms);
    }

    @Test
    public void actuatorsLoadsVariableValveTiming() {
        pick(R.id.menu_actuators, "actuators", R.id.actuators_dialog_radiobutton_other, 14);
        assertLoaded(1, TimeBase.Tdiv2ms);
    }

    @Test
    public void startingLoadsDieselRelativeCompression() {
        pick(R.id.menu_starting, "starting", R.id.starting_dialog_radiobutton_other, 1);
        assertLoaded(1, TimeBase.Tdiv200ms);
        // the petrol preset has 50 mV/div
        assertEquals(VoltsPerDivision.Vdiv100mV, GarnovoSdk.getVoltsPerDivision(0));
    }

    @Test
    public void startingLoads24VoltStartingCharge() {
        pick(R.id.menu_starting, "starting", R.id.starting_dialog_radiobutton_charging, 2);
        // the idling preset has 1 ms/div
        assertLoaded(2, TimeBase.Tdiv100ms);
    }

    @Test
    public void busLoadsLinBus() {
        pick(R.id.menu_bus, "bus", R.id.bus_dialog_radiobutton_lin, 0);
        assertLoaded(1, TimeBase.Tdiv1ms);
    }

    @Test
    public void switchingGroupClearsThePickAndOkThenOnlyCloses() {
        activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = open(R.id.menu_ignition, "ignition");
        ((ListView) dialog.findViewById(R.id.ignition_dialog_listview)).performItemClick(null, 0, 0);
        // The group is changed after the row was picked, the reverse of pick's order.
        dialog.findViewById(R.id.ignition_dialog_radiobutton_other).performClick();
        dialog.findViewById(R.id.ignition_dialog_ok_button).performClick();
        // Runs the work OK posted, so the dismissal has happened before the fragment lookup.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("ignition"));
        // Zero channels on and Tdiv20us, the time base the spinner starts at in ScopeControlsTest,
        // so OK loaded nothing.
        assertLoaded(0, TimeBase.Tdiv20us);
    }

    /** Starts the app, opens a dialog from the menu, picks a group and a row and presses OK. */
    private void pick(int menuId, String tag, int groupButtonId, int row) {
        activity = Robolectric.setupActivity(MainActivity.class);
        Dialog dialog = open(menuId, tag);
        // Group before row; the switching test shows that a group click after the row leaves
        // nothing to load.
        dialog.findViewById(groupButtonId).performClick();
        ListView listView = (ListView) dialog.findViewById(id(tag + "_dialog_listview"));
        // A null view is passed; the row index serves as both position and id.
        listView.performItemClick(null, row, row);
        dialog.findViewById(id(tag + "_dialog_ok_button")).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(tag));
    }

    private Dialog open(int menuId, String tag) {
        // Idling lets the dialog's show transaction commit; before that findFragmentByTag returns
        // null and getDialog would throw a NullPointerException.
        shadowOf(activity).clickMenuItem(menuId);
        shadowOf(Looper.getMainLooper()).idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private int id(String name) {
        // getIdentifier returns 0 when the name has no id resource, so a wrong tag fails at the
        // following click.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void assertLoaded(int channelCount, TimeBase timeBase) {
        // All four channels are checked, so an extra enabled channel fails as well as a missing
        // one.
        for (int i = 0; i < 4; i++) {
            assertEquals("channel " + i, i < channelCount, GarnovoSdk.isAutomotiveChannelEnabled(i));
        }
        assertEquals(timeBase, GarnovoSdk.getTimeBase());
    }
}
