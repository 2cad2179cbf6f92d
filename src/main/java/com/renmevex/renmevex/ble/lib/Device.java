/*
 * Holds one Bluetooth LE device's descriptive data as a plain mutable bean: identity strings, a
 * BleDeviceType, unit, pairing state, pairing instructions and three optional bitmaps. Each field
 * is read and written only through its getter and setter, with no validation or derived values, so
 * callers can fill it in any order.
 */
package com.renmevex.renmevex.ble.lib;

import android.graphics.Bitmap;

public class Device {

  /**
   * Neither constructor sets this, so it stays null until setDeviceName is called.
   */
  private String mDeviceName;

  private String mMake;
  private String mModel;
  private BleDeviceType mType;
  private String mSerialNo;
  /**
   * Both constructors leave this null, so getUnit returns null until setUnit runs.
   */
  private String mUnit;
  private String mMacAddress;
  private int mPairInfoImageId;
  private boolean mIsPaired = false;

  private String mPairInstructions;

  /**
   * The three bitmaps start null and are only replaced through their setters, so readers must
   * handle a missing image.
   */
  private Bitmap mDeviceImage = null;
  private Bitmap mManufacturerImage = null;
  private Bitmap mPairInfoImage = null;

  public String getUnit() {
    return mUnit;
  }

  /**
   * Fills make, model, serial and MAC with empty strings rather than null, while the type stays
   * null.
   */
  public Device() {
    mMake = "";
    mModel = "";
    mType = null;
    mSerialNo = "";
    mMacAddress = "";
  }

  /**
   * Stores the arguments as given, including nulls; name, unit, pairing instructions and images
   * keep their defaults.
   */
  public Device(String make, String model, String macAddress, BleDeviceType type,
          String serialNo) {
    this.mMake = make;
    this.mModel = model;
    this.mType = type;
    this.mSerialNo = serialNo;
    this.mMacAddress = macAddress;

  }

  public void setMake(String make) {
    this.mMake = make;
  }

  public void setSerialNo(String serialNo) {
    this.mSerialNo = serialNo;
  }

  public String getMake() {
    return this.mMake;
  }

  public String getSerialNo() {
    return this.mSerialNo;
  }

  public void setUnit(String unit) {
    this.mUnit = unit;
  }

  public void setType(BleDeviceType type) {
    this.mType = type;
  }

  public BleDeviceType getType() {
    return this.mType;
  }

  public void setModel(String model) {
    this.mModel = model;
  }

  public String getModel() {
    return this.mModel;
  }

  public String getMacAddress() {
    return mMacAddress;
  }

  public void setMacAddress(String macAddress) {
    this.mMacAddress = macAddress;
  }



  public Bitmap getDeviceImage() {
    return mDeviceImage;
  }

  public void setDeviceImage(Bitmap deviceImage) {
    this.mDeviceImage = deviceImage;
  }

  public Bitmap getManufacturerImage() {
    return mManufacturerImage;
  }

  public void setManufacturerImage(Bitmap manufacturerImage) {
    this.mManufacturerImage = manufacturerImage;
  }

  public Bitmap getPairInfoImage() {
    return mPairInfoImage;
  }

  public void setPairInfoImage(Bitmap pairInfoImage) {
    this.mPairInfoImage = pairInfoImage;
  }

  public boolean isPaired() {
    return mIsPaired;
  }

  public void setIsPaired(boolean isPaired) {
    this.mIsPaired = isPaired;
  }

  public String getPairInstructions() {
    return mPairInstructions;
  }

  public void setPairInstructions(String pairInstructions) {
    this.mPairInstructions = pairInstructions;
  }

  public String getDeviceName() {
    return mDeviceName;
  }

  public void setDeviceName(String deviceName) {
    this.mDeviceName = deviceName;
  }


  public int getPairInfoImageId() {
    return mPairInfoImageId;
  }

  public void setPairInfoImageId(int pairInfoImageId) {
    this.mPairInfoImageId = pairInfoImageId;
  }


  /**
   * A nested enum separate from BleDeviceType; no field of this class holds it.
   */
  public enum DeviceType {
    BLOOD_PRESSURE
  }
}
