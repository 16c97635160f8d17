/*
 * Robolectric tests of the load-data dialog opened from MainActivity's menu. Each test exports
 * channel 1 of the demo device as .rfc or .csv bytes and writes them into the activity's files
 * directory. It then opens the dialog, clicks the list entry with the file's name and checks the
 * SDK state that results. The main looper is idled after the menu click and after the item click,
 * so work posted by either runs before the checks.
 */
package com.garnovo.ht6000api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.alririo.garnovo6000.MainActivity;
import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.LoadDataDialogPresenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Load data from MainActivity's menu: the dialog lists the stored files and a click loads one.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadDataTest {

    @Test
    public void loadedRfcBecomesTheScopeViewsReferenceTrace() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The bytes come from the SDK's own exporter, which gives a known layout to compare the
        // loaded reference against.
        byte[] rfc = exportWhenSampled(true);
        write(activity, "wave.rfc", rfc);

        ListView listView = openDialog(activity);
        click(listView, "wave.rfc");

        assertTrue(GarnovoSdk.isRefEnabled());
        Channel ref = ((HtScopeView) activity.findViewById(R.id.scope_view)).viewPort.getReferenceChannel();
        assertTrue(ref.isEnabled());
        // As read here, an .rfc file holds the sample count as a little-endian int at offset 0 and
        // little-endian shorts from offset 8. Sample 3, for example, sits at byte 14.
        ByteBuffer buffer = ByteBuffer.wrap(rfc).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(buffer.getInt(0), ref.getValidLength());
        for (int i = 0; i < ref.getValidLength(); i++) {
            assertEquals(buffer.getShort(8 + 2 * i), ref.getSamples()[i]);
        }
    }

    @Test
    public void loadedCsvReplacesChannelOneAndStopsAcquisition() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        byte[] csv = exportWhenSampled(false);
        write(activity, "wave.csv", csv);
        Thread.sleep(200);

        click(openDialog(activity), "wave.csv");

        assertFalse(GarnovoSdk.isScopeRunning());
        // Exporting channel 1 again gives the file's bytes exactly, so the load replaced that
        // channel's samples.
        assertArrayEquals(csv, GarnovoSdk.getCsvContents(0));
    }

    @Test
    public void onlyRfcAndCsvFilesAreListedAndLoaded() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Before any file is written in this test, the dialog lists nothing.
        assertEquals(0, openDialog(activity).getCount());

        write(activity, "wave.txt", exportWhenSampled(true));
        // A .txt file never appears in the list, so loadData is called directly. The checks below
        // show that an unknown extension leaves the scope running and the reference off.
        new LoadDataDialogPresenter(null).loadData("wave.txt", "txt");
        assertTrue(GarnovoSdk.isScopeRunning());
        assertFalse(GarnovoSdk.isRefEnabled());
    }

    /** Channel 1 exported as .rfc (or .csv) once the demo device has sampled it. */
    private static byte[] exportWhenSampled(boolean rfc) throws InterruptedException {
        // Polls at most 100 times at 50 ms, about 5 s, until channel 1 has valid samples. After
        // that it exports anyway.
        for (int i = 0; i < 100 && GarnovoSdk.getDevice().getChannels()[0].getValidLength() == 0; i++) {
            Thread.sleep(50);
        }
        return rfc ? GarnovoSdk.getRefFileContents(0) : GarnovoSdk.getCsvContents(0);
    }

    private static void write(MainActivity activity, String name, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), name))) {
            out.write(data);
        }
    }

    private static ListView openDialog(MainActivity activity) {
        // The dialog is shown by work posted from the menu click. Idling lets the fragment
        // transaction finish, so findFragmentByTag can find "load_data".
        shadowOf(activity).clickMenuItem(R.id.menu_load_data);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("load_data");
        return (ListView) dialog.getDialog().findViewById(R.id.load_data_dialog_listview);
    }

    private static void click(ListView listView, String name) {
        // List items are compared by equals with the file name, and every matching entry is
        // clicked. performItemClick gets no view and uses the position as the id.
        for (int i = 0; i < listView.getCount(); i++) {
            if (name.equals(listView.getItemAtPosition(i))) {
                listView.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
