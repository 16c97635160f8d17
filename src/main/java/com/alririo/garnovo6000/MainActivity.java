/*
 * Wires the SDK to the screen's widgets. onCreate binds the views, registers the activity as
 * scope-view listener, points MainRepository at the app's files folder and initializes the SDK,
 * and only after that loads a real or demo device. Settings changes come back through
 * onScopeSettingsChanged, which copies the SDK's current timebase, trigger source, meters and math
 * and reference channels into the scope view on the UI thread. Cursor-type state is shared with
 * CursorTypeMenuPresenter, which is built with this activity as its View. Pinch gestures become
 * timebase and volts/div steps.
 */
package com.alririo.garnovo6000;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alririo.garnovo6000.models.MainRepository;
import com.alririo.garnovo6000.presenters.menus.Automotive.AutomotiveMenuPresenter;
import com.alririo.garnovo6000.presenters.menus.cursor.CursorTypeMenuPresenter;
import com.alririo.garnovo6000.views.TimeBaseSpinner;
import com.alririo.garnovo6000.views.dialogs.ActuatorsDialogFragment;
import com.alririo.garnovo6000.views.dialogs.BusDialogFragment;
import com.alririo.garnovo6000.views.dialogs.FFTDialogFragment;
import com.alririo.garnovo6000.views.dialogs.IgnitionDialogFragment;
import com.alririo.garnovo6000.views.dialogs.LoadDataDialogFragment;
import com.alririo.garnovo6000.views.dialogs.SensorsDialogFragment;
import com.alririo.garnovo6000.views.dialogs.StartingDialogFragment;
import com.garnovo.ht6000api.GarnovoDeviceListener;
import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.HtScopeView;
import com.garnovo.ht6000api.HtScopeViewListener;
import com.garnovo.ht6000api.HtScrollBar;
import com.garnovo.ht6000api.OtherListener;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;

/**
 * The main screen: starts the SDK on an attached scope, or on the demo device when there is none,
 * draws what it acquires and hands gestures, menu choices and cursor readings on.
 */
public class MainActivity extends FragmentActivity implements GarnovoDeviceListener,
        HtScopeViewListener, OtherListener, CursorTypeMenuPresenter.View {
    private HtScopeView mScopeView;
    private HtScrollBar mScrollBar;
    private TextView mReadoutText;
    private TimeBaseSpinner mTimeBaseSpinner;
    /**
     * Built with this activity as its View; the menu code asks it for roll mode and has it sync
     * the checked cursor item.
     */
    private CursorTypeMenuPresenter mCursorTypePresenter;
    /**
     * Null until onCreateOptionsMenu runs; setSelectedType checks for null before it touches an
     * item.
     */
    private Menu mMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mScopeView = findViewById(R.id.scope_view);
        mScrollBar = findViewById(R.id.scroll_bar);
        mReadoutText = findViewById(R.id.cursor_readout_text);
        mTimeBaseSpinner = findViewById(R.id.time_base_spinner);
        mScopeView.setListener(this);
        mCursorTypePresenter = new CursorTypeMenuPresenter(this);
        // Must run before any load-data dialog lists files, because MainRepository.getFiles
        // returns an empty list while no folder is set.
        MainRepository.getInstance().setFilesDir(getFilesDir());

        // The SDK is initialized before listeners are added and before a device is loaded.
        GarnovoSdk.sdkInitialize(this);
        GarnovoSdk.addOtherListeners(this);
        // A USB device is used only when one is permitted, opened and claimed; otherwise the demo
        // device runs, and null settings give factory defaults.
        if (!openUsbScope()) {
            GarnovoSdk.setConnectionStatus(ConnectionStatus.Demo);
            GarnovoSdk.loadDemoDevice(this, null);
        }
        // Runs after a device is loaded, so the spinner's first selection matches that device's
        // timebase.
        setupTimeBaseSpinner();
    }

    /**
     * Opens the first attached USB device the app has permission for; false when there is none.
     */
    private boolean openUsbScope() {
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // Devices are tried in the map's iteration order, and the first one that opens and claims
        // wins.
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // No permission is requested here, so a device without it is skipped.
            if (!usbManager.hasPermission(usbDevice) || usbDevice.getInterfaceCount() == 0) {
                continue;
            }
            UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
            // Only interface 0 is used.
            UsbInterface usbInterface = usbDevice.getInterface(0);
            // With force set to true, claimInterface detaches any kernel driver from the
            // interface. When the claim fails, the next device is tried.
            if (connection != null && connection.claimInterface(usbInterface, true)) {
                GarnovoSdk.setConnectionStatus(ConnectionStatus.Connected);
                GarnovoSdk.loadRealDevice(this, connection, usbInterface, null);
                return true;
            }
        }
        return false;
    }

    private void setupTimeBaseSpinner() {
        // Entry i of the string array must match timebase ordinal i, because selection and
        // setTimebase both use that position.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.timebase_spinner_item,
                getResources().getStringArray(R.array.timebase_string_array));
        mTimeBaseSpinner.setAdapter(adapter);
        // animate is false, and the selection is set before the listener is attached.
        mTimeBaseSpinner.setSelection(GarnovoSdk.getTimeBase().ordinal(), false);
        mTimeBaseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This guard stops echoes: when onScopeSettingsChanged moves the spinner to the
                // SDK's timebase, the callback fires with an equal position and nothing is sent
                // back.
                if (position != GarnovoSdk.getTimeBase().ordinal()) {
                    GarnovoSdk.setTimebase(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        mMenu = menu;
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cursor type can't be chosen in roll mode.
        menu.findItem(R.id.menu_cursor_type).setEnabled(!mCursorTypePresenter.isRollMode());
        // Syncs the checked cursor item each time the menu is about to show.
        mCursorTypePresenter.syncWithView();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_ignition:
                new IgnitionDialogFragment().show(getSupportFragmentManager(), "ignition");
                return true;
            case R.id.menu_sensors:
                new SensorsDialogFragment().show(getSupportFragmentManager(), "sensors");
                return true;
            case R.id.menu_actuators:
                new ActuatorsDialogFragment().show(getSupportFragmentManager(), "actuators");
                return true;
            case R.id.menu_starting:
                new StartingDialogFragment().show(getSupportFragmentManager(), "starting");
                return true;
            case R.id.menu_bus:
                new BusDialogFragment().show(getSupportFragmentManager(), "bus");
                return true;
            case R.id.menu_fft:
                new FFTDialogFragment().show(getSupportFragmentManager(), "fft");
                return true;
            case R.id.menu_load_data:
                new LoadDataDialogFragment().show(getSupportFragmentManager(), "load_data");
                return true;
            case R.id.menu_clear_automotive:
                // A new presenter is built for each clear, so no state is kept between clears.
                new AutomotiveMenuPresenter().clearAutomotiveWave();
                return true;
            case R.id.menu_cursor_cross:
                // Index 0 means cross and 1 means trace, the same mapping setSelectedType uses.
                // Syncing afterwards moves the check mark.
                mCursorTypePresenter.setCursorType(0);
                mCursorTypePresenter.syncWithView();
                return true;
            case R.id.menu_cursor_trace:
                mCursorTypePresenter.setCursorType(1);
                mCursorTypePresenter.syncWithView();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setSelectedType(int index) {
        if (mMenu != null) {
            // Any index other than 0 checks the trace item.
            mMenu.findItem(index == 0 ? R.id.menu_cursor_cross : R.id.menu_cursor_trace).setChecked(true);
        }
    }

    @Override
    public void onReceivedSamplesData() {
        mScopeView.update();
    }

    @Override
    public void onScopeSettingsChanged() {
        // The widgets are touched only on the UI thread, so the whole refresh is posted there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Moving the spinner calls onItemSelected, and the guard there keeps the timebase
                // from being set again.
                mTimeBaseSpinner.setSelection(GarnovoSdk.getTimeBase().ordinal());
                mScopeView.setTriggerSource(GarnovoSdk.getTriggerSource());
                mScopeView.setFrequencyMeterEnabled(GarnovoSdk.isFrequencyMeterEnabled());
                mScopeView.setCounterEnabled(GarnovoSdk.isCounterEnabled());
                mScopeView.updateMathChannelSettings(GarnovoSdk.getMathChannel());
                // Both the reference data and its display settings are pushed.
                mScopeView.updateRefChannel(GarnovoSdk.getRefChannel());
                mScopeView.updateRefChannelSettings(GarnovoSdk.getRefChannel());
                mScopeView.update();
                // Redraws the scroll bar so it reflects the new settings.
                mScrollBar.invalidate();
            }
        });
    }

    @Override
    public void onAutosetEnded() {
    }

    @Override
    public void onSingleCaptureEnded() {
    }

    @Override
    public void onSelfCaliEnded() {
    }

    @Override
    public void updateFreqCounterMeter(int freq, int period) {
        // The SDK formats the frequency as text, while the period is shown as a plain integer.
        mScopeView.updateFrequencyMeterOrCounter(GarnovoSdk.convertFreqToString(freq), String.valueOf(period));
    }

    @Override
    public void horizontalPinchDetected(boolean pinchIn) {
        if (pinchIn) {
            // Pinching in widens the view by raising the timebase and stops at the largest one.
            // Spreading out lowers it, with no check in this code.
            if (!GarnovoSdk.isLargestTimebase()) GarnovoSdk.increaseTimebase();
        } else {
            GarnovoSdk.decreaseTimebase();
        }
    }

    @Override
    public void verticalPinchDetected(boolean spreadOut) {
        if (spreadOut) {
            // Spreading out lowers volts/div, so the trace grows taller.
            GarnovoSdk.decreaseVoltsPerDiv();
        } else {
            GarnovoSdk.increaseVoltsPerDiv();
        }
    }

    @Override
    public void selectedChannelChanged(int channelIndex) {
        GarnovoSdk.setSelectedChannel(channelIndex);
    }

    @Override
    public void onHorizontalScroll(float position) {
        // The scroll position is passed to the scroll bar's thumb.
        mScrollBar.setThumbPos(position);
    }

    @Override
    public void onUpdateTackChannelResult(final String result) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mReadoutText.setText(result);
            }
        });
    }

    @Override
    public void onUpdateTackFftResult(final String frequency, final String level) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Frequency and level are joined with two spaces.
                mReadoutText.setText(frequency + "  " + level);
            }
        });
    }
}
