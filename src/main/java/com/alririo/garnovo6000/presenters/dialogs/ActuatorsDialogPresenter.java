/*
 * Turns a two-level selection, a group index plus an item index within that group, into one
 * actuator AutoDiagnosisType and passes it to the data source's loadAutomotive. The presenter has
 * no view. Its only state is the data source reference set in the constructor, so each call stands
 * alone. Group 0 holds petrol injection tests, group 1 diesel injector tests and group 2 other
 * engine actuators. Any index pair outside the listed cases loads nothing and returns silently.
 */
package com.alririo.garnovo6000.presenters.dialogs;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.alririo.garnovo6000.models.MainDataSource;
import com.alririo.garnovo6000.models.MainRepository;

public class ActuatorsDialogPresenter
{
    /**
     * Assigned in the constructor before any call can reach loadAutomotive, and never reassigned
     * in this class.
     */
    private MainDataSource mDataSource;

    /**
     * The mapping is purely positional. For example, group 1 and item 2 reach the second outer
     * case and then the third inner case, which selects ENGINE_DIESEL_INJECTOR_BOSCH_IDLING.
     * Negative or too-large values match no case and produce no call.
     */
    public void loadAutomotive(int group, int item)
    {
        switch (group)
        {
            // The petrol group accepts items 0 to 5; item 6 or higher passes through the inner
            // switch without loading anything.
            case 0:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_SINGLE_POINT_VOLTAGE);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_SINGLE_POINT_CURRENT);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_MULTI_POINT_VOLTAGE);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_MULTI_POINT_CURRENT);
                        break;
                    case 4:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_INJECTOR_VOLTAGE_AND_CURRENT);
                        break;
                    case 5:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_PETROL_INJECTOR_CURRENT_AND_PRIMARY_IGNITION);
                        break;
                }
                // This break keeps group 0 from falling into case 1. Without it, group 0 item 0
                // would also load ENGINE_DIESEL_COMMON_RAIL_CURRENT, because the inner switch
                // would run again with the same item.
                break;
            // The diesel group accepts items 0 to 3 only.
            case 1:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_DIESEL_COMMON_RAIL_CURRENT);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_CDI3_CURRENT);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_IDLING);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_ACCELERATING);
                        break;
                }
                break;
            // This is the largest group, items 0 to 14. Items 8 and 9, and items 12 and 13, are
            // paired variants of one test, so an off-by-one index loads the sibling variant
            // instead of failing.
            case 2:
                switch (item)
                {
                    case 0:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_DIESEL_GLOW_PLUGS);
                        break;
                    case 1:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_ELECTRONIC_FUEL_PUMP);
                        break;
                    case 2:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_CARBON_CANISTER_SOLENOID_VALVE);
                        break;
                    case 3:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_EXHAUST_GAS_RECIRCULATION);
                        break;
                    case 4:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_STEPPER_MOTOR_EXAMPLE_1);
                        break;
                    case 5:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_STEPPER_MOTOR_EXAMPLE_2);
                        break;
                    case 6:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_IDLE_SPEED_CONTROL_VALVE_ROTARY);
                        break;
                    case 7:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_IDLE_SPEED_CONTROL_VALVE_ELECTROMAGNETIC);
                        break;
                    case 8:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_THROTTLE_SERVOMOTOR_IDLING);
                        break;
                    case 9:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_THROTTLE_SERVOMOTOR_ACCELERATING);
                        break;
                    case 10:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_BOSCH_CDI3_QUANTITY_CONTROL_VALVE);
                        break;
                    case 11:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_BOSCH_CDI3_PRESSURE_REGULATOR_VALVE);
                        break;
                    case 12:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_SPEED_COOLING_FAN_ON);
                        break;
                    case 13:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_SPEED_COOLING_FAN_OFF);
                        break;
                    case 14:
                        mDataSource.loadAutomotive(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_CAMSHAFT_VALVE_TIMING);
                        break;
                }
                break;
        }
    }

    /**
     * Takes its data source from MainRepository.getInstance(), the same call the other dialog
     * presenters use. No constructor accepts a different source.
     */
    public ActuatorsDialogPresenter()
    {
        mDataSource = MainRepository.getInstance();
    }
}
