/*
 * Weight scale profile that chooses its subscription from the device type and passes each decoded
 * weight to the listener. For AND_WEIGHT_SCALE it indicates the AND weight measurement
 * characteristic. For IDT_WEIGHT_SCALE it uses the blood pressure service UUIDs: it first notifies
 * on intermediate cuff pressure, then onDescriptorWrite adds an indication on the measurement
 * characteristic. Any other device type subscribes to nothing and parses nothing.
 */
package com.renmevex.renmevex.ble.lib.profiles;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.core.BleUuids;
import com.renmevex.renmevex.ble.lib.core.DeviceListener;
import com.renmevex.renmevex.ble.lib.measurement.WeightMeasurement;
import com.renmevex.renmevex.ble.lib.parsers.WeightParser;

public class WeightProfile extends BaseProfile {
    private final String TAG = WeightProfile.class.getSimpleName();

    public WeightProfile(BluetoothGatt bluetoothGatt, BleDeviceType deviceType, DeviceListener listener) {
        super(bluetoothGatt, deviceType, listener);
    }

    @Override
    public void enableDataTransfer(BluetoothGatt gatt) {
        mBluetoothGatt = gatt;
        Log.d(TAG, "enableDataTransfer");
        switch (mBleDeviceType) {
            case AND_WEIGHT_SCALE:
                enableIndication(BleUuids.Weight.Characteristic.AND_WEIGHT_MEASUREMENT, BleUuids.Weight.AND_SERVICE_UUID, gatt);
                Log.d(TAG, "enableDataTransfer AND_WEIGHT_SCALE");
                break;
            case IDT_WEIGHT_SCALE:
                enableNotification(BleUuids.BP.Characteristic.INTERMEDIATE_CUFF_PRESSURE, BleUuids.BP.SERVICE_UUID, gatt);
                Log.d(TAG, "enableDataTransfer IDT_WEIGHT_SCALE");
                break;
            default:
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onNotificationReceived(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "onNotificationReceived()");
        WeightParser mWeightParser = new WeightParser();
        byte[] data = characteristic.getValue();
        WeightMeasurement bleMeasurement = null;
        switch (mBleDeviceType) {
            case AND_WEIGHT_SCALE:
                if (data != null) {
                    bleMeasurement = mWeightParser.parseWeightMeasurement(data, BleDeviceType.AND_WEIGHT_SCALE);
                }
                break;
            case IDT_WEIGHT_SCALE:
                if (data != null) {
                    bleMeasurement = mWeightParser.parseWeightMeasurement(data, BleDeviceType.AND_WEIGHT_SCALE);
                }
                break;
            default:
                break;
        }

        // Null data and unlisted device types leave the measurement null, so the listener is
        // skipped.
        if (bleMeasurement != null) {
            Log.d(TAG, "Weight ::" + bleMeasurement.getWeight() + bleMeasurement.getUnit());
            mDeviceListener.onMeasurementGot(bleMeasurement);
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor) {
        Log.d(TAG, "onDescriptorWrite : " + descriptor.getUuid());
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
