/*
 * Callbacks for BLE scan, service discovery, connection, pairing, device-info and measurement
 * events. Success callbacks carry the BleDevice, DeviceInfo or BLEMeasurement concerned, and
 * failures arrive through separate methods.
 */
package com.renmevex.renmevex.ble.lib.core;

import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.ble.lib.measurement.BLEMeasurement;

import java.util.ArrayList;

public interface DeviceListener {
    void onDeviceFound(BleDevice bleDevice);

    void onBunchDevicesFound(ArrayList<BleDevice> bleDevices);

    void onDeviceInfoGot(DeviceInfo deviceInfo);

    void onServicesDiscovered(BleDevice bleDevice);

    void onDeviceConnected(BleDevice bleDevice);

    void onDeviceDisconnected(BleDevice bleDevice);

    void onDevicePaired(BleDevice bleDevice);

    void onMeasurementGot(BLEMeasurement bleMeasurement);

    void onMeasurementFailed();

    void onScanFailed(String msg);

    void onPairingFailed(boolean isBonded);
}
