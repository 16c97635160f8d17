/*
 * Maps a section and item index from a two-level menu to one AutoDiagnosisType constant and passes
 * it to the shared data source's loadAutomotive. Section 0 has items 0 to 3 for the
 * CHARGING_CIRCUITS_ constants, and section 1 has items 0 to 2 for the STARTUP_CHARGE_OTHER_
 * constants.
 */
package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class StartingDialogPresenter {
    private MainDataSource mDataSource;

    public StartingDialogPresenter() {
        mDataSource = MainRepository.getInstance();
    }
    /**
     * For example, section 1 with item 2 loads STARTUP_CHARGE_OTHER_STARTING_VOLTAGE_DROP. Any
     * other section, or an item past the end of its section, silently loads nothing.
     */
    public void loadAutomotive(int section, int item){
        switch (section){
            case 0:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE_IDLING_24V);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE_STARTING_24V);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CHARGING_CIRCUITS_ALTERNATOR_AC_RIPPLE_DIODE);
                        break;
                }
                // Without this break, section 0 would run into section 1's switch, and item 0
                // would also load the relative compression petrol type.
                break;
            case 1:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.STARTUP_CHARGE_OTHER_RELATIVE_COMPRESSION_PETROL);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.STARTUP_CHARGE_OTHER_RELATIVE_COMPRESSION_DIESEL);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.STARTUP_CHARGE_OTHER_STARTING_VOLTAGE_DROP);
                        break;
                }
                break;
        }
    }
}
