/*
 * onCreateDialog builds a fresh presenter and collects the RFC names before the CSV names into
 * mFileNames. It shows them in a plain list inside an AlertDialog. The adapter is backed by
 * mFileNames, so a click position indexes the same list. The presenter gets the file name together
 * with the extension cut from that name.
 */
package com.alririo.garnovo6000.views.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.LoadDataDialogPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the stored .rfc and .csv files; a click on one asks the presenter to load it and closes
 * the dialog.
 */
public class LoadDataDialogFragment extends DialogFragment implements LoadDataDialogPresenter.View {
    private LoadDataDialogPresenter mPresenter;
    private List<String> mFileNames = new ArrayList<>();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        mPresenter = new LoadDataDialogPresenter(this);
        mFileNames.addAll(Arrays.asList(mPresenter.getFiles("rfc")));
        mFileNames.addAll(Arrays.asList(mPresenter.getFiles("csv")));
        // The list is inflated with no parent, because the dialog builder attaches it.
        ListView listView = (ListView) activity.getLayoutInflater().inflate(R.layout.load_data_dialog, null);
        listView.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, mFileNames));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileName = mFileNames.get(position);
                // "trip.rfc" has its last dot at index 4, so substring(5) gives "rfc". Every
                // listed name contains a dot, because getFiles matches on "." plus the extension.
                mPresenter.loadData(fileName, fileName.substring(fileName.lastIndexOf('.') + 1));
                // The dialog closes as soon as the load is handed off.
                dismiss();
            }
        });
        return new AlertDialog.Builder(activity).setView(listView).create();
    }
}
