/*
 * Presenters depend on this interface instead of calling the SDK themselves, and MainRepository is
 * the implementation shown. It covers automotive waves, FFT settings, cursor type, a roll-mode
 * check, and listing and loading stored files by extension.
 */
package com.alririo.garnovo6000.models;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;

/**
 * Everything the presenters ask of the model.
 */
public interface MainDataSource
{
    void loadAutomotive(AutoDiagnosisType type);

    void clearAutomotiveWave();

    boolean isFftEnabled();

    void setFftEnabled(boolean enabled);

    int getFftSource();

    void setFftSource(int channelIndex);

    FftWindow getFftWindow();

    void setFftWindow(FftWindow window);

    FftUnit getFftUnit();

    void setFftUnit(FftUnit unit);

    FftVerticalScale getFftVerticalScale();

    void setFftVerticalScale(FftVerticalScale scale);

    HtCursorMeasureType getCursorType();

    void setCursorType(HtCursorMeasureType type);

    boolean isInRollMode();

    /**
     * The extension is given without its dot, for example "csv".
     */
    String[] getFiles(String extension);

    void loadRfcData(String filename);

    void loadCsvData(String filename);
}
