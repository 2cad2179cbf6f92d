/*
 * Plain mutable holder for a sensor device's make, model, type, serial number, unit and MAC
 * address. It has no logic beyond getters and setters, and it has only one device type value.
 */
package com.renmevex.renmevex.vibrentservice.sensor;

public class Device {
    private String mMake;
    private String mModel;
    private DeviceType mType;
    private String mSerialNo;
    private String mUnit;
    private String mMacAddress;

    /**
     * Only blood pressure devices can be typed; mType may also be null.
     */
    public enum DeviceType {
        BLOOD_PRESSURE,
    }

    /**
     * Strings start empty rather than null, except the unit, which stays null until setUnit. The
     * type stays null until setType.
     */
    public Device() {
        mMake = "";
        mModel = "";
        mType = null;
        mSerialNo = "";
        mMacAddress = "";
    }

    /**
     * The unit is not a parameter, so it stays null here as well; note the parameter order: MAC
     * before type, serial last.
     */
    public Device(String make, String model, String macAddr, DeviceType type, String serial) {
        mMake = make;
        mModel = model;
        mType = type;
        mSerialNo = serial;
        mMacAddress = macAddr;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setMake(String make) {
        mMake = make;
    }

    public void setSerialNo(String no) {
        mSerialNo = no;
    }

    public String getMake() {
        return mMake;
    }

    public String getSerialNo() {
        return mSerialNo;
    }


    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setType(DeviceType type) {
        mType = type;
    }

    public DeviceType getType() {
        return mType;
    }

    public void setModel(String model) {
        mModel = model;
    }

    public String getModel() {
        return mModel;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }
}
