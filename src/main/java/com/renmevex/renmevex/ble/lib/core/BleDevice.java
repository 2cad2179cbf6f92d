/*
 * Pairs an Android BluetoothDevice with the library's BleDeviceType, so the one object passed to
 * DeviceListener callbacks carries both the radio and its kind.
 */
package com.renmevex.renmevex.ble.lib.core;

import android.bluetooth.BluetoothDevice;

import com.renmevex.renmevex.ble.lib.BleDeviceType;

public class BleDevice {

    /**
     * Both fields stay null until their setters run, and nothing here checks them.
     */
    private BluetoothDevice mBluetoothDevice = null;
    private BleDeviceType mDeviceType = null;

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    public BleDeviceType getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(BleDeviceType mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

}
