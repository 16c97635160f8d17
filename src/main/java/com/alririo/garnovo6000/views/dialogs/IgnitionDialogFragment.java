/*
 * Lets the user pick an ignition type from a list in a custom alert dialog, with a radio group
 * choosing between primary, secondary and other, and hands the choice to an
 * IgnitionDialogPresenter. Switching the radio button refills the shared list behind the adapter
 * and forgets any tapped row, while tapping a row records its position. OK sends the group index
 * and row position to the presenter only when a row has been tapped. Both buttons close the
 * dialog.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.IgnitionDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IgnitionDialogFragment extends DialogFragment {
    private ListView mListView;
    private RadioGroup mRadioGroup;

    private ArrayAdapter mArrayAdapter;
    /**
     * Backing list of mArrayAdapter; it is cleared and refilled in place and the adapter notified,
     * rather than building a new adapter.
     */
    private List<String> mListViewContents = new ArrayList<>();

    private Resources mResources;
    private FragmentActivity mActivity;
    private IgnitionDialogPresenter mPresenter;
    /**
     * -1 means no row has been tapped in the current list; OK then loads nothing.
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
        mActivity= getActivity();
        // Resources and the presenter are set only past this check, so the listeners depend on the
        // dialog having been built with an activity.
        if (mActivity ==null)
            return null;
        mResources = mActivity.getResources();
        mPresenter = new IgnitionDialogPresenter();
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.automotive_ignition_dialog,null);
        builder.setView(contentView);
        Button cancelButton = contentView.findViewById(R.id.ignition_dialog_cancel_button);
        cancelButton.setOnClickListener(closeListener);
        Button okButton = contentView.findViewById(R.id.ignition_dialog_ok_button);
        okButton.setOnClickListener(closeListener);
        setupListView(contentView);
        return builder.create();
    }
    private void setupListView(View view){
        String[] primaryIgnitions = mResources.getStringArray(R.array.PrimaryIgnitions);
        // The list starts filled with the primary entries.
        mListViewContents.addAll(Arrays.asList(primaryIgnitions));
        mArrayAdapter = new ArrayAdapter(mActivity, R.layout.automotive_diagnosis_row, R.id.automotive_item_textview, mListViewContents);
        mListView = view.findViewById(R.id.ignition_dialog_listview);
        mListView.setAdapter(mArrayAdapter);
        mRadioGroup = view.findViewById(R.id.ignition_dialog_radiogroup);
        mRadioGroup.setOnCheckedChangeListener(onRadioGroupCheckedChanged);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position is kept; it indexes the list shown at the time of the tap.
                mSelectedPosition = position;
            }
        });
    }
    View.OnClickListener closeListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.ignition_dialog_ok_button:
                    // Example: with secondary checked and the third row tapped, this calls
                    // loadAutomotive(1, 2); with no row tapped, the dialog just closes.
                    if(mSelectedPosition != -1) {
                        // The group index 0, 1 or 2 follows the checked radio button; an unknown
                        // id loads nothing.
                        switch (mRadioGroup.getCheckedRadioButtonId()){
                            case R.id.ignition_dialog_radiobutton_primary:
                                mPresenter.loadAutomotive(0,mSelectedPosition);
                                break;
                            case R.id.ignition_dialog_radiobutton_secondary:
                                mPresenter.loadAutomotive(1,mSelectedPosition);
                                break;
                            case R.id.ignition_dialog_radiobutton_other:
                                mPresenter.loadAutomotive(2,mSelectedPosition);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                // Cancel falls through to default and loads nothing.
                case R.id.ignition_dialog_cancel_button:

                default:
                    break;
            }
            // Reached for both buttons, whether or not anything was loaded.
            dismiss();
        }
    };

    private RadioGroup.OnCheckedChangeListener onRadioGroupCheckedChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // The list choice and mSelectedPosition are reset so a position from the old list can
            // never be applied to the new one.
            mListView.clearChoices();
            mSelectedPosition = -1;
            mListViewContents.clear();
            String[] newContent = null;
            switch (checkedId){
                case R.id.ignition_dialog_radiobutton_primary:
                    newContent = mResources.getStringArray(R.array.PrimaryIgnitions);
                    break;
                case R.id.ignition_dialog_radiobutton_secondary:
                    newContent = mResources.getStringArray(R.array.SecondaryIgnitions);
                    break;
                case R.id.ignition_dialog_radiobutton_other:
                    newContent = mResources.getStringArray(R.array.OtherIgnitions);
                    break;
                default:
                    break;
            }
            // The adapter is only notified when one of the three known buttons supplied an array.
            if (newContent != null){
                mListViewContents.addAll(Arrays.asList(newContent));
                mArrayAdapter.notifyDataSetChanged();
            }

        }
    };
}
