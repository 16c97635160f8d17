/*
 * Loads a stored diagnosis recording and its device settings for an AutoDiagnosisType.
 * loadDiagnosis looks up an asset base name, parses the ".amr" waveform into a shared static array
 * of four SignalMath channels, then passes the matching ".set" file to the device. setDevice must
 * be called first. The channel array, channelCount and sampleCount are static and are overwritten
 * by each parse. After every successful parse, convertSamples turns the float samples into 0–255
 * short samples with a zero-volt baseline.
 */
package com.garnovo.ht6000api;

import com.garnovo.ht6000api.ht6000.AutoDiagnosisType;
import com.garnovo.ht6000api.ht6000.ConnectionStatus;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class AutowaveLoader {

    /**
     * Set through setDevice; loadDiagnosis returns false while this is null.
     */
    private static GarnovoDevice device;

    /**
     * The four SignalMath objects are created once and reused by every parse, so an array returned
     * by getChannels sees each later load.
     */
    private static SignalMath[] channels;
    /**
     * Channel count read from the last parsed header; clearChannels resets it to 0.
     */
    private static int channelCount;
    private static int sampleCount;

    static {
        channels = new SignalMath[4];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new SignalMath();
        }
    }

    static int getChannelCount() {
        return channelCount;
    }

    public static void setDevice(GarnovoDevice dev) {
        device = dev;
    }

    /**
     * Raw map from AutoDiagnosisType to an asset base name without extension. Some keys share a
     * name: DISTRIBUTOR_PICKUP and DISTRIBUTOR_PICKUP_CRANKING both give "AM_SENSORS_D_IP_C". A
     * type with no entry looks up null.
     */
    private final static Map fileNameByType = new HashMap();

    static {
        fileNameByType.put(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE, "AM_IGNITION_P_P");
        fileNameByType.put(AutoDiagnosisType.PRIMARY_IGNITION_CURRENT, "AM_IGNITION_P_PC");
        fileNameByType.put(AutoDiagnosisType.PRIMARY_IGNITION_VOLTAGE_VS_CURRENT, "AM_IGNITION_P_PVC");
        fileNameByType.put(AutoDiagnosisType.PRIMARY_IGNITION_VS_CRANKSHAFT_SENSOR, "AM_IGNITION_P_PICAS");
        fileNameByType.put(AutoDiagnosisType.PRIMARY_IGNITION_VS_SECONDARY_IGNITION, "AM_IGNITION_P_PSI");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_PLUG_LEAD, "AM_IGNITION_S_SDPL");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_KING_LEAD, "AM_IGNITION_S_SDKL");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_DIS_POSITIVE, "AM_IGNITION_S_SDP");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_DIS_CPC, "AM_IGNITION_S_SDN");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_COIL_OUTPUT, "AM_IGNITION_S_SCOT");
        fileNameByType.put(AutoDiagnosisType.SECONDARY_IGNITION_AND_PRIMARY_IGNITION, "AM_IGNITION_S_PSI");
        fileNameByType.put(AutoDiagnosisType.OTHER_IGNITION_AMPLIFIER_EARTH, "AM_IGNITION_AE");

        fileNameByType.put(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_HOT_WIRE, "AM_SENSORS_AFM_HW");
        fileNameByType.put(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_AIR_VANE, "AM_SENSORS_AFM_AV");
        fileNameByType.put(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_BOSCH_DIESEL, "AM_SENSORS_AFM_ABD");
        fileNameByType.put(AutoDiagnosisType.SENSORS_AIR_FLOW_METER_INTAKE_PRESSURE_BOSCH, "AM_SENSORS_AIPBD");
        fileNameByType.put(AutoDiagnosisType.CAMSHAFT_INDUCTIVE, "AM_SENSORS_C_I");
        fileNameByType.put(AutoDiagnosisType.CAMSHAFT_AC_EXCITED, "AM_SENSORS_C_ACE");
        fileNameByType.put(AutoDiagnosisType.CAMSHAFT_HALL_EFFECT, "AM_SENSORS_C_HE");
        fileNameByType.put(AutoDiagnosisType.CAMSHAFT_BOSCH_COMMON_RAIL_DIESEL, "AM_SENSORS_C_HEBD");
        fileNameByType.put(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_RUNNING, "AM_SENSORS_C_I_RC_R");
        fileNameByType.put(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_CRANKING, "AM_SENSORS_C_I_RC_C");
        fileNameByType.put(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_HALL_EFFECT, "AM_SENSORS_C_HE2");
        fileNameByType.put(AutoDiagnosisType.CRANKSHAFT_INDUCTIVE_SENSOR_AND_PRIMARY_IGNITION, "AM_SENSORS_C_CPI");
        fileNameByType.put(AutoDiagnosisType.DISTRIBUTOR_PICKUP, "AM_SENSORS_D_IP_C");
        fileNameByType.put(AutoDiagnosisType.DISTRIBUTOR_PICKUP_CRANKING, "AM_SENSORS_D_IP_C");
        fileNameByType.put(AutoDiagnosisType.DISTRIBUTOR_PICKUP_RUNNING, "AM_SENSORS_D_IP_R");
        fileNameByType.put(AutoDiagnosisType.LAMBDA_TITANIA, "AM_SENSORS_L_T");
        fileNameByType.put(AutoDiagnosisType.LAMBDA_ZIRCONIA, "AM_SENSORS_L_Z");
        fileNameByType.put(AutoDiagnosisType.LAMBDA_ZIRCONIA_PRE_POST, "AM_SENSORS_L_ZPPC");
        fileNameByType.put(AutoDiagnosisType.THROTTLE_POSITION_POTENTIOMETER, "AM_SENSORS_TP_TP");
        fileNameByType.put(AutoDiagnosisType.THROTTLE_PEDAL_SWITCH_BOSCH_DIESEL, "AM_SENSORS_TBD");
        fileNameByType.put(AutoDiagnosisType.THROTTLE_PEDAL_SWITCH, "AM_SENSORS_TS");
        fileNameByType.put(AutoDiagnosisType.SENSORS_ACCELERATOR_PEDAL, "AM_SENSORS_AP");
        fileNameByType.put(AutoDiagnosisType.SENSORS_ABS_DIGITAL, "AM_SENSORS_ABS_D");
        fileNameByType.put(AutoDiagnosisType.SENSORS_ABS_ANALOG, "AM_SENSORS_ABS_A");
        fileNameByType.put(AutoDiagnosisType.SENSORS_COOLANT_TEMPERATURE_5V, "AM_SENSORS_CT_5V");
        fileNameByType.put(AutoDiagnosisType.SENSORS_COOLANT_TEMPRATURE_GM, "AM_SENSORS_CT_VS");
        fileNameByType.put(AutoDiagnosisType.SENSORS_KNOCK_SENSOR, "AM_SENSORS_KNOCK");
        fileNameByType.put(AutoDiagnosisType.SENSORS_MAP_ANALOG, "AM_SENSORS_M_A");
        fileNameByType.put(AutoDiagnosisType.SENSORS_MAP_DIGITAL, "AM_SENSORS_M_D");
        fileNameByType.put(AutoDiagnosisType.SENSORS_HALL_EFFECT_ROAD_SPEED_SENSOR, "AM_SENSORS_RS_HE");

        fileNameByType.put(AutoDiagnosisType.CAN_BUS_DATA_VIEW, "AM_CAN_DV");
        fileNameByType.put(AutoDiagnosisType.CAN_BUS_SIGNAL, "AM_CAN_SI");
        fileNameByType.put(AutoDiagnosisType.CAN_BUS_LH_LONG, "AM_CAN_LHLC");
        fileNameByType.put(AutoDiagnosisType.LIN_BUS_ENGINE_OFF, "AM_CAN_LB");

        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_SINGLE_POINT_VOLTAGE, "AM_ACTUATORS_IP_SI");
        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_SINGLE_POINT_CURRENT, "AM_ACTUATORS_IP_SIC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_MULTI_POINT_VOLTAGE, "AM_ACTUATORS_IP_MIV");
        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_MULTI_POINT_CURRENT, "AM_ACTUATORS_IP_MIC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_INJECTOR_VOLTAGE_AND_CURRENT, "AM_ACTUATORS_IP_MIC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_PETROL_INJECTOR_CURRENT_AND_PRIMARY_IGNITION, "AM_ACTUATORS_IP_IVC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_DIESEL_COMMON_RAIL_CURRENT, "AM_ACTUATORS_IP_PIIC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_CDI3_CURRENT, "AM_ACTUATORS_ID_IBCC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_IDLING, "AM_ACTUATORS_ID_IBD_I");
        fileNameByType.put(AutoDiagnosisType.ENGINE_DIESEL_INJECTOR_BOSCH_ACCELERATING, "AM_ACTUATORS_ID_IBD_A");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_DIESEL_GLOW_PLUGS, "AM_ACTUATORS_D");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_ELECTRONIC_FUEL_PUMP, "AM_ACTUATORS_FP");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_CARBON_CANISTER_SOLENOID_VALVE, "AM_ACTUATORS_CCSV");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_EXHAUST_GAS_RECIRCULATION, "AM_ACTUATORS_ESV");

        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_STEPPER_MOTOR_EXAMPLE_1, "AM_ACTUATORS_SM_E1");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_STEPPER_MOTOR_EXAMPLE_2, "AM_ACTUATORS_SM_E2");

        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_IDLE_SPEED_CONTROL_VALVE_ROTARY, "AM_ACTUATORS_ISCV_R");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_IDLE_SPEED_CONTROL_VALVE_ELECTROMAGNETIC, "AM_ACTUATORS_ISCV_E");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_THROTTLE_SERVOMOTOR_IDLING, "AM_ACTUATORS_TS_I");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_THROTTLE_SERVOMOTOR_ACCELERATING, "AM_ACTUATORS_TS_R");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_BOSCH_CDI3_QUANTITY_CONTROL_VALVE, "AM_ACTUATORS_QCV_BC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_BOSCH_CDI3_PRESSURE_REGULATOR_VALVE, "AM_ACTUATORS_PR_BC");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_SPEED_COOLING_FAN_ON, "AM_ACTUATORS_VSCF_FAN_ON");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_SPEED_COOLING_FAN_OFF, "AM_ACTUATORS_VSCF_FAN_OFF");
        fileNameByType.put(AutoDiagnosisType.ENGINE_OTHER_VARIABLE_CAMSHAFT_VALVE_TIMING, "AM_ACTUATORS_VVT");

        fileNameByType.put(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE, "AM_CS_CC_CV");
        fileNameByType.put(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE_STARTING_24V, "AM_CS_CC_CVS24V");
        fileNameByType.put(AutoDiagnosisType.CHARGING_CIRCUITS_CURRENT_VOLTAGE_IDLING_24V, "AM_CS_CC_CVI24V");
        fileNameByType.put(AutoDiagnosisType.CHARGING_CIRCUITS_ALTERNATOR_AC_RIPPLE_DIODE, "AM_CS_CC_ACRDT");
        fileNameByType.put(AutoDiagnosisType.STARTUP_CHARGE_OTHER_RELATIVE_COMPRESSION_PETROL, "AM_CS_RC_PETROL");
        fileNameByType.put(AutoDiagnosisType.STARTUP_CHARGE_OTHER_RELATIVE_COMPRESSION_DIESEL, "AM_CS_RC_DIESEL");
        fileNameByType.put(AutoDiagnosisType.STARTUP_CHARGE_OTHER_STARTING_VOLTAGE_DROP, "AM_CS_SVD");

    }

    /**
     * Returns true only when the waveform parses and a settings file is found. Settings are still
     * applied when the waveform fails, so the device can change even on a false result.
     */
    public static boolean loadDiagnosis(AutoDiagnosisType type) {
        if (device == null) return false;
        if (GarnovoSdk.getConnectionStatus() == ConnectionStatus.Disconnected)
            return false;
        // For an unmapped type this is null, and the concatenations below produce names starting
        // with "null".
        String fileName = (String) fileNameByType.get(type);

        byte[] file = GarnovoSdk.loadAssetBytes(fileName + ".amr", "autowave/");

        boolean waveLoaded = false;
        boolean settingsLoaded = false;
        if (file != null) {
            waveLoaded = parseWaveData(file);
        }

        // The same base name is reused with the settings suffix, e.g. "AM_CS_SVD" becomes
        // "AM_CS_SVD.set".
        fileName += ".set";
        if (fileName
                .substring(fileName.length() - 4).equals(".set")) {
            file = GarnovoSdk.loadAssetBytes(fileName, "autowave/settings/");
            if (file != null) {
                // The flag is set once the bytes exist, before restoreFromFile runs, so it does
                // not reflect how the device handles the content.
                settingsLoaded = true;
                device.restoreFromFile(file);
                device.updateSettings();
            }
        }

        return waveLoaded && settingsLoaded;
    }

    /**
     * Expected layout, little-endian: a 20-byte UTF-16LE signature, a short channel count, an int
     * sample count, then a scale and an offset double per channel, then sampleCount floats per
     * channel. For 2 channels of 1000 samples that is 20+2+4 + 2*16 + 2*1000*4 = 8058 bytes.
     */
    private static boolean parseWaveData(byte[] data) {

        if (data == null) return false;

        // All four are disabled before validation, so a rejected file leaves every channel
        // disabled. Channels beyond the file's count stay disabled after a good load.
        for (int i = 0; i < channels.length; i++) {
            channels[i].setEnabled(false);
        }

        String driverInfo = null;
        try {
            // The 10-character signature takes exactly 20 bytes in UTF-16LE. Arrays.copyOf pads a
            // shorter input with zero bytes, so the comparison below then fails.
            driverInfo = new String(Arrays.copyOf(data, 20), "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Only reached as null if the UTF-16LE charset is unavailable.
        if (driverInfo == null) return false;

        if (!driverInfo.equals("HTK-DSO-AM")) {
            return false;
        }

        // The buffer is wrapped over the whole input, and little-endian order must be set before
        // any multi-byte read.
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(20);

        // The short is sign-extended into the int field.
        channelCount = buffer.getShort();
        sampleCount = buffer.getInt();

        // All scale and offset pairs come before any samples, so this loop must finish before the
        // sample loop starts.
        for (int i = 0; i < channelCount; i++) {
            channels[i].voltageScale = buffer.getDouble();
            channels[i].voltageOffset = buffer.getDouble();
        }

        for (int i = 0; i < channelCount; i++) {
            channels[i].setEnabled(true);
            // A fresh array is allocated each load, sized from the header.
            channels[i].floatSamples = new float[sampleCount];
            for (int j = 0; j < sampleCount; j++) {
                channels[i].floatSamples[j] = buffer.getFloat();
            }
        }
        // Must run after the float arrays are filled, because it reads their lengths and values.
        convertSamples();
        return true;
    }

    public static SignalMath[] getChannels() {
        return channels;
    }

    /**
     * Disables every channel but keeps their sample arrays.
     */
    public static void clearChannels() {
        channelCount = 0;

        if (channels != null) {
            for (SignalMath channel : channels) {
                channel.setEnabled(false);
            }
        }
    }

    /**
     * For each parsed channel, maps every float sample through SignalMath.toByte with that
     * channel's offset and scale and bounds 0 and 255. The results go into a short array of the
     * same length. It also records the converted value of 0.0 as sampleOffset and copies it into
     * level.
     */
    private static void convertSamples() {
        for (int i = 0; i < channelCount; i++) {
            // This local shadows the static sampleCount and takes the length of the channel's own
            // array.
            int sampleCount = channels[i].floatSamples.length;
            channels[i].shortSamples = new short[sampleCount];
            for (int j = 0; j < sampleCount; j++) {
                channels[i].shortSamples[j] = (short) SignalMath.toByte(
                        channels[i].floatSamples[j],
                        channels[i].voltageOffset,
                        channels[i].voltageScale,
                        0, 255);
            }
            // The code that 0.0 converts to, giving the channel's baseline in the 0–255 range.
            channels[i].sampleOffset = SignalMath.toByte(0.0f,
                    channels[i].voltageOffset,
                    channels[i].voltageScale,
                    0, 255);
            // level starts at that baseline on every load.
            channels[i].level = channels[i].sampleOffset;
        }
    }

}
