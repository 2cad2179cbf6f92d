/*
 * Groups five detection results that accompany a blood-pressure reading into one Serializable
 * object, with one nested enum per result. The constructor sets each field through its setter and
 * accepts null for any of them, and the getters return those values unchanged.
 * BloodPressureMeasurement holds one instance.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import java.io.Serializable;

/**
 * Default serialization writes the five fields. Enum constants serialise by name, so renaming a
 * constant breaks reading stored data, while reordering constants does not.
 */
public class MeasurementStatus implements Serializable {
    /**
     * Any field may be null, and a switch on a null enum throws NullPointerException, so check for
     * null before switching.
     */
    private EBodyMovementDetection bodyMovementDetectionStatus = null;
    private ECuffFitDetection cuffDetectionStatus = null;
    private EIrregularPulseDetection irregularPulseDetectionStatus = null;
    private EPulseRateRangeDetection pulseRateRangeDetectionStatus = null;
    private EMeasurementPositionDetection measurementPositionDetectionStatus = null;


    public MeasurementStatus(EBodyMovementDetection bodyMovementDetectionStatus, ECuffFitDetection cuffDetectionStatus,
                             EIrregularPulseDetection irregularPulseDetectionStatus, EPulseRateRangeDetection pulseRateRangeDetectionStatus,
                             EMeasurementPositionDetection measurementPositionDetectionStatus) {
        setBodyMovementDetectionStatus(bodyMovementDetectionStatus);
        setCuffDetectionStatus(cuffDetectionStatus);
        setIrregularPulseDetectionStatus(irregularPulseDetectionStatus);
        setPulseRateRangeDetectionStatus(pulseRateRangeDetectionStatus);
        setMeasurementPositionDetectionStatus(measurementPositionDetectionStatus);
    }

    public EBodyMovementDetection getBodyMovementDetectionStatus() {
        return bodyMovementDetectionStatus;
    }

    public void setBodyMovementDetectionStatus(
            EBodyMovementDetection bodyMovementDetectionStatus) {
        this.bodyMovementDetectionStatus = bodyMovementDetectionStatus;
    }

    public ECuffFitDetection getCuffDetectionStatus() {
        return cuffDetectionStatus;
    }

    public void setCuffDetectionStatus(ECuffFitDetection cuffDetectionStatus) {
        this.cuffDetectionStatus = cuffDetectionStatus;
    }

    public EIrregularPulseDetection getIrregularPulseDetectionStatus() {
        return irregularPulseDetectionStatus;
    }

    public void setIrregularPulseDetectionStatus(
            EIrregularPulseDetection irregularPulseDetectionStatus) {
        this.irregularPulseDetectionStatus = irregularPulseDetectionStatus;
    }

    public EPulseRateRangeDetection getPulseRateRangeDetectionStatus() {
        return pulseRateRangeDetectionStatus;
    }

    public void setPulseRateRangeDetectionStatus(
            EPulseRateRangeDetection pulseRateRangeDetectionStatus) {
        this.pulseRateRangeDetectionStatus = pulseRateRangeDetectionStatus;
    }


    public EMeasurementPositionDetection getMeasurementPositionDetectionStatus() {
        return measurementPositionDetectionStatus;
    }

    public void setMeasurementPositionDetectionStatus(
            EMeasurementPositionDetection measurementPositionDetectionStatus) {
        this.measurementPositionDetectionStatus = measurementPositionDetectionStatus;
    }


    /**
     * Nested enums are implicitly static, so they are used as
     * MeasurementStatus.EBodyMovementDetection without an outer instance. Declaration order sets
     * ordinal() and the order of values().
     */
    public enum EBodyMovementDetection implements Serializable {
        NO_BODY_MOVEMENENT,
        BODY_MOVEMENENT_DETECTED;
    }

    public enum ECuffFitDetection implements Serializable {
        CUFF_FITS_PROPERLY,
        /**
         * The trailing comma is legal Java, and because no body follows the constants, no
         * semicolon is needed.
         */
        CUFF_TOO_LOOESE,
    }

    public enum EIrregularPulseDetection implements Serializable {
        NO_IRREGULAR_PULSE,
        IRREGULAR_PULSE;
    }

    /**
     * This is the only four-valued flag here. RESERVED is an ordinary constant, so a switch over
     * this enum must handle it like the others.
     */
    public enum EPulseRateRangeDetection implements Serializable {
        PULSE_RATE_WITHIN_RANGE,
        PULSE_RATE_EXCEEDS_UPPER_LIMIT,
        PULSE_RATE_LESS_THAN_LOWER_LIMIT,
        RESERVED;

    }

    public enum EMeasurementPositionDetection implements Serializable {
        PROPER_POSITION,
        IMPROPER_POSITION;
    }


}
