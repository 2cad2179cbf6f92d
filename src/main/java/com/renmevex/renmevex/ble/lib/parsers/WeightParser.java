/*
 * Decodes a weight from a raw byte payload into a WeightMeasurement. parseWeightMeasurement
 * chooses where the flags byte sits based on the device type, and getUnit reads the unit from its
 * lowest bit. parseIDTReadings then takes the weight from bytes 1-2 as an unsigned little-endian
 * value, and convertValue scales it.
 */
package com.renmevex.renmevex.ble.lib.parsers;

import android.util.Log;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.measurement.EUnit;
import com.renmevex.renmevex.ble.lib.measurement.WeightMeasurement;

public class WeightParser {
    private static final String TAG = "WeightParser";
    /**
     * Bit 0 of the flags byte selects LBS over KG.
     */
    private static int UNIT_FLAG = 0x01;
    static int TIMESTAMP_FLAG = 0x02;
    static int PULSE_FLAG = 0x04;
    static int USERID_FLAG = 0x08;
    static int STATUS_FLAG = 0x10;

    /**
     * Returns null for null input. The flags come from the last byte by default but from the first
     * byte for AND_WEIGHT_SCALE, and an empty array throws ArrayIndexOutOfBoundsException.
     */
    public WeightMeasurement parseWeightMeasurement(byte[] indicationData, BleDeviceType identifier) {
        WeightMeasurement weightMeasurement = null;
        Log.i(TAG, "calling parseIDTReadings");
        if (indicationData != null) {
            int flagsField = indicationData[indicationData.length - 1];
            if (identifier == BleDeviceType.AND_WEIGHT_SCALE) {
                flagsField = indicationData[0];
            }

            weightMeasurement = parseIDTReadings(flagsField, indicationData, identifier);
            Log.i(TAG, "calling parseIDTReadings done");
        }

        return weightMeasurement;
    }

    /**
     * Bytes 1-2 are read low byte first wherever the flags sit, so the array needs at least three
     * bytes: 0xBC, 0x02 give 700.
     */
    private WeightMeasurement parseIDTReadings(int flagField, byte[] data, BleDeviceType identifier) {
        int workingByte = 0;
        EUnit unit = getUnit(flagField);
        //Body mass first LSB
        workingByte++;
        byte byte1 = data[workingByte];
        workingByte++;
        byte byte0 = data[workingByte];
        float weight = toInt(new byte[]{byte0, byte1}, 0);
        weight = convertValue(unit, weight, identifier);
        return new WeightMeasurement(weight, unit);
    }

    /**
     * Raw values are in tenths, so 700 in KG gives 70.0. For LBS on an IDT_WEIGHT_SCALE the raw
     * value is first multiplied by 2.20462262, so 700 gives about 154.3, while other devices just
     * divide by 10. Any other unit returns the value unchanged.
     */
    private float convertValue(EUnit unit, float value, BleDeviceType identifier) {
        float kgValue = value;
        switch (unit) {
            case KG:
                //Value already in KG units. divide by factor of 10 to get value.
                kgValue = value / 10.0f;
                break;

            case LBS:
                if (identifier == BleDeviceType.IDT_WEIGHT_SCALE) {
                    value = (float) (value * 2.20462262);
                }
                kgValue = value / 10.0f;
                break;

            default:
                break;
        }
        return kgValue;
    }

    private EUnit getUnit(int flagField) {
        //Unit first LSB
        EUnit unit = EUnit.KG;
        if ((UNIT_FLAG & flagField) == UNIT_FLAG) {
            unit = EUnit.LBS;
        }
        return unit;
    }

    private static int toInt(byte[] bytes, int offset) {
        int ret = 0;
        if (bytes != null) {
            for (int i = 0; i < 4 && i + offset < bytes.length; i++) {
                ret <<= 8;
                ret |= (int) bytes[i] & 0xFF;
            }
        }
        return ret;
    }
}
