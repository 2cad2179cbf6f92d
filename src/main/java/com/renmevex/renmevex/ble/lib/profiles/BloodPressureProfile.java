/*
 * Blood pressure profile that subscribes to the intermediate cuff pressure and measurement
 * characteristics of the BP service and passes each decoded final reading to the listener.
 * enableDataTransfer starts both subscriptions. onDescriptorWrite chains the measurement
 * indication after the cuff descriptor write completes. onNotificationReceived parses measurement
 * values only.
 */
package com.renmevex.renmevex.ble.lib.profiles;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.core.BleUuids;
import com.renmevex.renmevex.ble.lib.core.DeviceListener;
import com.renmevex.renmevex.ble.lib.measurement.BloodPressureMeasurement;
import com.renmevex.renmevex.ble.lib.parsers.BloodPressureParser;

public class BloodPressureProfile extends BaseProfile {

    private final String TAG = BloodPressureProfile.class.getSimpleName();

    public BloodPressureProfile(BluetoothGatt bluetoothGatt, BleDeviceType deviceType, DeviceListener listener) {
        super(bluetoothGatt, deviceType, listener);
    }

    @Override
    public void enableDataTransfer(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
        enableNotification(BleUuids.BP.Characteristic.INTERMEDIATE_CUFF_PRESSURE, BleUuids.BP.SERVICE_UUID, gatt);
        enableIndication(BleUuids.BP.Characteristic.MEASUREMENT, BleUuids.BP.SERVICE_UUID, gatt);
    }

    @Override
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onNotificationReceived()");
        // A new parser is made on every callback, so it holds nothing from one reading to the
        // next.
        BloodPressureParser mBPParser = new BloodPressureParser();
        if (characteristic.getUuid().equals(BleUuids.BP.Characteristic.INTERMEDIATE_CUFF_PRESSURE)) {
            // Intermediate cuff pressure notifications are ignored
        } else if (characteristic.getUuid().equals(BleUuids.BP.Characteristic.MEASUREMENT)) {
            byte[] data = characteristic.getValue();
            // A null value skips the reading, so the listener hears nothing for that callback.
            if (data != null) {
                BloodPressureMeasurement bleMeasurement = mBPParser.parseBPMeasurement(data);
                mDeviceListener.onMeasurementGot(bleMeasurement);
                Log.d(TAG, "BP ::" + "systolic" + bleMeasurement.getSystolic());
                Log.d(TAG, "BP ::" + "diastolic" + bleMeasurement.getDiastolic());
                Log.d(TAG, "BP ::" + "pulse" + bleMeasurement.getPulse());
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        Log.i(TAG, "onDescriptorWrite()");
        if (descriptor.getCharacteristic().getUuid().equals(BleUuids.BP.Characteristic.INTERMEDIATE_CUFF_PRESSURE)) {
            Log.i(TAG, "Cuff Descriptore write success, enabling measurement indication");
            enableIndication(BleUuids.BP.Characteristic.MEASUREMENT, BleUuids.BP.SERVICE_UUID, mBluetoothGatt);
        } else if (descriptor.getCharacteristic().getUuid().equals(BleUuids.BP.Characteristic.MEASUREMENT)) {
            Log.i(TAG, "Measurement Descriptore write success");
        } else {
            Log.e(TAG, "Descriptore write failing " + descriptor.getUuid());
        }
    }
}
