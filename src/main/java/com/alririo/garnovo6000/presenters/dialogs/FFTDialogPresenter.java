package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

/**
 * Presenter class for the FFTDialog. Handle updating the views and communicate user
 * selections to the data source.
 */
public class FFTDialogPresenter
{
    /**
     * Interface abstraction of all the tasks that the Presenter can communicate to the
     * View.
     */
    public interface View
    {
        void updateSwitchStatus(boolean enabled);

        void updateSource(int source);

        void updateWindow(int window);

        void updateUnit(int unit);

        void updateVerticalScaleData(int unit);

        void updateVerticalScale(int index);
    }

    // View interface
    private View mView;

    // Models to be retrieved data from
    private final MainDataSource mDataSource;

    /**
     * Create a new instance of the Presenter.
     *
     * @param view View implementation to communicate with
     */
    public FFTDialogPresenter(View view)
    {
        mView = view;
        mDataSource = MainRepository.getInstance();
    }

    /**
     * Update all View elements to represent the current FFT settings of the data source.
     */
    public void syncWithView()
    {
        mView.updateSwitchStatus(mDataSource.isFftEnabled());
        mView.updateSource(mDataSource.getFftSource());
        FftWindow fftWindow = mDataSource.getFftWindow();
        // The window, unit and scale are passed to the view as enum ordinals, so the view's lists
        // must follow the enum declaration order.
        mView.updateWindow(fftWindow.ordinal());
        FftUnit fftUnit = mDataSource.getFftUnit();
        FftVerticalScale fftVerticalScale = mDataSource.getFftVerticalScale();
        int fftUnitIndex = fftUnit.ordinal();
        mView.updateUnit(fftUnitIndex);
        // The scale list is rebuilt for the unit before a scale is selected, so the selected index
        // refers to the list that matches the current unit.
        mView.updateVerticalScaleData(fftUnitIndex);
        // Scales for units other than Vrms start at ordinal 12
        if (fftUnit == FftUnit.Vrms)
        {
            mView.updateVerticalScale(fftVerticalScale.ordinal());
        }
        else
        {
            // The view lists only the scales for the current unit, so the offset of 12 turns a
            // global ordinal into a list position. For example, ordinal 15 becomes position 3.
            // This assumes that a scale stored for a non-Vrms unit always has an ordinal of 12 or
            // more.
            mView.updateVerticalScale(fftVerticalScale.ordinal() - 12);
        }
    }

    /**
     * Tell the data source to enable or disable FFT, according to the user switching the
     * FFT switch on or off
     *
     * @param setEnabled Defines whether or not FFT is enabled.
     */
    public void setFftEnabled(boolean setEnabled)
    {
        mDataSource.setFftEnabled(setEnabled);
    }

    /**
     * Tell the data source to set the FFT source according to the position of the
     * corresponding spinner.
     *
     * @param position Position of the spinner (= selected item).
     */
    public void setFftSource(int position)
    {
        mDataSource.setFftSource(position);
    }

    /**
     * Tell the data source to set the window function for FFT.
     *
     * @param position Position of the spinner (= selected item).
     */
    public void setFftWindow(int position)
    {
        // The position indexes the enum directly, so a position outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        FftWindow window = FftWindow.values()[position];
        mDataSource.setFftWindow(window);
    }

    /**
     * Position 0 selects Vrms and any other position selects dBrms.
     */
    public void setFftUnit(int position)
    {
        if (position == 0) mDataSource.setFftUnit(FftUnit.Vrms);
        else mDataSource.setFftUnit(FftUnit.dBrms);
    }

    /**
     * Tell the data source to set the vertical scale of the FFT spectrum window.
     *
     * @param position Predefined value to be used for scaling.
     */
    public void setFftVerticalScale(int position)
    {
        // The offset depends on the unit currently held by the data source, so the unit must be
        // set before the scale. Otherwise the position is read against the wrong half of the scale
        // enum.
        if (mDataSource.getFftUnit() == FftUnit.Vrms)
        {
            FftVerticalScale scale = FftVerticalScale.values()[position];
            mDataSource.setFftVerticalScale(scale);
        }
        else
        {
            // This is the inverse of the mapping in syncWithView. For example, position 3 becomes
            // ordinal 15.
            FftVerticalScale scale = FftVerticalScale.values()[position + 12];
            mDataSource.setFftVerticalScale(scale);
        }
    }
}
