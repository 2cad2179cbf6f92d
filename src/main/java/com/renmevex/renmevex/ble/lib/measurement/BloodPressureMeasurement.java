/*
 * Value object for one blood-pressure reading: systolic and diastolic pressure, MAP, pulse, unit,
 * timestamp, user ID and a MeasurementStatus of detection flags. The constructor routes every
 * argument through its setter, so every field comes from the caller and any of them may be null.
 * Nothing here validates the values.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import com.renmevex.renmevex.ble.lib.BleDeviceType;

public class BloodPressureMeasurement extends BLEMeasurement {
    /**
     * Boxed Integers let a value the caller cannot supply stay null instead of becoming 0.
     * Unboxing a null getter result into an int throws NullPointerException.
     */
    private Integer mSystolic = null;
    private Integer mDiastolic = null;
    private Integer mMAP = null;
    private Integer mPulse = null;
    private EUnit mUnit = null;
    private Timestamp mTimestamp = null;
    private Integer mUserID = null;
    private MeasurementStatus mMeasurementStatus = null;


    /**
     * Argument order differs from field order: unit comes before pulse, so positional callers must
     * follow this signature.
     */
    public BloodPressureMeasurement(Integer systolic, Integer diastolic, Integer MAP, EUnit unit, Integer pulse,
                                    Timestamp timestamp, Integer userID, MeasurementStatus measurementStatus) {
        // The type is fixed to AND_BLOOD_PRESSURE_METER whatever the source; setBleDeviceType can
        // still change it later.
        super(BleDeviceType.AND_BLOOD_PRESSURE_METER);
        setSystolic(systolic);
        setDiastolic(diastolic);
        setMAP(MAP);
        setUnit(unit);
        setPulse(pulse);
        setTimestamp(timestamp);
        setUserID(userID);
        setMeasurementStatus(measurementStatus);
    }

    public Integer getSystolic() {
        return mSystolic;
    }


    public void setSystolic(Integer mSystolic) {
        this.mSystolic = mSystolic;
    }

    public Integer getDiastolic() {
        return mDiastolic;
    }


    public void setDiastolic(Integer mDiastolic) {
        this.mDiastolic = mDiastolic;
    }

    public Integer getMAP() {
        return mMAP;
    }


    public void setMAP(Integer mMAP) {
        this.mMAP = mMAP;
    }

    public EUnit getUnit() {
        return mUnit;
    }


    public void setUnit(EUnit mUnit) {
        this.mUnit = mUnit;
    }

    public Integer getPulse() {
        return mPulse;
    }


    public void setPulse(Integer mPulse) {
        this.mPulse = mPulse;
    }

    public Timestamp getTimestamp() {
        return mTimestamp;
    }


    public void setTimestamp(Timestamp mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public Integer getUserID() {
        return mUserID;
    }


    public void setUserID(Integer mUserID) {
        this.mUserID = mUserID;
    }

    public MeasurementStatus getMeasurementStatus() {
        return mMeasurementStatus;
    }

    public void setMeasurementStatus(MeasurementStatus mMeasurementStatus) {
        this.mMeasurementStatus = mMeasurementStatus;
    }
}
