/*
 * Pairs with Bluetooth LE meters and keeps auto-connect links to the paired ones, passing every
 * outcome to one listener. A pairing is a Pairing object that moves through the STATE_ constants.
 * Each step restarts a timeout on the main-thread handler, and every callback first checks that
 * the object is still mPairing and in the expected state, so late callbacks of an ended or
 * replaced attempt do nothing. Auto-connect links are Connection objects in mConnections, keyed by
 * MAC. The core's monitor guards mPairing, mConnections and each Pairing's state, and listener
 * calls are made outside it.
 */
package com.renmevex.renmevex.ble.lib.core;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;

import com.renmevex.renmevex.ble.lib.BleDeviceType;
import com.renmevex.renmevex.ble.lib.DeviceInfo;
import com.renmevex.renmevex.ble.lib.profiles.BaseProfile;
import com.renmevex.renmevex.ble.lib.profiles.BloodPressureProfile;
import com.renmevex.renmevex.ble.lib.profiles.WeightProfile;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Bluetooth LE core for the supported meters; a singleton.
 * <p/>
 * Pairing: scan for a device advertising one of the requested services, bond with it, connect,
 * discover its services and read the Device Information service. The listener then gets
 * onDeviceFound, onServicesDiscovered, onDeviceInfoGot and onDevicePaired, in that order, or
 * onPairingFailed(true) when no device was found and onPairingFailed(false) on any later failure.
 * The pairing link is closed before onDevicePaired, so the device is free for autoConnect.
 * <p/>
 * Measuring: autoConnect keeps an auto-connecting GATT per bonded device. On each connection the
 * listener gets onDeviceFound, the device's profile subscribes to its measurement, and then
 * onDeviceConnected follows. Characteristic changes go to the profile, which reports
 * onMeasurementGot. A link that subscribed but delivered no measurement reports
 * onMeasurementFailed before onDeviceDisconnected. One BleDevice instance is used for all the
 * callbacks of a device.
 * <p/>
 * Callbacks arrive on the thread the system reports on (scan and bond results on the main thread,
 * GATT events on a binder thread) and never before the call that started the work has returned.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BleCore {
    private static final String TAG = "BleCore";

    /**
     * Time allowed for each pairing step: finding the device, bonding, connecting, discovering and
     * reading the device information.
     */
    private static final long PAIRING_STEP_TIMEOUT = 30000;

    /**
     * States in the order a pairing passes through them; STATE_DONE marks an ended attempt, and
     * all of its callbacks are then ignored.
     */
    private static final int STATE_SCANNING = 0;
    private static final int STATE_BONDING = 1;
    private static final int STATE_CONNECTING = 2;
    private static final int STATE_DISCOVERING = 3;
    private static final int STATE_READING = 4;
    private static final int STATE_DONE = 5;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * The single instance, created lazily under the class lock in getBleCore.
     */
    private static BleCore mBleCore = null;

    /**
     * The application context keeps the long-lived singleton from holding on to an activity.
     */
    private final Context mContext;
    /**
     * Runs the step timeouts and posted failures on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Read from main and binder threads without the lock. Each use first copies it into a local,
     * so a concurrent deInitialize cannot null it between the check and the call.
     */
    private volatile DeviceListener mDeviceListener = null;

    /** The pairing under way, or null. */
    private Pairing mPairing = null;
    /** Auto-connect links by MAC address. */
    private final Map<String, Connection> mConnections = new HashMap<>();

    private BleCore(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The context matters only on the first call; later calls return the same instance whatever
     * context they pass.
     */
    public static synchronized BleCore getBleCore(Context context) {
        if (mBleCore == null) {
            mBleCore = new BleCore(context);
        }
        return mBleCore;
    }

    public void setDeviceListener(DeviceListener listener) {
        mDeviceListener = listener;
    }

    /**
     * Starts pairing with the first device that advertises one of the given services. A pairing
     * still under way is dropped without callbacks.
     */
    public synchronized void pair(ArrayList<UUID> serviceUuids) {
        // The earlier attempt ends in STATE_DONE, and its pending callbacks then fail their
        // mPairing == this checks.
        cancelPairing();
        final Pairing pairing = new Pairing(serviceUuids);
        mPairing = pairing;

        BluetoothLeScanner scanner = getScanner();
        // An empty service list, or Bluetooth off or missing, is reported as no device found.
        if (scanner == null || serviceUuids.isEmpty()) {
            Log.e(TAG, "Bluetooth LE scanning not available");
            postFailure(pairing, true);
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        // One filter per service; the scanner reports a device matching any of them.
        for (UUID uuid : serviceUuids) {
            filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        try {
            scanner.startScan(filters, settings, pairing.mScanCallback);
            // The scanning timeout starts only once the scan has actually started.
            pairing.startStep(STATE_SCANNING);
        } catch (RuntimeException e) {
            // SecurityException without the scan permission, IllegalStateException when off
            Log.e(TAG, "Scan could not start", e);
            postFailure(pairing, true);
        }
    }

    /**
     * Continues the pending pairing once the system reports the bond with the device of this MAC.
     */
    public void bondingDone(String mac) {
        // mPairing is read under the lock and bonded is called outside it; bonded checks the state
        // again under the lock.
        Pairing pairing;
        synchronized (this) {
            pairing = mPairing;
        }
        if (pairing != null) {
            pairing.bonded(mac);
        }
    }

    /**
     * Opens an auto-connecting link to each device that has none yet; the system connects it
     * whenever the device comes in range.
     */
    public synchronized void autoConnect(ArrayList<BluetoothDevice> devices) {
        // Devices that already have a link are skipped, so repeated calls never open a second one.
        // A failed connectGatt is not stored, so a later call retries it.
        for (BluetoothDevice device : devices) {
            String mac = device.getAddress();
            if (mConnections.containsKey(mac)) {
                continue;
            }
            Connection connection = new Connection(device);
            connection.mGatt = connectGatt(device, true, connection);
            if (connection.mGatt != null) {
                mConnections.put(mac, connection);
            }
        }
    }

    /**
     * Stops scanning and pairing, closes every link and drops the listener. The core can be used
     * again afterwards.
     */
    public synchronized void deInitialize() {
        cancelPairing();
        for (Connection connection : mConnections.values()) {
            connection.close();
        }
        mConnections.clear();
        // Callbacks stop until setDeviceListener is called again.
        mDeviceListener = null;
    }

    /**
     * Called from pair and deInitialize with the lock already held; Java monitors are reentrant.
     */
    private synchronized void cancelPairing() {
        if (mPairing != null) {
            mPairing.end();
            mPairing = null;
        }
    }

    /**
     * pairing.fail checks mPairing == this, so a failure posted for an attempt that a newer pair()
     * has replaced is dropped.
     */
    private void postFailure(final Pairing pairing, final boolean noDeviceFound) {
        // Reported after pair() has returned, like every other outcome
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                pairing.fail(noDeviceFound);
            }
        });
    }

    private BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getAdapter();
        // Null when Bluetooth is off; pair treats that as a failure and stopScan as nothing to
        // stop.
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /**
     * API 23 and later request the LE transport explicitly; earlier releases only have the
     * three-argument form. A missing permission gives null, which callers treat as failure.
     */
    private BluetoothGatt connectGatt(BluetoothDevice device, boolean autoConnect, BluetoothGattCallback callback) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return device.connectGatt(mContext, autoConnect, callback, BluetoothDevice.TRANSPORT_LE);
            }
            return device.connectGatt(mContext, autoConnect, callback);
        } catch (SecurityException e) {
            Log.e(TAG, "No permission to connect " + device.getAddress(), e);
            return null;
        }
    }

    /**
     * The device type a service stands for: the Blood Pressure service for the BP meter, the
     * vendor weight service for the weight scale.
     */
    private static BleDeviceType typeForService(UUID serviceUuid) {
        if (BleUuids.BP.SERVICE_UUID.equals(serviceUuid)) {
            return BleDeviceType.AND_BLOOD_PRESSURE_METER;
        } else if (BleUuids.Weight.AND_SERVICE_UUID.equals(serviceUuid)) {
            return BleDeviceType.AND_WEIGHT_SCALE;
        }
        return null;
    }

    /**
     * The first discovered service that maps to a type wins; null when none does.
     */
    private static BleDeviceType typeFromServices(BluetoothGatt gatt) {
        for (BluetoothGattService service : gatt.getServices()) {
            BleDeviceType type = typeForService(service.getUuid());
            if (type != null) {
                return type;
            }
        }
        return null;
    }

    private static String stringValue(byte[] value) {
        // Null becomes ""; trim also drops padding such as trailing NUL bytes, as it removes every
        // leading and trailing char up to U+0020.
        return value == null ? "" : new String(value, UTF_8).trim();
    }

    /**
     * One pairing attempt: scan, bond, connect, discover, read the device information.
     */
    private class Pairing extends BluetoothGattCallback {
        /**
         * Copied so later changes to the caller's list do not affect this attempt; pair() has
         * already checked that it is not empty.
         */
        private final List<UUID> mServiceUuids;
        private int mState = STATE_SCANNING;
        private BleDevice mBleDevice = null;
        private BluetoothGatt mGatt = null;
        private boolean mBondReceiverRegistered = false;
        private final DeviceInfo mDeviceInfo = new DeviceInfo();
        /**
         * Device Information characteristics still to read, filled in onServicesDiscovered and
         * drained by readNextInfo.
         */
        private final LinkedList<UUID> mInfoToRead = new LinkedList<>();

        /**
         * A timeout while scanning counts as no device found; a timeout in any later step counts
         * as a failure after one was found.
         */
        private final Runnable mTimeout = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Pairing step " + mState + " timed out");
                fail(mState == STATE_SCANNING);
            }
        };

        private final ScanCallback mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                found(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Only the first result of a batch is used; found ignores every result once the
                // state has left STATE_SCANNING.
                if (!results.isEmpty()) {
                    found(results.get(0));
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // The listener hears the error code first, then fail(true) reports
                // onPairingFailed(true).
                DeviceListener listener = mDeviceListener;
                if (listener != null) {
                    listener.onScanFailed("Scan failed with error " + errorCode);
                }
                fail(true);
            }
        };

        /**
         * Receives bond changes for every device, so bonded and isPending filter by MAC and state.
         */
        private final BroadcastReceiver mBondReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // ERROR is the default when the extra is missing; it matches neither branch.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                if (device == null) {
                    return;
                }
                if (state == BluetoothDevice.BOND_BONDED) {
                    bonded(device.getAddress());
                } else if (state == BluetoothDevice.BOND_NONE && isPending(device.getAddress(), STATE_BONDING)) {
                    fail(false);
                }
            }
        };

        Pairing(List<UUID> serviceUuids) {
            mServiceUuids = new ArrayList<>(serviceUuids);
        }

        /** Enters a step and restarts the step timeout. Called with the core locked. */
        private void startStep(int state) {
            mState = state;
            // Without this, the previous step's timeout would still fire 30 s after that step
            // began.
            mHandler.removeCallbacks(mTimeout);
            mHandler.postDelayed(mTimeout, PAIRING_STEP_TIMEOUT);
        }

        /**
         * True only for the current attempt, in the given state, with its found device at this
         * MAC.
         */
        private boolean isPending(String mac, int state) {
            synchronized (BleCore.this) {
                return mPairing == this && mState == state && mBleDevice != null
                        && mBleDevice.getBluetoothDevice().getAddress().equals(mac);
            }
        }

        private void found(ScanResult result) {
            BluetoothDevice device = result.getDevice();
            synchronized (BleCore.this) {
                // The first accepted result moves the state to STATE_BONDING, so duplicate scan
                // results return here.
                if (mPairing != this || mState != STATE_SCANNING) {
                    return;
                }
                // Stopped here because end() stops the scan only while the state is still
                // STATE_SCANNING.
                stopScan();
                mBleDevice = new BleDevice();
                mBleDevice.setBluetoothDevice(device);
                mBleDevice.setDeviceType(typeOf(result));
                startStep(STATE_BONDING);
            }
            DeviceListener listener = mDeviceListener;
            if (listener != null) {
                listener.onDeviceFound(mBleDevice);
            }
            // An already bonded device goes straight to connecting without the receiver or
            // createBond.
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                bonded(device.getAddress());
                return;
            }
            // Checked again because the listener call or a timeout may have ended the attempt in
            // the meantime.
            synchronized (BleCore.this) {
                if (mPairing != this || mState != STATE_BONDING) {
                    return;
                }
                // Registered before createBond, so the bonded broadcast cannot arrive before the
                // receiver is listening.
                mContext.registerReceiver(mBondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                mBondReceiverRegistered = true;
            }
            boolean started;
            try {
                started = device.createBond();
            } catch (SecurityException e) {
                Log.e(TAG, "No permission to bond", e);
                started = false;
            }
            // false also when bonding is already in progress; the bond broadcast decides then
            if (!started && device.getBondState() != BluetoothDevice.BOND_BONDING) {
                // Here bonding is not running: already bonded continues, anything else fails.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    bonded(device.getAddress());
                } else {
                    fail(false);
                }
            }
        }

        /** The type of the first requested service the device advertises. */
        private BleDeviceType typeOf(ScanResult result) {
            ScanRecord record = result.getScanRecord();
            List<ParcelUuid> advertised = record != null ? record.getServiceUuids() : null;
            // Takes the first requested service the device advertises, in request order. With
            // requests [BP, Weight] and only Weight advertised, the result is AND_WEIGHT_SCALE;
            // with no service list in the record, the first request wins.
            for (UUID uuid : mServiceUuids) {
                if (advertised == null || advertised.contains(new ParcelUuid(uuid))) {
                    return typeForService(uuid);
                }
            }
            // May still be null; onServicesDiscovered then takes the type from the discovered
            // services.
            return typeForService(mServiceUuids.get(0));
        }

        /**
         * Reached from the bond receiver, bondingDone or found; whichever comes first moves the
         * state on, and the rest return.
         */
        private void bonded(String mac) {
            synchronized (BleCore.this) {
                if (!isPending(mac, STATE_BONDING)) {
                    return;
                }
                unregisterBondReceiver();
                startStep(STATE_CONNECTING);
                // A direct connection with this Pairing as callback, assigned under the lock so
                // that end() can close it.
                mGatt = connectGatt(mBleDevice.getBluetoothDevice(), false, this);
            }
            if (mGatt == null) {
                fail(false);
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean discover = false;
            synchronized (BleCore.this) {
                if (mPairing != this || mState == STATE_DONE) {
                    return;
                }
                // Only a connection while in STATE_CONNECTING moves on; other connected events are
                // ignored.
                if (newState == BluetoothProfile.STATE_CONNECTED && mState == STATE_CONNECTING) {
                    startStep(STATE_DISCOVERING);
                    discover = true;
                }
            }
            if (discover) {
                if (!gatt.discoverServices()) {
                    fail(false);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e(TAG, "Pairing link lost, status " + status);
                fail(false);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BleCore.this) {
                if (mPairing != this || mState != STATE_DISCOVERING) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    startStep(STATE_READING);
                }
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(false);
                return;
            }
            // A type found in the advertisement is kept; discovered services are consulted only
            // when there is none.
            if (mBleDevice.getDeviceType() == null) {
                mBleDevice.setDeviceType(typeFromServices(gatt));
            }
            DeviceListener listener = mDeviceListener;
            if (listener != null) {
                listener.onServicesDiscovered(mBleDevice);
            }
            // Without the service, or without any of the three characteristics, the queue stays
            // empty and readNextInfo completes the pairing at once.
            BluetoothGattService dis = gatt.getService(BleUuids.DIS.SERVICE_UUID);
            if (dis != null) {
                UUID[] wanted = {BleUuids.DIS.Characteristic.MANUFACTURER, BleUuids.DIS.Characteristic.MODEL,
                        BleUuids.DIS.Characteristic.SERIAL_NUMBER};
                for (UUID uuid : wanted) {
                    if (dis.getCharacteristic(uuid) != null) {
                        mInfoToRead.add(uuid);
                    }
                }
            }
            readNextInfo(gatt);
        }

        /** Reads the device information one characteristic at a time; GATT runs one request at a time. */
        private void readNextInfo(BluetoothGatt gatt) {
            // A read that cannot start is skipped and the next is tried; the pairing completes
            // once the queue is empty.
            while (!mInfoToRead.isEmpty()) {
                BluetoothGattCharacteristic characteristic =
                        gatt.getService(BleUuids.DIS.SERVICE_UUID).getCharacteristic(mInfoToRead.poll());
                if (gatt.readCharacteristic(characteristic)) {
                    return;
                }
            }
            paired();
        }

        /**
         * Overload used by releases before API 33; it reads the value from the characteristic.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            infoRead(gatt, characteristic.getUuid(), characteristic.getValue(), status);
        }

        /**
         * Overload used from API 33, which passes the value separately.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            infoRead(gatt, characteristic.getUuid(), value, status);
        }

        /**
         * A failed read leaves that field unset and moves on; the pairing still completes.
         */
        private void infoRead(BluetoothGatt gatt, UUID uuid, byte[] value, int status) {
            synchronized (BleCore.this) {
                if (mPairing != this || mState != STATE_READING) {
                    return;
                }
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (BleUuids.DIS.Characteristic.MANUFACTURER.equals(uuid)) {
                    mDeviceInfo.setManufacturer(stringValue(value));
                } else if (BleUuids.DIS.Characteristic.MODEL.equals(uuid)) {
                    mDeviceInfo.setModel(stringValue(value));
                } else if (BleUuids.DIS.Characteristic.SERIAL_NUMBER.equals(uuid)) {
                    mDeviceInfo.setSerialNumber(stringValue(value));
                }
            }
            readNextInfo(gatt);
        }

        private void paired() {
            synchronized (BleCore.this) {
                if (mPairing != this || mState != STATE_READING) {
                    return;
                }
                mPairing = null;
                end();
            }
            // The MAC is set on every paired device, even when no device information could be
            // read.
            mDeviceInfo.setMacAddress(mBleDevice.getBluetoothDevice().getAddress());
            DeviceListener listener = mDeviceListener;
            if (listener != null) {
                listener.onDeviceInfoGot(mDeviceInfo);
                listener.onDevicePaired(mBleDevice);
            }
        }

        /**
         * The first failure path wins; later calls find STATE_DONE or a different mPairing and
         * report nothing.
         */
        private void fail(boolean noDeviceFound) {
            synchronized (BleCore.this) {
                if (mPairing != this || mState == STATE_DONE) {
                    return;
                }
                mPairing = null;
                end();
            }
            DeviceListener listener = mDeviceListener;
            if (listener != null) {
                listener.onPairingFailed(noDeviceFound);
            }
        }

        /** Releases everything the attempt holds, without callbacks. */
        private void end() {
            synchronized (BleCore.this) {
                // Stopped only while still scanning; found() has already stopped it otherwise.
                if (mState == STATE_SCANNING) {
                    stopScan();
                }
                mState = STATE_DONE;
                mHandler.removeCallbacks(mTimeout);
                unregisterBondReceiver();
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                    mGatt = null;
                }
            }
        }

        private void stopScan() {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                try {
                    scanner.stopScan(mScanCallback);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Scan could not stop", e);
                }
            }
        }

        private void unregisterBondReceiver() {
            // The flag is cleared first; it also keeps the receiver from being unregistered twice,
            // which would throw IllegalArgumentException.
            if (mBondReceiverRegistered) {
                mBondReceiverRegistered = false;
                mContext.unregisterReceiver(mBondReceiver);
            }
        }
    }

    /**
     * The auto-connecting link to one bonded device, kept across its connections.
     */
    private class Connection extends BluetoothGattCallback {
        /**
         * Kept across connections, so the listener gets the same instance every time.
         */
        private final BleDevice mBleDevice = new BleDevice();
        private BluetoothGatt mGatt = null;
        private BaseProfile mProfile = null;
        /**
         * Disconnects are reported only after a connection was seen.
         */
        private boolean mConnected = false;
        /** The profile subscribed on this connection, so a measurement is expected. */
        private boolean mSubscribed = false;
        private boolean mMeasurementReceived = false;

        Connection(BluetoothDevice device) {
            mBleDevice.setBluetoothDevice(device);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            DeviceListener listener = mDeviceListener;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnected = true;
                // Per-connection state is reset on each new connection.
                mProfile = null;
                mSubscribed = false;
                mMeasurementReceived = false;
                if (listener != null) {
                    listener.onDeviceFound(mBleDevice);
                }
                // When discovery cannot start, the connection is handled as a failed discovery,
                // which drops the link.
                if (!gatt.discoverServices()) {
                    onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mConnected) {
                // A link that subscribed and then lost the connection with no measurement gets
                // onMeasurementFailed before onDeviceDisconnected.
                boolean measurementMissing = mSubscribed && !mMeasurementReceived;
                mConnected = false;
                mProfile = null;
                mSubscribed = false;
                if (listener != null) {
                    if (measurementMissing) {
                        listener.onMeasurementFailed();
                    }
                    listener.onDeviceDisconnected(mBleDevice);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            DeviceListener listener = mDeviceListener;
            // Also dropped when there is no listener, since nothing could be reported.
            if (status != BluetoothGatt.GATT_SUCCESS || listener == null) {
                // Drop the link so that the next autoConnect opens a fresh one
                synchronized (BleCore.this) {
                    String mac = gatt.getDevice().getAddress();
                    // Removed only if the map still holds this connection; deInitialize may have
                    // cleared it, or a newer link may have replaced it.
                    if (mConnections.get(mac) == this) {
                        mConnections.remove(mac);
                    }
                    close();
                }
                mConnected = false;
                if (listener != null) {
                    listener.onDeviceDisconnected(mBleDevice);
                }
                return;
            }
            if (mBleDevice.getDeviceType() == null) {
                mBleDevice.setDeviceType(typeFromServices(gatt));
            }
            BaseProfile profile = null;
            UUID service = null;
            // A type without a case here gets no profile.
            if (mBleDevice.getDeviceType() != null) {
                switch (mBleDevice.getDeviceType()) {
                    case AND_BLOOD_PRESSURE_METER:
                    case IDT_BLOOD_PRESSURE_METER:
                        profile = new BloodPressureProfile(gatt, mBleDevice.getDeviceType(), listener);
                        service = BleUuids.BP.SERVICE_UUID;
                        break;
                    case AND_WEIGHT_SCALE:
                        profile = new WeightProfile(gatt, mBleDevice.getDeviceType(), listener);
                        service = BleUuids.Weight.AND_SERVICE_UUID;
                        break;
                    case IDT_WEIGHT_SCALE:
                        // this scale sends through the Blood Pressure service (see WeightProfile)
                        profile = new WeightProfile(gatt, mBleDevice.getDeviceType(), listener);
                        service = BleUuids.BP.SERVICE_UUID;
                        break;
                    default:
                        break;
                }
            }
            // Unlike a failed discovery, the link stays in mConnections and only this connection
            // ends. mSubscribed is still false, so the disconnect reports no failed measurement.
            if (profile == null || gatt.getService(service) == null) {
                Log.e(TAG, "No measurement service on " + gatt.getDevice().getAddress());
                gatt.disconnect();
                return;
            }
            mProfile = profile;
            // Set before subscribing, so any later disconnect without a measurement counts as a
            // failed one.
            mSubscribed = true;
            profile.enableDataTransfer(gatt);
            listener.onDeviceConnected(mBleDevice);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Forwarded to the current profile; ignored between connections, when mProfile is
            // null.
            BaseProfile profile = mProfile;
            if (profile != null) {
                profile.onDescriptorWrite(descriptor);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BaseProfile profile = mProfile;
            if (profile != null) {
                UUID uuid = characteristic.getUuid();
                // Only these two characteristics count as a measurement; other notifications still
                // reach the profile.
                if (BleUuids.BP.Characteristic.MEASUREMENT.equals(uuid)
                        || BleUuids.Weight.Characteristic.AND_WEIGHT_MEASUREMENT.equals(uuid)) {
                    mMeasurementReceived = true;
                }
                profile.onNotificationReceived(characteristic);
            }
        }

        /**
         * API 33 and later call this overload with the value; copying it into the characteristic
         * lets both overloads share one path.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // The profiles read the value from the characteristic
            characteristic.setValue(value);
            onCharacteristicChanged(gatt, characteristic);
        }

        /**
         * mGatt is null afterwards, so repeated calls do nothing.
         */
        private void close() {
            if (mGatt != null) {
                mGatt.disconnect();
                mGatt.close();
                mGatt = null;
            }
        }
    }
}
