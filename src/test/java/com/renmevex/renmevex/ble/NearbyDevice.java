package com.renmevex.renmevex.ble;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.bluetooth.le.ScanRecord;
import android.content.Intent;
import android.os.Looper;

import com.renmevex.renmevex.ble.lib.core.BleUuids;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * A blood-pressure meter or weight scale in range of the phone, played on the host's Bluetooth shadows:
 * it advertises its service, bonds, serves its GATT table (its measurement service and Device
 * Information) and indicates its readings. GATT events come on a thread of their own, as the system's do,
 * and the main thread then runs what they posted.
 */
final class NearbyDevice {
    static final UUID CCC = BleUuids.CLIENT_CHARACTERISTIC_CONFIGURATION;
    final BluetoothDevice device;
    final String model;
    private final UUID service;
    private final BluetoothGattCharacteristic measurement;
    private final BluetoothGattService dis;
    private final BluetoothGattService measuring;
    /** The app's GATT client from its last connectGatt. */
    BluetoothGatt gatt;

    static NearbyDevice bpMeter(String mac) {
        return new NearbyDevice(mac, BleUuids.BP.SERVICE_UUID, BleUuids.BP.Characteristic.MEASUREMENT, "BP-651", "5140100123");
    }

    static NearbyDevice scale(String mac) {
        return new NearbyDevice(mac, BleUuids.Weight.AND_SERVICE_UUID, BleUuids.Weight.Characteristic.AND_WEIGHT_MEASUREMENT, "WS-352", "6150200456");
    }

    private NearbyDevice(String mac, UUID service, UUID measurementUuid, String model, String serial) {
        this.service = service;
        this.model = model;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(model);
        shadowOf(device).setCreatedBond(true);
        measuring = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        measurement = new BluetoothGattCharacteristic(measurementUuid, BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
        measurement.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        measuring.addCharacteristic(measurement);
        dis = new BluetoothGattService(BleUuids.DIS.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info(BleUuids.DIS.Characteristic.MANUFACTURER, "Maker Co");
        info(BleUuids.DIS.Characteristic.MODEL, model);
        info(BleUuids.DIS.Characteristic.SERIAL_NUMBER, serial);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            shadowOf(g).addDiscoverableService(measuring);
            shadowOf(g).addDiscoverableService(dis);
            gatt = g;
        });
    }

    private void info(UUID uuid, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value);
        dis.addCharacteristic(c);
    }

    /** Starts advertising: the app's running scans whose filters match get the advertisement. */
    void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60, System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            for (ScanFilter filter : scan.scanFilters()) {
                if (filter.matches(result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    break;
                }
            }
        }
    }

    /** Flags, the service UUID (16-bit for the SIG service, 128-bit for the vendor one) and the name. */
    private byte[] advertisement() {
        ByteBuffer b = ByteBuffer.allocate(31).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06});
        if ((service.getMostSignificantBits() & 0xFFFF0000FFFFFFFFL) == 0x00001000L) {
            b.put((byte) 3).put((byte) 0x03).putShort((short) (service.getMostSignificantBits() >>> 32));
        } else {
            b.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        }
        byte[] name = model.getBytes();
        b.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        byte[] out = new byte[b.position()];
        b.flip();
        b.get(out);
        return out;
    }

    /** The system's bond broadcast once the user has confirmed pairing on the device. */
    void bond() {
        bondChanged(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
    }

    /** The bond removed elsewhere (the phone's Bluetooth settings). */
    void unbond() {
        bondChanged(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
    }

    private void bondChanged(int state, int previous) {
        Set<BluetoothDevice> bonded = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) {
            bonded.add(device);
        } else {
            bonded.remove(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(device).setBondState(state);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The link to the app's last GATT client comes up (the device was switched on in range). */
    void connect() throws InterruptedException {
        onSystemThread(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** Indicates a measurement, as the raw characteristic value. */
    void send(int... bytes) throws InterruptedException {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        onSystemThread(() -> shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value));
    }

    /** The device ends the link after sending, as it does before switching off. */
    void disconnect() throws InterruptedException {
        onSystemThread(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()));
    }

    /** Whether the app subscribed to the measurement (indications on in its CCC descriptor). */
    boolean subscribed() {
        return java.util.Arrays.equals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, measurement.getDescriptor(CCC).getValue());
    }

    private static void onSystemThread(Runnable event) throws InterruptedException {
        Throwable[] failure = new Throwable[1];
        Thread binder = new Thread(event, "binder");
        binder.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        binder.start();
        binder.join();
        if (failure[0] != null) {
            throw new AssertionError("the app failed on a Bluetooth callback", failure[0]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
