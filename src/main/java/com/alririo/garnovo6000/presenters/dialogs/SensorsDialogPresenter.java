/*
 * Turns a two-level menu position, a section number and an item number within it, into one
 * AutoDiagnosisType constant and passes it to the data source's loadAutomotive. The outer switch
 * picks the group and the inner switch picks the entry, so the caller's numbering must follow the
 * order written here. A position with no matching case loads nothing and raises no error.
 */
package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class SensorsDialogPresenter {
    /**
     * Receives every selected diagnosis type. It is set once in the constructor from
     * MainRepository.getInstance(), the same way every presenter in these files gets its data
     * source.
     */
    private MainDataSource mDataSource;

    public SensorsDialogPresenter() {
        mDataSource = MainRepository.getInstance();
    }
    /**
     * Sections 0 to 2 hold four items each, sections 3 to 5 hold three, and section 6 holds nine.
     * For example, section 2 with item 1 loads CRANKSHAFT_INDUCTIVE_CRANKING.
     */
    public void loadAutomotive(int section, int item){
        // A negative or out-of-range section matches no case, so the method returns without
        // touching the data source.
        switch (section){
            // Items 0 to 3 here select the four SENSORS_AIR_FLOW_METER_ constants in the order
            // listed.
            case 0:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_HOT_WIRE);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_AIR_VANE);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_INTAKE_PRESSURE_BOSCH);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_BOSCH_DIESEL);
                        break;
                }
                // This outer break is needed. Without it, section 0 would fall into section 1's
                // inner switch, and section 0 item 2 would also load CAMSHAFT_HALL_EFFECT.
                break;
            // Items 0 to 3 here select the CAMSHAFT_ constants; item 4 or higher loads nothing.
            case 1:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAMSHAFT_INDUCTIVE);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAMSHAFT_AC_EXCITED);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAMSHAFT_HALL_EFFECT);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CAMSHAFT_BOSCH_COMMON_RAIL_DIESEL);
                        break;
                }
                break;
            // Items 0 to 3 here select the CRANKSHAFT_INDUCTIVE_ constants.
            case 2:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_RUNNING);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_CRANKING);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_HALL_EFFECT);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_SENSOR_AND_PRIMARY_IGNITION);
                        break;
                }
                break;
            // This section stops at item 2, so item 3, which is valid in the first three sections,
            // loads nothing here.
            case 3:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.DISTRIBUTOR_PICKUP);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.DISTRIBUTOR_PICKUP_CRANKING);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.DISTRIBUTOR_PICKUP_RUNNING);
                        break;
                }
                break;
            // Items 0 to 2 select the throttle potentiometer constant and then the two pedal
            // switch constants.
            case 4:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.THROTTLE_POSITION_POTENTIOMETER);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.THROTTLE_PEDAL_SWITCH);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.THROTTLE_PEDAL_SWITCH_BOSCH_DIESEL);
                        break;
                }
                break;
            // Items 0 to 2 select the LAMBDA_ constants; there is no item 3.
            case 5:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.LAMBDA_TITANIA);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.LAMBDA_ZIRCONIA);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.LAMBDA_ZIRCONIA_PRE_POST);
                        break;

                }
                break;
            // This is the longest list, items 0 to 8. Inserting an entry in the middle shifts
            // every later item number, so the caller's numbering must change with it.
            case 6:
                switch (item){
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_ACCELERATOR_PEDAL);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_ABS_DIGITAL);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_ABS_ANALOG);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_COOLANT_TEMPERATURE_5V);
                        break;
                    case 4:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_COOLANT_TEMPRATURE_GM);
                        break;
                    case 5:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_KNOCK_SENSOR);
                        break;
                    case 6:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_MAP_ANALOG);
                        break;
                    case 7:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_MAP_DIGITAL);
                        break;
                    case 8:
                        mDataSource.loadAutomotive(AutoDiagnosisType.SENSORS_HALL_EFFECT_ROAD_SPEED_SENSOR);
                        break;
                }
                break;
        }
    }
}
