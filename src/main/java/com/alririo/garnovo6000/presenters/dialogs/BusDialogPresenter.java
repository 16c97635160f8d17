/*
 * Maps a group and item index from a bus-test selection onto a CAN or LIN AutoDiagnosisType and
 * forwards it to the data source set in the constructor. Pairs that match no case load nothing.
 */
package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class BusDialogPresenter
{
    private MainDataSource mDataSource;

    /**
     * Group 0 offers three CAN tests at items 0 to 2, and group 1 offers a single LIN test at item
     * 0. For example, group 1 with item 1 matches nothing, so no call is made.
     */
    public void loadAutomotive(int group, int item)
    {
        switch (group)
        {
            case 0:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAN_BUS_DATA_VIEW);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAN_BUS_SIGNAL);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAN_BUS_LH_LONG);
                        break;
                }
                // Without this break, a group 0 call with item 0 would fall into case 1 and also
                // load LIN_BUS_ENGINE_OFF.
                break;
            case 1:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.LIN_BUS_ENGINE_OFF);
                        break;
                }
                break;
        }
    }

    public BusDialogPresenter()
    {
        mDataSource = MainRepository.getInstance();
    }
}
