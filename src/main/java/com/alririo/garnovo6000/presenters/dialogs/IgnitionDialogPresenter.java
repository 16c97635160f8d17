/*
 * Converts a group index and an item index into an ignition AutoDiagnosisType and hands it to the
 * data source's loadAutomotive. The groups are primary ignition (items 0 to 4), secondary ignition
 * (items 0 to 5) and one other test. The only state is the data source reference set in the
 * constructor, and any index pair outside these ranges is ignored without error.
 */
package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class IgnitionDialogPresenter
{
    private MainDataSource mDataSource;

    /**
     * Both indices are positional. For example, group 1 and item 3 go through the second outer
     * case and the fourth inner case, which selects SECONDARY_IGNITION_DIS_CPC.
     */
    public void loadAutomotive(int group, int item)
    {
        switch (group)
        {
            case 0:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.PRIMARY_IGNITION_CURRENT);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE_VS_CURRENT);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.PRIMARY_IGNITION_VS_CRANKSHAFT_SENSOR);
                        break;
                    case 4:
                        mDataSource.loadAutomotive(AutoDiagnosisType.PRIMARY_IGNITION_VS_SECONDARY_IGNITION);
                        break;
                }
                // This break stops group 0 from falling into case 1. Without it, group 0 item 2
                // would also load SECONDARY_IGNITION_DIS_POSITIVE.
                break;
            case 1:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_PLUG_LEAD);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_KING_LEAD);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_DIS_POSITIVE);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_DIS_CPC);
                        break;
                    case 4:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_COIL_OUTPUT);
                        break;
                    case 5:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SECONDARY_IGNITION_AND_PRIMARY_IGNITION);
                        break;
                }
                break;
            // Group 2 has a single entry at item 0; any other item loads nothing.
            case 2:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.OTHER_IGNITION_AMPLIFIER_EARTH);
                        break;
                }
                break;
        }
    }

    /**
     * Gets the data source from MainRepository.getInstance(). No constructor accepts another
     * source.
     */
    public IgnitionDialogPresenter()
    {
        mDataSource = MainRepository.getInstance();
    }
}
