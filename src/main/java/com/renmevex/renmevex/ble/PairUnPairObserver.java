package com.renmevex.renmevex.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.renmevex.renmevex.ble.lib.core.BleCore;

/**
 * Purpose:
 * This Class observes pair and un-pair commands from System.
 * <p/>
 * When the system pairs a device, the pairing process (using BleCore) is completed here.
 * When the system un-pairs a device, its stored preference is cleared here.
 * <p/>
 * Here, we comparing the Manufacturer of device.
 * If its not equals to given value, this function does not have any use.
 */
public class PairUnPairObserver extends BroadcastReceiver {
    private final String TAG = "PairUnPairObserver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Acts only when the manufacturer string contains lowercase "samsung", and the match is
        // case sensitive.
        if (android.os.Build.MANUFACTURER.contains("samsung")) {
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.ERROR);
                int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                        BluetoothDevice.ERROR);
                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only the BONDING to BONDED transition counts as a new pairing.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    if (mDevice != null) {
                        /*
                        * Start BLE Core Method : For getting details about paired device.
                        * We will get device details for storing them in preference.
                        * */
                        Log.d(TAG, "Device paired :: " + mDevice.getName());
                        BleCore.getBleCore(context).bondingDone(mDevice.getAddress());
                    }
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) {
                    if (mDevice != null) {
                        Log.d(TAG, "Device un-paired :: " + mDevice.getName());
                        unPair(mDevice, context);
                    }
                }
            }
        }
    }

    /*
    * This function will clear preference for un paired device.
    * */
    private void unPair(BluetoothDevice mDevice, Context context) {
        BlePrefs blePrefs = BlePrefs.getBlePrefs(context);
        if (blePrefs != null) {
            // Passes false because the system has already removed the bond, so only the stored
            // preference is cleared.
            blePrefs.clearDevice(mDevice.getAddress(), false);
        }
    }
}
