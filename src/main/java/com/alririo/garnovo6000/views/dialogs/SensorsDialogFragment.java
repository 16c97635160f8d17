/*
 * Shows a dialog where the user picks a sensor category in a radio group and then a sensor from a
 * list of that category's strings, and on OK passes both choices to a SensorsDialogPresenter.
 * onCreateDialog builds the view and presenter, then setupListView fills the list with the airflow
 * array and wires the listeners. The radio listener swaps the list contents, and the shared
 * closeListener reads the checked category and mSelectedPosition before dismissing. These
 * listeners all share mListViewContents, mSelectedPosition and the view fields, so setupListView
 * must run before any of them fires.
 */
package com.alririo.garnovo6000.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.SensorsDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SensorsDialogFragment extends DialogFragment{
    private FragmentActivity mActivity;
    private SensorsDialogPresenter mPresenter;
    private Resources mResources;
    private ArrayAdapter mArrayAdapter;
    /**
     * The adapter is backed by this list, so the radio listener clears and refills it in place
     * rather than building a new adapter.
     */
    private List<String> mListViewContents = new ArrayList<>();
    private ListView mListView;
    private RadioGroup mRadioGroup;
    /**
     * Index of the tapped row, or -1 when nothing is chosen; it goes back to -1 on every category
     * change, so an index from one array is never sent with another category.
     */
    private int mSelectedPosition = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only drops the title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = getActivity();

        // Without a host activity there are no resources or inflater to build the view from.
        if (mActivity == null)
            return null;

        // Get a handle to resources to use for getting user-facing strings
        mResources = mActivity.getResources();

        mPresenter = new SensorsDialogPresenter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.automotive_sensors_dialog, null);
        builder.setView(view);

        // Attach listeners to the buttons
        view.findViewById(R.id.sensors_dialog_cancel_button).setOnClickListener(closeListener);
        // Both buttons share closeListener, which tells them apart by view id; Cancel only
        // dismisses.
        view.findViewById(R.id.sensors_dialog_ok_button).setOnClickListener(closeListener);

        // Must come after mResources is set, because it reads the string arrays through it.
        setupListView(view);

        return builder.create();
    }

    private void setupListView(View view) {
        // The list opens on the airflow array before any radio change has fired.
        String[] stringArray = mResources.getStringArray(R.array.AirFlowSensors);
        mListViewContents.addAll(Arrays.asList(stringArray));

        // Each string is placed in the automotive_item_textview inside one
        // automotive_diagnosis_row layout.
        mArrayAdapter = new ArrayAdapter(mActivity, R.layout.automotive_diagnosis_row, R.id.automotive_item_textview, mListViewContents);

        mListView = view.findViewById(R.id.sensors_dialog_listview);
        mListView.setAdapter(mArrayAdapter);

        mRadioGroup = view.findViewById(R.id.sensors_dialog_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(onRadioGroupCheckedChanged);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                mSelectedPosition = position;
            }
        });
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sensors_dialog_ok_button) {
                if (mSelectedPosition != -1) {
                    // Each button maps to a fixed category code: airflow 0, camshaft 1, crankshaft
                    // 2, distributor 3, throttle 4, lambda 5, other 6; for example, crankshaft
                    // checked with the third row tapped calls loadAutomotive(2, 2). If no button
                    // is checked, getCheckedRadioButtonId returns -1, no case matches and nothing
                    // is loaded.
                    switch (mRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.sensors_dialog_radiobutton_airflow:
                            mPresenter.loadAutomotive(0, mSelectedPosition);
                            break;
                        case R.id.sensors_dialog_radiobutton_crankshaft:
                            mPresenter.loadAutomotive(2, mSelectedPosition);
                            break;
                        case R.id.sensors_dialog_radiobutton_camshaft:
                            mPresenter.loadAutomotive(1, mSelectedPosition);
                            break;
                        case R.id.sensors_dialog_radiobutton_distributor:
                            mPresenter.loadAutomotive(3, mSelectedPosition);
                            break;
                        case R.id.sensors_dialog_radiobutton_throttle:
                            mPresenter.loadAutomotive(4, mSelectedPosition);
                            break;
                         case R.id.sensors_dialog_radiobutton_lambda:
                            mPresenter.loadAutomotive(5, mSelectedPosition);
                            break;
                        case R.id.sensors_dialog_radiobutton_other:
                            mPresenter.loadAutomotive(6, mSelectedPosition);
                            break;
                    }
                }
            }
            // Reached for Cancel, and for OK whether or not anything was loaded, so every press of
            // either button closes the dialog.
            dismiss();
        }
    };

    private RadioGroup.OnCheckedChangeListener onRadioGroupCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String[] stringArray = null;
            // Selection is cleared before the rows change, so no stale highlight remains and OK
            // cannot reuse an index from the previous array.
            mListView.clearChoices();
            mSelectedPosition = -1;
            mListViewContents.clear();
            // An id outside these cases leaves stringArray null, so the list stays empty.
            switch (checkedId) {
                case R.id.sensors_dialog_radiobutton_airflow:
                    stringArray = mResources.getStringArray(R.array.AirFlowSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_crankshaft:
                    stringArray = mResources.getStringArray(R.array.CrankshaftSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_camshaft:
                    stringArray = mResources.getStringArray(R.array.CamshaftSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_distributor:
                    stringArray = mResources.getStringArray(R.array.DistributorSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_throttle:
                    stringArray = mResources.getStringArray(R.array.ThrottleSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_lambda:
                    stringArray = mResources.getStringArray(R.array.LambdaSensors);
                    break;
                case R.id.sensors_dialog_radiobutton_other:
                    stringArray = mResources.getStringArray(R.array.OtherSensors);
                    break;
            }

            if (stringArray != null) {
                mListViewContents.addAll(Arrays.asList(stringArray));
                // Required because the backing list was changed directly rather than through the
                // adapter's own methods.
                mArrayAdapter.notifyDataSetChanged();
            }
        }
    };
}
