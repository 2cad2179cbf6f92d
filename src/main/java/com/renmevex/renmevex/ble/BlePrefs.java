package com.renmevex.renmevex.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.vibrentservice.logging.LogManager;
import com.renmevex.renmevex.vibrentservice.logging.LogType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * @Purpose This Class is used for storing BLE details if any BLE device paired.
 * This Class contains simple utility methods to get/set and clear preference values.
 */
public class BlePrefs {
    /**
     * Every key in this class is stored in this one preferences file.
     */
    private final String PREF = "ble_pref";
    private static BlePrefs mBlePrefs = null;
    private static Context mContext = null;

    /**
     * Each key holds one serialized DeviceInfo, so only one device per device type is remembered
     * and a new one overwrites the old.
     */
    public enum Key {
        KEY_AND_BLOOD_PRESSURE_METER("and_blood_pressure_meter", BleDeviceType.AND_BLOOD_PRESSURE_METER), KEY_AND_WEIGHT_SCALE("and_weight_scale", BleDeviceType.AND_WEIGHT_SCALE);

        private String mKeyValue;
        private BleDeviceType mBleDeviceType = null;

        Key(String keyValue, BleDeviceType bleDeviceType) {
            mKeyValue = keyValue;
            mBleDeviceType = bleDeviceType;
        }

        public String getKeyValue() {
            return mKeyValue;
        }

        public BleDeviceType getBleDeviceType() {
            return mBleDeviceType;
        }
    }

    private BlePrefs() {

    }


    /*
    * Return singleton instance of this class
    * */
    public static BlePrefs getBlePrefs(Context context) {
        // The context from the first call is kept for all later calls, and later contexts are
        // ignored.
        if (mBlePrefs == null) {
            mContext = context;
            mBlePrefs = new BlePrefs();
        }
        return mBlePrefs;
    }



    /**
     * Clears every stored key whose device has this MAC address. With removeFromSystem set, it
     * also unbonds that device from Bluetooth.
     */
    public void clearDevice(String macAddress, boolean removeFromSystem) {
        for (BlePrefs.Key k : BlePrefs.Key.values()) {
            String serializedValue = getValue(k.getKeyValue());
            // An empty string means no device is stored for this key, because that is getValue's
            // default.
            if (serializedValue.length() > 0) {
                DeviceInfo deviceInfo = DeviceInfo.deSerialize(serializedValue);
                if (deviceInfo.getMacAddress().equals(macAddress)) {
                /*
                 * Removing Device.
                */
                    clear(k.getKeyValue());
                    if (removeFromSystem) {
                    /*
                    * Removing Device from system
                    * */
                        removeFromSystem(macAddress);
                    }
                }
            }
        }
    }

    /*
                    * Removing Device from system
                    * */
    private void removeFromSystem(String macAddress) {
        // Does nothing when there is no Bluetooth adapter or when the MAC address is not currently
        // bonded.
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices(); // Get a set of currently paired devices
            for (BluetoothDevice dv : bondedDevices) {
                if (dv.getAddress().equals(macAddress)) {
                    unPairDevice(dv);
                    break;
                }
            }
        }
    }


    /*
                    * Method is used for unpairing device from system
                    * */
    private void unPairDevice(BluetoothDevice device) {
        try {
            // removeBond is looked up by name through reflection, so any failure, including a
            // missing method, is logged and not thrown.
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception ex) {
            LogManager.getLogManager(mContext).log(LogType.ERROR, ex);
        }
    }

    /*
    * Sets new value to preferences on the basis if key given.
    * */
    public void setValue(String value, String key) {
        SharedPreferences bleSharedPref = mContext.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = bleSharedPref.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is saved by the time this returns.
        editor.commit();
    }

    /*
    * Returns values on the basis if key given.
    * */
    public String getValue(String key) {
        SharedPreferences bleSharedPref = mContext.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        // A missing key returns an empty string, never null, which is why callers test length() >
        // 0.
        return bleSharedPref.getString(key, "");
    }

    /*
    * Clear the values of preference on the basis if key given.
    * */
    public void clear(String key) {
        SharedPreferences bleSharedPref = mContext.getSharedPreferences(PREF,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = bleSharedPref.edit();
        editor.remove(key);
        editor.commit();
    }


    /*
    * Returns Device Type using Mac Address
    * */
    public BleDeviceType getDeviceTypeFromMac(String macAddress) {
        // Stays null when no stored device has this MAC address.
        BleDeviceType bleDeviceType = null;
        for (Key k : Key.values()) {
            String serializedValue = getValue(k.getKeyValue());
            if (serializedValue.length() > 0) {
                DeviceInfo deviceInfo = DeviceInfo.deSerialize(serializedValue);
                if (deviceInfo.getMacAddress().equals(macAddress)) {
                    /*
                    * Get Device Type from Preference.
                    */
                    bleDeviceType = k.getBleDeviceType();
                    break;
                }
            }
        }
        return bleDeviceType;
    }

    /*
    * Method return paired devices info from preference.
    * */
    public ArrayList<DeviceInfo> getPairedDeviceInfo() {
        // One entry per stored key, in Key declaration order, and an empty list when nothing is
        // stored.
        ArrayList<DeviceInfo> deviceInfoArray = new ArrayList<DeviceInfo>();

        for (Key k : Key.values()) {

            String serializedValue = getValue(k.getKeyValue());
            if (serializedValue.length() > 0) {
                DeviceInfo deviceInfo = DeviceInfo.deSerialize(serializedValue);
                /*
             * Adding Device to paired device array.
             *
             * */
                deviceInfoArray.add(deviceInfo);
            }
        }

        return deviceInfoArray;
    }
}
