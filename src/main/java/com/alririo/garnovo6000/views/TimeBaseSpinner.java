/*
 * Spinner that rebuilds its timebase list each time it is clicked and reports opening and closing
 * to a listener. performClick marks the spinner open, notifies the listener and builds a fresh
 * adapter from the timebase string array; in demo connection status, entries past index 17 are
 * disabled and drawn grey. It then selects the SDK's current timebase by ordinal and lets the base
 * class show the dropdown. A close is inferred when the window regains focus while the open flag
 * is set; that clears the flag and notifies the listener.
 */
package com.alririo.garnovo6000.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;
import com.alririo.garnovo6000.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Spinner that reports open and close events to a listener.
 *
 * In demo mode, entries of the timebase dropdown past index 17 are disabled.
 */
@SuppressLint("AppCompatCustomView")
public class TimeBaseSpinner extends Spinner {

    private OnSpinnerEventsListener mListener;
    /**
     * Set in performClick and cleared in performClosedEvent, so that a focus gain not preceded by
     * a click reports no close.
     */
    private boolean mOpenInitiated = false;

    public TimeBaseSpinner(Context context) {
        super(context);
    }

    public TimeBaseSpinner(Context context, int mode) {
        super(context, mode);
    }

    public TimeBaseSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeBaseSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TimeBaseSpinner(Context context, AttributeSet attrs, int defStyle, int mode) {
        super(context, attrs, defStyle, mode);
    }

    @Override
    public boolean performClick() {
        // register that the Spinner was opened, so we have to expect the Spinner-closed-event
        // later, which is provided by onWindowFocusChanged-method
        mOpenInitiated = true;
        if (mListener != null) {
            mListener.onSpinnerOpened(this);
        }
        // Demo status is read once per click, so the adapter keeps this value until the next click
        // rebuilds it.
        final boolean isDemoMode = GarnovoSdk.getConnectionStatus() == ConnectionStatus.Demo;
        String[] timeBaseArray = getResources().getStringArray(R.array.timebase_string_array);
        ArrayList<String> timeBaseList = new ArrayList<>(Arrays.asList(timeBaseArray));
        ArrayAdapter<String> timebaseAdapter =
                new ArrayAdapter<String>(getContext(), R.layout.timebase_spinner_item, timeBaseList){
                    // Disable timebase items past index 17 if we're in demo mode
                    @Override
                    public boolean isEnabled(int position){
                        // In demo mode only positions 0 to 17 are selectable; for example,
                        // position 18 returns false, so the dropdown ignores taps on it.
                        if (isDemoMode) {
                            if (position > 17) {
                                return false;
                            } else {
                                return true;
                            }
                        } else {
                            return true;
                        }
                    }
                    // Draw the disabled timebases in grey color
                    @Override
                    public View getDropDownView(int position, @Nullable View convertView,
                                                @NonNull ViewGroup parent) {
                        // The colour is set on every call, including the black branches, because
                        // convertView may be a recycled row that was painted grey earlier.
                        View mView = super.getDropDownView(position, convertView, parent);
                        // The cast requires the dropdown row's root view to be a TextView; the
                        // platform's simple_spinner_dropdown_item root is a CheckedTextView, which
                        // is a subclass.
                        TextView mTextView = (TextView) mView;
                        if (isDemoMode) {
                            if (position > 17){
                                mTextView.setTextColor(Color.GRAY);
                            } else {
                                mTextView.setTextColor(Color.BLACK);
                            }
                        } else {
                            mTextView.setTextColor(Color.BLACK);
                        }
                        return mView;
                    }
                };
        timebaseAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(timebaseAdapter);
        // The timebase enum's ordinal is used as the list position, so the string array order has
        // to match the enum order.
        setSelection(GarnovoSdk.getTimeBase().ordinal());

        // The adapter and selection are set before the base class opens the dropdown, so the
        // dropdown shows the fresh list.
        return super.performClick();
    }

    /**
     * Passing null stops notifications, since both events check the listener for null.
     */
    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        this.mListener = onSpinnerEventsListener;
    }

    public void performClosedEvent() {
        // Clearing the flag means a later focus gain without a new click does not report the close
        // again.
        mOpenInitiated = false;
        if (mListener != null) {
            mListener.onSpinnerClosed(this);
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Both conditions are needed: a focus gain with no prior click is ignored, and so is a
        // focus loss while the dropdown is open.
        if (hasBeenOpened() && hasFocus) {
            performClosedEvent();
        }
    }

    /**
     * The interface Spinner events listener.
     */
    public interface OnSpinnerEventsListener {

        /**
         * Called when the spinner has opened.
         *
         * @param spinner the spinner
         */
        void onSpinnerOpened(Spinner spinner);

        /**
         * Called when the spinner has Closed.
         *
         * @param spinner the spinner
         */
        void onSpinnerClosed(Spinner spinner);
    }
}
