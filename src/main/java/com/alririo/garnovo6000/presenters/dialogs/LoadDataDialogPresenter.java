package com.alririo.garnovo6000.presenters.dialogs;

import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

/**
 * Presenter class for the LoadDataDialog. Lists stored data files and loads the
 * selected one through the data source.
 */
@SuppressWarnings("EmptyMethod")
public class LoadDataDialogPresenter
{
    /**
     * Interface abstraction of all the tasks that the Presenter can communicate to the View.
     */
    public interface View
    {

    }

    // View interface
    private View mView;

    // Models to be retrieved data from
    private MainDataSource mDataSource;

    /**
     * Create a new instance of the Presenter.
     * @param view View implementation to communicate with
     */
    public LoadDataDialogPresenter(View view)
    {
        mView = view;
        mDataSource = MainRepository.getInstance();
    }

    /**
     * Returns whatever the data source lists for the extension, with no filtering here.
     */
    public String[] getFiles(String extension)
    {
        return mDataSource.getFiles(extension);
    }

    /**
     * Only the extensions "rfc" and "csv" are handled, and matching is exact and case-sensitive.
     * Any other extension does nothing. A null extension throws NullPointerException from the
     * string switch.
     */
    public void loadData(String filename, String extension)
    {
        switch (extension)
        {
            case "rfc":
                mDataSource.loadRfcData(filename);
                break;
            case "csv":
                mDataSource.loadCsvData(filename);
                break;
        }
    }
}
