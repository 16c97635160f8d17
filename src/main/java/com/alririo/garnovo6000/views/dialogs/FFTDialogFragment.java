/*
 * Shows FFT settings in a title-less dialog: an on/off checkbox and spinners for source, window,
 * unit and vertical scale, each reported to an FFTDialogPresenter by position. The presenter is
 * built with this fragment as its View, so state flows both ways. The listeners send the user's
 * picks out, and the update methods push values back into the widgets. setupUi must inflate and
 * wire the widgets before syncWithView runs, because the update methods touch those widget fields.
 * The vertical-scale choices depend on the unit, so the unit path reloads that spinner's items.
 */
package com.alririo.garnovo6000.views.dialogs;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.alririo.garnovo6000.R;
import com.alririo.garnovo6000.presenters.dialogs.FFTDialogPresenter;

public class FFTDialogFragment extends DialogFragment implements FFTDialogPresenter.View {
    /**
     * Created in onCreate, which runs before onCreateView, so every listener and update method can
     * rely on it being set.
     */
    private FFTDialogPresenter mPresenter;
    private CheckBox mOnOffBox;
    private Spinner mSourceSpinner;
    private Spinner mWindowSpinner;
    private Spinner mUnitSpinner;
    private Spinner mVerticalScaleSpinner;
    // 第一次触发Unit选择事件后mIsClickedDialog才为true，之后选择Unit时才会重新载入Vertical Scale
    private boolean mIsClickedDialog;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = new FFTDialogPresenter(this);
        setStyle(DialogFragment.STYLE_NO_TITLE,0);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fft_dialog, container);
        setupUi(view);
        // Runs after setupUi so the widget fields and their listeners exist when the presenter
        // pushes its state back.
        mPresenter.syncWithView();
        return view;
    }
    private void setupUi(View view){
        mOnOffBox      = view.findViewById(R.id.fft_dialog_on_off_checkbox);
        mOnOffBox.setOnCheckedChangeListener(onOnOffBoxChanged);
        mOnOffBox.setPadding(8,8,8,8);

        mSourceSpinner = view.findViewById(R.id.fft_dialog_source_spinner);
        mSourceSpinner.setOnItemSelectedListener(onSourceSpinnerItemSelected);

        mWindowSpinner = view.findViewById(R.id.fft_dialog_window_spinner);
        mWindowSpinner.setOnItemSelectedListener(onWindowSpinnerItemSelected);

        mUnitSpinner = view.findViewById(R.id.fft_dialog_unit_spinner);
        mUnitSpinner.setOnItemSelectedListener(onUnitSpinnerItemSelected);

        mVerticalScaleSpinner = view.findViewById(R.id.fft_dialog_vertical_scale_spinner);
        mVerticalScaleSpinner.setOnItemSelectedListener(onVerticalScaleSpinnerItemSelected);
    }
    @Override
    public void updateSwitchStatus(boolean isOn){
        // Changing the check fires onOnOffBoxChanged, which sends the value straight back to the
        // presenter; comparing first keeps an already matching box from being set again.
        if(mOnOffBox.isChecked() != isOn )
            mOnOffBox.setChecked(isOn);
    }

    @Override
    public void updateSource(int source) {
        // Same pattern as the checkbox: a new selection is reported back through the matching
        // listener, so only a differing position is applied.
        if(mSourceSpinner.getSelectedItemPosition()!=source)
            mSourceSpinner.setSelection(source);
    }

    @Override
    public void updateWindow(int window) {
        if(mWindowSpinner.getSelectedItemPosition()!=window)
            mWindowSpinner.setSelection(window);
    }

    @Override
    public void updateUnit(int unit) {
        // The vertical-scale items are reloaded only when the unit really changes. Because the
        // adapter is replaced, a vertical-scale position should be applied after this call, not
        // before.
        if(mUnitSpinner.getSelectedItemPosition()!=unit) {
            mUnitSpinner.setSelection(unit);
            updateVerticalScaleData(unit);
        }
    }

    @Override
    public void updateVerticalScale(int verticalScale) {
        if(mVerticalScaleSpinner.getSelectedItemPosition()!=verticalScale)
            mVerticalScaleSpinner.setSelection(verticalScale);
    }
    @Override
    public void updateVerticalScaleData(int unit){
        // 0: VRMS，其余: dBRMS
        if (unit== 0){
            // Each call builds a fresh adapter from the array resource and installs it, replacing
            // the items. A vertical-scale position chosen under the other unit may then refer to a
            // different entry.
            ArrayAdapter<CharSequence> mVerticalScaleSpinnerArrayAdapter =
                    ArrayAdapter.createFromResource(this.getContext(),R.array.fft_vertical_scale_vrms,
                            android.R.layout.simple_spinner_item);
            mVerticalScaleSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mVerticalScaleSpinner.setAdapter(mVerticalScaleSpinnerArrayAdapter);
        }else{
            ArrayAdapter<CharSequence> mVerticalScaleSpinnerArrayAdapter =
                    ArrayAdapter.createFromResource(this.getContext(),R.array.fft_vertical_scale_dbrms,
                            android.R.layout.simple_spinner_item);
            mVerticalScaleSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mVerticalScaleSpinner.setAdapter(mVerticalScaleSpinnerArrayAdapter);
        }
    }

    CompoundButton.OnCheckedChangeListener onOnOffBoxChanged = new CompoundButton.OnCheckedChangeListener(){
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Reports every change, including ones caused by updateSwitchStatus.
            mPresenter.setFftEnabled(isChecked);
        }
    };

    AdapterView.OnItemSelectedListener onSourceSpinnerItemSelected = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The presenter gets the raw position, so the order of items in the spinner defines
            // the value sent.
            mPresenter.setFftSource(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener onWindowSpinnerItemSelected = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            mPresenter.setFftWindow(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener onUnitSpinnerItemSelected = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The unit is sent on every event, including the first; only the reload of
            // vertical-scale items is skipped on the first one.
            mPresenter.setFftUnit(position);
            if (mIsClickedDialog)
                updateVerticalScaleData(position);
            // Set after the check so that exactly the first selection event skips the reload;
            // every later event reloads the list for the newly chosen unit.
            mIsClickedDialog=true;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    AdapterView.OnItemSelectedListener onVerticalScaleSpinnerItemSelected = new AdapterView.OnItemSelectedListener(){

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // The position is within whichever list, VRMS or dBRMS, is currently installed.
            mPresenter.setFftVerticalScale(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

}
