/*
 * Turns raw byte arrays, such as BLE indication payloads, into blood pressure and cuff pressure
 * measurement objects. Both public entry points read a flags byte at index 0 and take the unit
 * from its lowest bit. Each 16-bit value is rebuilt little-endian by toInt and decoded by
 * toSFloat. parseBPMeasurement moves a cursor through the mandatory systolic, diastolic and mean
 * arterial values. It then reads the optional timestamp, pulse, user ID and status fields in that
 * fixed order, each only when its flag bit is set, and splits the status word into per-condition
 * enums using the masks declared at the top.
 */
package com.renmevex.renmevex.ble.lib.parsers;

import android.util.Log;

import com.renmevex.renmevex.ble.lib.measurement.BloodPressureMeasurement;
import com.renmevex.renmevex.ble.lib.measurement.CuffPressureMeasurement;
import com.renmevex.renmevex.ble.lib.measurement.EUnit;
import com.renmevex.renmevex.ble.lib.measurement.MeasurementStatus;
import com.renmevex.renmevex.ble.lib.measurement.Timestamp;

public class BloodPressureParser {
    /**
     * Bit masks for the flags byte at index 0: bit 0 picks kPa over mmHg, and bits 1 to 4 mark
     * which optional fields follow the mandatory ones.
     */
    private static int UNIT_FLAG = 0x01;
    static int TIMESTAMP_FLAG = 0x02;
    static int PULSE_FLAG = 0x04;
    static int USERID_FLAG = 0x08;
    static int STATUS_FLAG = 0x10;

    /**
     * Bit masks tested against the 16-bit measurement status word; each single bit, when set,
     * switches its enum from the normal value to the flagged one.
     */
    static int BODY_MOVEMENT_DETECTION = 0x01;
    static int CUFF_FIT_DETECTION = 0x02;
    static int IRREGULAR_PULSE_DETECTION=0x04;
    // Two-bit field in bits 3-4 of the measurement status
    static int PULSE_RATE_RANGE=0x18;
    static int MEASUREMENT_POSITION_DETECTION=0x20;

    private static String TAG = "BloodPressureParser";

    /**
     * Returns null for a null array; otherwise the flags come from byte 0 and the whole array is
     * passed on, so an empty array throws ArrayIndexOutOfBoundsException.
     */
    public BloodPressureMeasurement parseBPMeasurement(byte[] indicationData) {
        BloodPressureMeasurement bpMeasurement = null;
        Log.i(TAG, "calling getBPMeasurement");
        if (indicationData != null) {
            // The byte is sign-extended to int, but only the low five bits are ever tested, so the
            // sign does not change which fields are read.
            int flagsField = indicationData[0];
            bpMeasurement = getBPMeasurement(flagsField, indicationData);
            Log.i(TAG, "calling getBPMeasurement done");
        }

        return bpMeasurement;
    }

    /**
     * Reads fields in order, using workingByte as a cursor that is advanced before each read and
     * so starts just past the flags byte. With no optional flags the payload is 7 bytes: systolic
     * at 1-2, diastolic at 3-4 and mean arterial pressure at 5-6. Each present optional field
     * shifts the ones after it. A set flag with too few bytes behind it throws
     * ArrayIndexOutOfBoundsException.
     */
    private BloodPressureMeasurement getBPMeasurement(int flagField, byte[] data) {
        Log.i(TAG, "Entered getBPMeasurement");
        int workingByte = 0;
        Timestamp timestamp = null;
        Integer pulse = null;
        Integer userID = null;
        MeasurementStatus measurementStatus = null;
        EUnit unit = getUnit(flagField);
        Log.i(TAG, "unit = " + unit);

        //Mandatary fields
        //Blood pressure value
        workingByte++;
        // The lower-addressed byte is the low byte: toInt receives {high, low}, so bytes 0x78 then
        // 0x00 give 0x0078, which toSFloat turns into 120 because its exponent is 0.
        byte byte1 = data[workingByte];
        workingByte++;
        byte byte0 = data[workingByte];
        Integer bpSystolic = toSFloat(toInt(new byte[]{byte0, byte1},0));
        Log.i(TAG, "bpSystolic = " + bpSystolic);
        workingByte++;
        byte1 = data[workingByte];
        workingByte++;
        byte0 = data[workingByte];
        Integer bpDistolic = toSFloat(toInt(new byte[]{byte0, byte1},0));
        Log.i(TAG, "bpDistolic = " + bpDistolic);
        workingByte++;
        byte1 = data[workingByte];
        workingByte++;
        byte0 = data[workingByte];
        Integer MAP = toSFloat(toInt(new byte[]{byte0, byte1},0));
        Log.i(TAG, "MAP = " + MAP);

        //Optional fields, based on flags
        if ((TIMESTAMP_FLAG & flagField) == TIMESTAMP_FLAG) {
            workingByte++;
            byte1 = data[workingByte];
            workingByte++;
            byte0 = data[workingByte];
            int year = toInt(new byte[]{byte0, byte1},0);
            Log.i(TAG, "year = " + year);
            workingByte++;
            int month = data[workingByte];
            Log.i(TAG, "Month = " + month);
            workingByte++;
            int day = data[workingByte];
            Log.i(TAG, "Day = " + day);
            workingByte++;
            int hour = data[workingByte];
            Log.i(TAG, "Hour = " + hour);
            workingByte++;
            int min = data[workingByte];
            Log.i(TAG, "Minute = " + min);
            workingByte++;
            int sec = data[workingByte];
            Log.i(TAG, "Second = " + sec);
            timestamp = new Timestamp(year, month, day, hour, min, sec);
        }
        // Pulse rate is a two-byte SFLOAT, decoded the same way as the pressures.
        if ((PULSE_FLAG & flagField) == PULSE_FLAG) {
            workingByte++;
            byte1 = data[workingByte];
            workingByte++;
            byte0 = data[workingByte];

            pulse = toSFloat(toInt(new byte[]{byte0, byte1},0));
            Log.i(TAG, "Pulse = " + pulse);
        }
        // The user ID is a single byte, widened to int with sign extension.
        if ((USERID_FLAG & flagField) == USERID_FLAG) {
            workingByte++;
            userID = (int) data[workingByte];

            Log.i(TAG, "userID = " + userID);
        }
        // Status is a two-byte little-endian bit field decoded by parseMeasurementStatus. Like the
        // timestamp, pulse and user ID, it stays null when its flag is clear.
        if ((STATUS_FLAG & flagField) == STATUS_FLAG) {
            workingByte++;
            byte1 = data[workingByte];
            workingByte++;
            byte0 = data[workingByte];
            int status = toInt(new byte[]{byte0, byte1},0);
            measurementStatus = parseMeasurementStatus(status);

        }
        BloodPressureMeasurement bpM = new BloodPressureMeasurement(bpSystolic,bpDistolic,MAP,unit,pulse,timestamp, userID, measurementStatus);
        Log.i(TAG, "exiting getBPMeasurement");
        return bpM;

    }
    private MeasurementStatus.EBodyMovementDetection parseBodyMovementDetection(int measurementStatus){
        MeasurementStatus.EBodyMovementDetection retValue = MeasurementStatus.EBodyMovementDetection.NO_BODY_MOVEMENENT;
        if ((BODY_MOVEMENT_DETECTION & measurementStatus) == BODY_MOVEMENT_DETECTION) {
            retValue = MeasurementStatus.EBodyMovementDetection.BODY_MOVEMENENT_DETECTED;
        }
        Log.i(TAG, "EBodyMovementDetection = " + retValue);
        return retValue;
    }

    private MeasurementStatus.ECuffFitDetection parseCuffFitDetection(int status){
        MeasurementStatus.ECuffFitDetection retValue = MeasurementStatus.ECuffFitDetection.CUFF_FITS_PROPERLY;
        if ((CUFF_FIT_DETECTION & status) == CUFF_FIT_DETECTION) {
            retValue = MeasurementStatus.ECuffFitDetection.CUFF_TOO_LOOESE;
        }
        Log.i(TAG, "ECuffFitDetection = " + retValue);
        return retValue;
    }
    private MeasurementStatus.EIrregularPulseDetection parseIrregularPulseDetection(int status){
        MeasurementStatus.EIrregularPulseDetection retValue = MeasurementStatus.EIrregularPulseDetection.NO_IRREGULAR_PULSE;
        if ((IRREGULAR_PULSE_DETECTION & status) == IRREGULAR_PULSE_DETECTION) {
            retValue = MeasurementStatus.EIrregularPulseDetection.IRREGULAR_PULSE;
        }
        Log.i(TAG, "EIrregularPulseDetection = " + retValue);
        return retValue;
    }
    private MeasurementStatus.EMeasurementPositionDetection parseMeasurementPositionDetection(int status){
        MeasurementStatus.EMeasurementPositionDetection retValue = MeasurementStatus.EMeasurementPositionDetection.PROPER_POSITION;
        if ((MEASUREMENT_POSITION_DETECTION & status) == MEASUREMENT_POSITION_DETECTION) {
            retValue = MeasurementStatus.EMeasurementPositionDetection.IMPROPER_POSITION;
        }
        Log.i(TAG, "EMeasurementPositionDetection = " + retValue);
        return retValue;
    }
    private MeasurementStatus.EPulseRateRangeDetection parsePulseRateRangeDetection(int status){
        MeasurementStatus.EPulseRateRangeDetection retValue = MeasurementStatus.EPulseRateRangeDetection.PULSE_RATE_WITHIN_RANGE;
        // Bits 3-4 form a two-bit code: status 0x10 masks to 0x10, shifts to 2 and gives
        // PULSE_RATE_LESS_THAN_LOWER_LIMIT, while code 0 keeps the default within-range value.
        int result = status & PULSE_RATE_RANGE;
        switch ((result>>3)){
            case 1:
                retValue = MeasurementStatus.EPulseRateRangeDetection.PULSE_RATE_EXCEEDS_UPPER_LIMIT;
                break;
            case 2:
                retValue = MeasurementStatus.EPulseRateRangeDetection.PULSE_RATE_LESS_THAN_LOWER_LIMIT;
                break;
            case 3:
                retValue = MeasurementStatus.EPulseRateRangeDetection.RESERVED;
                break;
        }
        Log.i(TAG, "EPulseRateRangeDetection = " + retValue);
        return retValue;
    }

    /**
     * Each helper looks only at its own bits of the same status word, so the order of the calls
     * does not affect the result.
     */
    private MeasurementStatus parseMeasurementStatus(int measurementStatus){
        MeasurementStatus.EBodyMovementDetection bodyMovementDetectionStatus = parseBodyMovementDetection(measurementStatus);
        MeasurementStatus.ECuffFitDetection cuffDetectionStatus = parseCuffFitDetection(measurementStatus);
        MeasurementStatus.EIrregularPulseDetection irregularPulseDetectionStatus = parseIrregularPulseDetection(measurementStatus);
        MeasurementStatus.EPulseRateRangeDetection pulseRateRangeDetectionStatus = parsePulseRateRangeDetection(measurementStatus);
        MeasurementStatus.EMeasurementPositionDetection measurementPositionDetectionStatus = parseMeasurementPositionDetection(measurementStatus);
        MeasurementStatus status = new MeasurementStatus(bodyMovementDetectionStatus, cuffDetectionStatus, irregularPulseDetectionStatus, pulseRateRangeDetectionStatus, measurementPositionDetectionStatus);
        return status;
    }

    /**
     * Returns null for null input. Otherwise it takes the unit from the flags in byte 0 and a
     * two-byte SFLOAT cuff pressure from bytes 1-2; any later bytes are ignored.
     */
    public CuffPressureMeasurement parseCuffPressureData(byte[] data) {
        CuffPressureMeasurement cMeasurement = null;
        if (data != null) {
            int flagField = data[0];

            EUnit unit = getUnit(flagField);

            Integer cuffPressure = getCuffPressure(data);
            cMeasurement = new CuffPressureMeasurement(unit,cuffPressure);

        }
        return cMeasurement;

    }
    /**
     * Only bit 0 of the flags is checked: set means kPa, clear means mmHg.
     */
    private EUnit getUnit(int flagField){
        //Unit first LSB
        EUnit unit = EUnit.mmHG;
        if ((UNIT_FLAG & flagField) == UNIT_FLAG) {
            unit = EUnit.kPA;
        }
        return unit;
    }
    /**
     * data[2] is the high byte and data[1] the low byte; a null array returns null.
     */
    private static Integer getCuffPressure(byte[] data) {
        Integer retValue = null;
        if(data != null){
            retValue = toSFloat(toInt(new byte[]{data[2], data[1]},0));
        }
        return retValue;
    }


    /**
     * The values are IEEE-11073 16-bit SFLOATs: a 12-bit signed mantissa and a 4-bit signed
     * base-10 exponent, rounded here to a whole number. 0xF4CE is 1230 x 10^-1, giving 123; with
     * exponent 0 the value is the plain integer.
     */
    private static int toSFloat(int value) {
        // Shifting left by 20 and then arithmetically right by 20 sign-extends the low 12 bits as
        // the mantissa, and shifting left 16 then right 28 sign-extends bits 12-15 as the
        // exponent. For 0x2019 the mantissa is 25 and the exponent 2, giving 2500. Math.round
        // rounds fractional results, so 12.3 becomes 12.
        return (int) Math.round(((value << 20) >> 20) * Math.pow(10, (value << 16) >> 28));
    }

    /**
     * Packs up to four bytes big-endian, masking each with 0xFF so it counts as unsigned: {0x01,
     * 0x2C} gives 300. The offset only limits how many bytes are read, and reading always starts
     * at index 0.
     */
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
