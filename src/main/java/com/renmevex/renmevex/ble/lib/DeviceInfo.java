/*
 * Carries a device's manufacturer, model, serial number and MAC address, and turns them into a
 * single #-separated string and back through serialize and deSerialize.
 */
package com.renmevex.renmevex.ble.lib;

public class DeviceInfo {

  private String mManufacturer = "";
  private String mModel = "";
  private String mSerialNumber = "";
  private String mMacAddress = "";

  public String getManufacturer() {
    return mManufacturer;
  }

  public void setManufacturer(String manufacturer) {
    this.mManufacturer = manufacturer;
  }

  public String getModel() {
    return mModel;
  }

  public void setModel(String model) {
    this.mModel = model;
  }

  public String getSerialNumber() {
    return mSerialNumber;
  }

  public void setSerialNumber(String serialNumber) {
    this.mSerialNumber = serialNumber;
  }

  public String getMacAddress() {
    return mMacAddress;
  }

  public void setMacAddress(String macAddress) {
    this.mMacAddress = macAddress;
  }

  /**
   * The MAC address is not required: for example, manufacturer "A", model "B" and an empty serial
   * give false.
   */
  public boolean canSendData() {
    return mManufacturer.length() > 0 && mModel.length() > 0 && mSerialNumber.length() > 0;
  }

  /**
   * Field order here must match the indexes read in deSerialize, and a field containing # would
   * shift the later fields when read back.
   */
  public String serialize() {
    String separator = "#";
    return mManufacturer + separator + mModel + separator + mSerialNumber + separator + mMacAddress;
  }

  public static DeviceInfo deSerialize(String objectString) {
    DeviceInfo deviceInfo = new DeviceInfo();
    // keep trailing empty fields, e.g. an empty MAC address
    String[] variableValues = objectString.split("#", -1);
    // A string with fewer than three separators yields too few parts, and the indexing below
    // throws ArrayIndexOutOfBoundsException.
    deviceInfo.setManufacturer(variableValues[0]);
    deviceInfo.setModel(variableValues[1]);
    deviceInfo.setSerialNumber(variableValues[2]);
    deviceInfo.setMacAddress(variableValues[3]);
    return deviceInfo;
  }



}
