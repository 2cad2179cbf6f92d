/*
 * Base of every decoded reading; it holds only the device type that produced it.
 */
package com.renmevex.renmevex.ble.lib.measurement;

import com.renmevex.renmevex.ble.lib.BleDeviceType;

public class BLEMeasurement {
    private BleDeviceType mBleDeviceType = null;

    /**
     * Package-private; each subclass here passes a fixed type.
     */
    BLEMeasurement(BleDeviceType bleDeviceType) {
        this.mBleDeviceType = bleDeviceType;
    }

    public BleDeviceType getBleDeviceType() {
        return mBleDeviceType;
    }

    public void setBleDeviceType(BleDeviceType mBleDeviceType) {
        this.mBleDeviceType = mBleDeviceType;
    }
}
