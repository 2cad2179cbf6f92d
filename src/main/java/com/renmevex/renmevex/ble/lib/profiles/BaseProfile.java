/*
 * Shared base for device profiles that subscribe to GATT notifications or indications and pass
 * parsed readings to a DeviceListener. A subclass is built with a connection, a device type and a
 * listener. A caller then runs enableDataTransfer, which uses the protected helpers here to
 * subscribe to characteristics. The caller also feeds GATT callbacks into onDescriptorWrite and
 * onNotificationReceived. The three fields are protected, so subclasses read and replace them
 * directly.
 */
package com.renmevex.renmevex.ble.lib.profiles;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.util.Log;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.core.DeviceListener;

import java.util.UUID;

public abstract class BaseProfile {

    private final String TAG = BaseProfile.class.getSimpleName();

    /**
     * Connection that subclasses overwrite in enableDataTransfer, so later callbacks that receive
     * only a descriptor can still reach it.
     */
    protected BluetoothGatt mBluetoothGatt;
    /**
     * Selects which characteristics a subclass uses. Because setBleDeviceType can change it,
     * subclasses read it at call time.
     */
    protected BleDeviceType mBleDeviceType;
    protected DeviceListener mDeviceListener;

    public BaseProfile(BluetoothGatt bluetoothGatt, BleDeviceType deviceType, DeviceListener listener) {
        mBluetoothGatt = bluetoothGatt;
        mBleDeviceType = deviceType;
        mDeviceListener = listener;
    }

    /* If Data should be sent to the connected bluetooth device, this is where it would be done */
    public abstract void enableDataTransfer(BluetoothGatt gatt);

    /* If there is a descriptor write received from BT device after sending enableDataTransfer signal */
    public abstract void onDescriptorWrite(BluetoothGattDescriptor descriptor);

    /*
    * Bluetooth device will always send data over Notification char, and we would need this method to parse
    * that data and derive a measurement object
    */
    public abstract void onNotificationReceived(BluetoothGattCharacteristic characteristic);

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void enableIndication(UUID Charactersitics, UUID UiidService, BluetoothGatt gatt) {
        Log.i(TAG, "enable Indication of characteristic UUID : " + Charactersitics + " for Service UUID : " + UiidService);
        UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UiidService);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Charactersitics);
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        } else {
            Log.e(TAG, "BluetoothGatt is null, can not enable Indication characateristic UUID : " + Charactersitics + " Service UUID : " + UiidService);
        }

    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    protected void enableNotification(UUID Charactersitics, UUID UiidService, BluetoothGatt gatt) {
        Log.i(TAG, "enable Notification of characteristic UUID : " + Charactersitics + " for Service UUID : " + UiidService);
        UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UiidService);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Charactersitics);
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        } else {
            Log.e(TAG, "BluetoothGatt is null, can not enable Notification characateristic UUID : " + Charactersitics + " Service UUID : " + UiidService);
        }
    }

    /**
     * Sends raw bytes with WRITE_TYPE_NO_RESPONSE, so the device returns no acknowledgement. The
     * value is set on the characteristic object before the write is queued. If the characteristic
     * is missing, nothing is sent and nothing is logged.
     */
    protected void writeCharacteristic(UUID Charactersitics, UUID UiidService, byte[] data, BluetoothGatt gatt) {
        Log.i(TAG, "enable Notification of characteristic UUID : " + Charactersitics + " for Service UUID : " + UiidService);
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(UiidService);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(Charactersitics);
            if (characteristic != null) {
                characteristic.setValue(data);
                Log.i(TAG, "Writing characteristic ");
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                gatt.writeCharacteristic(characteristic);
            }
        } else {
            Log.e(TAG, "BluetoothGatt is null, can not write characateristic UUID : " + Charactersitics + " Service UUID : " + UiidService);
        }
    }

    public BleDeviceType getBleDeviceType() {
        return mBleDeviceType;
    }

    public void setBleDeviceType(BleDeviceType bleDeviceType) {
        mBleDeviceType = bleDeviceType;
    }
}
