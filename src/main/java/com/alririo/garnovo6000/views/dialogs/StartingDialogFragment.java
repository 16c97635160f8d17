/*
 * Shows a dialog where the user picks a starting-system category in a radio group and then an
 * entry from that category's string list, and on OK hands both choices to a
 * StartingDialogPresenter. onCreateDialog creates the presenter and inflates the layout, and
 * setupListView loads the charging circuits array and wires the listeners. Changing the radio
 * button refills the shared list, and closeListener reads the checked button and mSelectedPosition
 * before closing.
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
import com.alririo.garnovo6000.presenters.dialogs.StartingDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StartingDialogFragment extends DialogFragment {
    private FragmentActivity mActivity;
    private StartingDialogPresenter mPresenter;
    private Resources mResources;
    private ArrayAdapter mArrayAdapter;
    /**
     * The adapter is backed by this list; the radio listener refills it in place.
     */
    private List<String> mListViewContents = new ArrayList<>();
    private ListView mListView;
    private RadioGroup mRadioGroup;
    /**
     * Tapped row index, or -1 when none; reset on each category change.
     */
    private int mSelectedPosition = -1;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mActivity = getActivity();

        // With no host activity there is nothing to build the dialog from.
        if (mActivity == null)
            return null;

        // Get a handle to resources to use for getting user-facing strings
        mResources = mActivity.getResources();

        mPresenter = new StartingDialogPresenter();

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        LayoutInflater inflater = mActivity.getLayoutInflater();
        View view = inflater.inflate(R.layout.automotive_starting_dialog, null);
        builder.setView(view);

        // Attach listeners to the buttons
        view.findViewById(R.id.starting_dialog_cancel_button).setOnClickListener(closeListener);
        // Both buttons go to closeListener, which checks the view id; Cancel only dismisses.
        view.findViewById(R.id.starting_dialog_ok_button).setOnClickListener(closeListener);

        setupListView(view);

        return builder.create();
    }

    private void setupListView(View view) {
        // Charging circuits are shown first, before any radio change.
        String[] stringArray = mResources.getStringArray(R.array.ChargingCircuits);
        mListViewContents.addAll(Arrays.asList(stringArray));

        mArrayAdapter = new ArrayAdapter(mActivity, R.layout.automotive_diagnosis_row, R.id.automotive_item_textview, mListViewContents);

        mListView = view.findViewById(R.id.starting_dialog_listview);
        mListView.setAdapter(mArrayAdapter);

        mRadioGroup = view.findViewById(R.id.starting_dialog_radiogroup);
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
            if (v.getId() == R.id.starting_dialog_ok_button) {
                // Pressing OK with no row tapped just closes the dialog without loading anything.
                if (mSelectedPosition != -1) {
                    // Charging maps to category code 0 and other to 1; for example, other checked
                    // with the first row tapped calls loadAutomotive(1, 0). If no button is
                    // checked, the id is -1 and no case runs.
                    switch (mRadioGroup.getCheckedRadioButtonId()) {
                        case R.id.starting_dialog_radiobutton_charging:
                            mPresenter.loadAutomotive(0, mSelectedPosition);
                            break;
                        case R.id.starting_dialog_radiobutton_other:
                            mPresenter.loadAutomotive(1, mSelectedPosition);
                            break;
                    }
                }
            }
            dismiss();
        }
    };

    private RadioGroup.OnCheckedChangeListener onRadioGroupCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            String[] stringArray = null;
            // Clearing the selection first prevents an index from the old array being sent with
            // the new category.
            mListView.clearChoices();
            mSelectedPosition = -1;
            mListViewContents.clear();
            // Any other id leaves stringArray null and the list empty.
            switch (checkedId) {
                case R.id.starting_dialog_radiobutton_charging:
                    stringArray = mResources.getStringArray(R.array.ChargingCircuits);
                    break;
                case R.id.starting_dialog_radiobutton_other:
                    stringArray = mResources.getStringArray(R.array.OtherStartings);
                    break;
            }

            if (stringArray != null) {
                mListViewContents.addAll(Arrays.asList(stringArray));
                // Tells the adapter that its backing list changed, so the rows redraw.
                mArrayAdapter.notifyDataSetChanged();
            }
        }
    };
}
