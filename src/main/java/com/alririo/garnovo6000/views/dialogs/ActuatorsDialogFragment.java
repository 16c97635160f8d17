/*
 * Shows a dialog where the user picks an actuator category with radio buttons and then an item
 * from a list, and passes both to a presenter when OK is pressed. onCreateDialog inflates the
 * layout, wires both buttons to one close listener and calls setupListView, which fills the list
 * with the petrol entries and installs the radio and row listeners. Switching category refills the
 * shared backing list and clears the chosen row. The OK handler reads that row together with the
 * checked radio button.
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.ActuatorsDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActuatorsDialogFragment extends DialogFragment {
    /**
     * Backing list given to the adapter; it is cleared and refilled in place rather than replaced,
     * so the adapter keeps showing this same list.
     */
    private List<String> mListViewContents = new ArrayList<>();
    private FragmentActivity mActivity;
    private ActuatorsDialogPresenter mPresenter;
    private Resources mResources;
    private ListView mListView;
    private ArrayAdapter mArrayAdapter;
    /**
     * Index of the tapped row, or -1 when no row has been tapped since the dialog opened or the
     * category last changed.
     */
    private int mSelectedPosition;
    private RadioGroup mRadioGroup;

    public ActuatorsDialogFragment() {
        // Start with no selection so OK loads nothing until a row is tapped.
        mSelectedPosition = -1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title area; the style must be set here, before the dialog is built in
        // onCreateDialog.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // build the dialog
        mActivity = getActivity();
        // Without a host activity there is no context to get resources from or to build the dialog
        // with.
        if (mActivity == null) return null;

        mResources = mActivity.getResources();
        mPresenter = new ActuatorsDialogPresenter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        // Inflated with no parent because the builder takes over the view through setView.
        View view = inflater.inflate(R.layout.automotive_actuators_dialog, null);
        builder.setView(view);

        // setup buttons
        Button cancelButton = view.findViewById(R.id.actuators_dialog_cancel_button);
        // Cancel and OK share closeListener, which tells them apart by view id, so Cancel only
        // dismisses.
        cancelButton.setOnClickListener(closeListener);
        Button okButton = view.findViewById(R.id.actuators_dialog_ok_button);
        okButton.setOnClickListener(closeListener);

        // setup listview
        setupListView(view);

        return builder.create();
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Loads only for OK with a row chosen; for example, OK with no row tapped (position
            // -1) goes straight to dismiss.
            if (v.getId() == R.id.actuators_dialog_ok_button) {
                if (mSelectedPosition != -1) {
                    int id = mRadioGroup.getCheckedRadioButtonId();

                    // The checked button picks the first argument: petrol 0, diesel 1, other 2;
                    // any other id matches no case and nothing is loaded.
                    switch (id) {
                        case R.id.actuators_dialog_radiobutton_petrol:
                            mPresenter.loadAutomotive(0, mSelectedPosition);
                            break;
                        case R.id.actuators_dialog_radiobutton_diesel:
                            mPresenter.loadAutomotive(1, mSelectedPosition);
                            break;
                        case R.id.actuators_dialog_radiobutton_other:
                            mPresenter.loadAutomotive(2, mSelectedPosition);
                            break;
                    }
                }
            }

            // Reached for both buttons, whether or not anything was loaded.
            dismiss();
        }
    };

    private void setupListView(View view) {
        // The initial list holds the petrol entries before any radio change.
        String[] array = mResources.getStringArray(R.array.PetrolActuators);
        mListViewContents.addAll(Arrays.asList(array));

        mArrayAdapter = new ArrayAdapter(mActivity, R.layout.automotive_diagnosis_row, R.id.automotive_item_textview, mListViewContents);
        mListView = view.findViewById(R.id.actuators_dialog_listview);
        mListView.setAdapter(mArrayAdapter);

        mRadioGroup = view.findViewById(R.id.actuators_dialog_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(onRadioGroupCheckedChanged);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Store the tapped position; it indexes the category list shown at that moment.
                mSelectedPosition = position;
            }
        });
    }

    private RadioGroup.OnCheckedChangeListener onRadioGroupCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Drop the old row and position first so a position from the previous category can
            // never be sent with the new one.
            mListView.clearChoices();
            mSelectedPosition = -1;
            mListViewContents.clear();
            String[] array = null;

            switch (checkedId) {
                case R.id.actuators_dialog_radiobutton_petrol:
                    array = mResources.getStringArray(R.array.PetrolActuators);
                    break;
                case R.id.actuators_dialog_radiobutton_diesel:
                    array = mResources.getStringArray(R.array.DieselActuators);
                    break;
                case R.id.actuators_dialog_radiobutton_other:
                    array = mResources.getStringArray(R.array.OtherActuators);
                    break;
            }

            // array stays null for an id outside the three buttons, and then nothing is added.
            if (array != null) {
                mListViewContents.addAll(Arrays.asList(array));
                // Tells the adapter its backing list changed so the rows are redrawn.
                mArrayAdapter.notifyDataSetChanged();
            }
        }
    };

}
