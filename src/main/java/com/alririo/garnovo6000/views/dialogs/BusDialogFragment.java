/*
 * Shows a dialog for choosing a bus type (CAN or LIN) with radio buttons and a bus from a list,
 * and sends the type code and list position to a presenter on OK. onCreateDialog inflates the
 * layout, points both buttons at one close listener and calls setupListView, which loads the CAN
 * entries and attaches the radio and row listeners. Changing the radio button refills the shared
 * backing list and resets the chosen row to -1.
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
import com.alririo.garnovo6000.presenters.dialogs.BusDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BusDialogFragment extends DialogFragment {
    /**
     * The adapter reads this list, so category changes clear and refill it instead of swapping in
     * a new list.
     */
    private List<String> mListViewContents = new ArrayList<>();
    private FragmentActivity mActivity;
    private BusDialogPresenter mPresenter;
    private Resources mResources;
    private ListView mListView;
    private ArrayAdapter mArrayAdapter;
    /**
     * Tapped row index; -1 means no row has been chosen for the category now shown.
     */
    private int mSelectedPosition;
    private RadioGroup mRadioGroup;

    public BusDialogFragment() {
        // No row is chosen when the dialog opens.
        mSelectedPosition = -1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal has to happen before the dialog is created.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // build the dialog
        mActivity = getActivity();
        // No activity means no resources or context for the builder.
        if (mActivity == null) return null;

        mResources = mActivity.getResources();
        mPresenter = new BusDialogPresenter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.automotive_bus_dialog, null);
        builder.setView(view);

        // setup buttons
        Button cancelButton = view.findViewById(R.id.bus_dialog_cancel_button);
        // One listener serves both buttons; only the OK id can lead to a load.
        cancelButton.setOnClickListener(closeListener);
        Button okButton = view.findViewById(R.id.bus_dialog_ok_button);
        okButton.setOnClickListener(closeListener);

        // setup listview
        setupListView(view);

        return builder.create();
    }

    View.OnClickListener closeListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.bus_dialog_ok_button) {
                // With no row tapped yet (-1), OK behaves like Cancel and only dismisses.
                if (mSelectedPosition != -1) {
                    int id = mRadioGroup.getCheckedRadioButtonId();

                    // CAN sends type 0 and LIN sends type 1 along with the row position; any other
                    // checked id sends nothing.
                    switch (id) {
                        case R.id.bus_dialog_radiobutton_can:
                            mPresenter.loadAutomotive(0, mSelectedPosition);
                            break;
                        case R.id.bus_dialog_radiobutton_lin:
                            mPresenter.loadAutomotive(1, mSelectedPosition);
                            break;
                    }
                }
            }

            // Always closes the dialog, whichever button was pressed.
            dismiss();
        }
    };

    private void setupListView(View view) {
        // The list first shows the CAN entries.
        String[] array = mResources.getStringArray(R.array.AutomotiveCanBuses);
        mListViewContents.addAll(Arrays.asList(array));

        mArrayAdapter = new ArrayAdapter(mActivity, R.layout.automotive_diagnosis_row, R.id.automotive_item_textview, mListViewContents);
        mListView = view.findViewById(R.id.bus_dialog_listview);
        mListView.setAdapter(mArrayAdapter);

        mRadioGroup = view.findViewById(R.id.bus_dialog_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(onRadioGroupCheckedChanged);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Later used by OK as the second argument to loadAutomotive.
                mSelectedPosition = position;
            }
        });
    }

    private RadioGroup.OnCheckedChangeListener onRadioGroupCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Reset the choice before swapping lists so a row index from the old bus type isn't
            // reused.
            mListView.clearChoices();
            mSelectedPosition = -1;
            mListViewContents.clear();
            String[] array = null;

            switch (checkedId) {
                case R.id.bus_dialog_radiobutton_can:
                    array = mResources.getStringArray(R.array.AutomotiveCanBuses);
                    break;
                case R.id.bus_dialog_radiobutton_lin:
                    array = mResources.getStringArray(R.array.AutomotiveLinBuses);
                    break;
            }

            // Refill and redraw only when one of the two known buttons gave an array.
            if (array != null) {
                mListViewContents.addAll(Arrays.asList(array));
                mArrayAdapter.notifyDataSetChanged();
            }
        }
    };

}
