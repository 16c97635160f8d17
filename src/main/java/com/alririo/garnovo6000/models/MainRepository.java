/*
 * A lazily created singleton forwards each MainDataSource call to the static GarnovoSdk. Device
 * state therefore lives in the SDK, and the repository keeps only the files folder. setFilesDir
 * has to run before getFiles or the load methods: until then getFiles returns an empty list and
 * readFile resolves the bare file name. Loads read the whole file into memory and pass the bytes
 * to the SDK.
 */
package com.alririo.garnovo6000.models;

import com.garnovo.ht6000api.GarnovoSdk;
import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.garnovo.ht6000api.ht6000.CaptureMode;
import com.garnovo.ht6000api.ht6000.FftUnit;
import com.garnovo.ht6000api.ht6000.FftVerticalScale;
import com.garnovo.ht6000api.ht6000.FftWindow;
import com.garnovo.ht6000api.ht6000.HtCursorMeasureType;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's single data source: hands every call to GarnovoSdk and reads the data files stored in
 * the folder set by setFilesDir.
 */
public class MainRepository implements MainDataSource
{
    private static MainRepository sInstance;

    private File mFilesDir;

    private MainRepository()
    {
    }

    public static MainRepository getInstance()
    {
        if (sInstance == null)
        {
            // Created on the first getInstance call; later calls return the same object.
            sInstance = new MainRepository();
        }
        return sInstance;
    }

    /**
     * Sets the folder that holds the stored data files.
     */
    public void setFilesDir(File filesDir)
    {
        mFilesDir = filesDir;
    }

    @Override
    public void loadAutomotive(AutoDiagnosisType type)
    {
        GarnovoSdk.loadAutomotive(type);
    }

    @Override
    public void clearAutomotiveWave()
    {
        GarnovoSdk.clearAutomotiveWave();
    }

    @Override
    public boolean isFftEnabled()
    {
        return GarnovoSdk.isFftEnabled();
    }

    @Override
    public void setFftEnabled(boolean enabled)
    {
        GarnovoSdk.setFftEnabled(enabled);
    }

    @Override
    public int getFftSource()
    {
        return GarnovoSdk.getFftSource();
    }

    @Override
    public void setFftSource(int channelIndex)
    {
        GarnovoSdk.setFftSource(channelIndex);
    }

    @Override
    public FftWindow getFftWindow()
    {
        return GarnovoSdk.getFftWindow();
    }

    @Override
    public void setFftWindow(FftWindow window)
    {
        GarnovoSdk.setFftWindow(window);
    }

    @Override
    public FftUnit getFftUnit()
    {
        return GarnovoSdk.getFftUnit();
    }

    @Override
    public void setFftUnit(FftUnit unit)
    {
        GarnovoSdk.setFftUnit(unit);
    }

    @Override
    public FftVerticalScale getFftVerticalScale()
    {
        return GarnovoSdk.getFftVerticalScale();
    }

    @Override
    public void setFftVerticalScale(FftVerticalScale scale)
    {
        GarnovoSdk.setFftVerticalScale(scale);
    }

    @Override
    public HtCursorMeasureType getCursorType()
    {
        return GarnovoSdk.getCursorType();
    }

    @Override
    public void setCursorType(HtCursorMeasureType type)
    {
        GarnovoSdk.setCursorType(type);
    }

    @Override
    public boolean isInRollMode()
    {
        // Roll mode means the SDK's capture mode is Roll; the menu disables cursor-type choice
        // then.
        return GarnovoSdk.getCaptureMode() == CaptureMode.Roll;
    }

    /**
     * Names of the stored files that end in "." + extension; empty when there are none.
     */
    @Override
    public String[] getFiles(String extension)
    {
        List<String> names = new ArrayList<>();
        // An unset folder, or a listFiles result of null, both end in an empty array.
        File[] files = mFilesDir == null ? null : mFilesDir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                // For extension "csv", "run1.csv" matches, while "run1.CSV", directories and names
                // without ".csv" do not, because the match is case-sensitive.
                if (file.isFile() && file.getName().endsWith("." + extension))
                {
                    names.add(file.getName());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    @Override
    public void loadRfcData(String filename)
    {
        // The reference channel is turned on only when the SDK reports that the RFC data loaded. A
        // null from readFile is passed in as well.
        if (GarnovoSdk.loadRfcData(readFile(filename)))
        {
            GarnovoSdk.setRefEnabled(true);
        }
    }

    @Override
    public void loadCsvData(String filename)
    {
        // The SDK's result for CSV loading is not checked.
        GarnovoSdk.loadCsvData(readFile(filename));
    }

    // Null when the file cannot be read; the SDK ignores null data.
    private byte[] readFile(String filename)
    {
        File file = new File(mFilesDir, filename);
        // try-with-resources closes the stream on both the success and the failure path.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            byte[] data = new byte[(int) file.length()];
            // Reads the whole file into a buffer sized to its length. If the file shrank,
            // readFully throws EOFException, which is an IOException and so yields null.
            in.readFully(data);
            return data;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
