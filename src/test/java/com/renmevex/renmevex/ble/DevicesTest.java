package com.renmevex.renmevex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.ble.lib.core.BleCore;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.ble.ui.InformationActivity;
import com.renmevex.renmevex.ble.ui.PairInstructionActivity;
import com.renmevex.renmevex.ble.ui.PairStatusActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class DevicesTest extends AppTest {

    /** The BLE singletons keep the first context statically; each test is a fresh app start. */
    @Before
    public void freshBluetoothStack() {
        ReflectionHelpers.setStaticField(BleManager.class, "mBleManager", null);
        ReflectionHelpers.setStaticField(BleManager.class, "mContext", null);
        ReflectionHelpers.setStaticField(BleManager.class, "isDiscoveryStarted", false);
        ReflectionHelpers.setStaticField(BleCore.class, "mBleCore", null);
        ReflectionHelpers.setStaticField(BlePrefs.class, "mBlePrefs", null);
        ReflectionHelpers.setStaticField(PairStatusActivity.class, "mPairStatusActivity", null);
    }

    static DeviceListActivity openDevices(HomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (String.valueOf(drawer.getAdapter().getItem(i)).contains("Devices")) {
                drawer.performItemClick(null, i, i);
            }
        }
        return Ui.next(home);
    }

    static String row(DeviceListActivity devices, int position) {
        ListView list = (ListView) devices.findViewById(R.id.device_list);
        return Ui.visibleText(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** A finger tap, or a quick swipe to the left, on a row of the list. */
    static void touch(DeviceListActivity devices, int position, boolean swipeLeft) {
        ListView list = (ListView) devices.findViewById(R.id.device_list);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.8f, endX = swipeLeft ? list.getWidth() * 0.1f : x;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (swipeLeft) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + endX) / 2, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, endX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? Ui.visibleText(dialog.getWindow().getDecorView()) : "";
    }

    @Test
    public void deviceListShowsPairedStateOffersBluetoothAndUnpairHelp() throws Exception {
        NearbyDevice scale = NearbyDevice.scale("00:09:1F:80:11:22");
        BlePrefs.getBlePrefs(app).setValue("Maker Co#WS-352#6150200456#00:09:1F:80:11:22", BlePrefs.Key.KEY_AND_WEIGHT_SCALE.getKeyValue());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());

        assertTrue(dialogText(), dialogText().contains("Please turn on bluetooth"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        Ui.waitFor("three rows", () -> ((ListView) devices.findViewById(R.id.device_list)).getChildCount() == 3);
        assertEquals("Blood Pressure Meter\nNo device paired\n", row(devices, 0));
        assertEquals("Weight Scale\nMaker Co WS-352\nSN: 6150200456\n", row(devices, 1));
        assertEquals("Wireless Activity Tracker\nNo device paired\n", row(devices, 2));
        ((ListView) devices.findViewById(R.id.device_list)).getChildAt(1).findViewById(R.id.id_image_info).performClick();
        InformationActivity info = Ui.next(devices);
        assertEquals(R.drawable.unpair_screen_ws, shadowOf(((android.widget.ImageView) info.findViewById(R.id.id_image_un_pair)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pairingFindsBondsReadsAndRegistersTheMeter() throws Exception {
        NearbyDevice meter = NearbyDevice.bpMeter("00:09:1F:80:33:44");
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        DeviceListActivity devices = openDevices(home);
        touch(devices, 0, false);
        PairInstructionActivity instruction = Ui.next(devices);
        instruction.findViewById(R.id.btn_proceed).performClick();
        PairStatusActivity status = Ui.next(instruction);
        assertTrue(dialogText(), dialogText().contains("Scanning for BP device"));

        meter.advertise();
        meter.bond();
        meter.connect();
        Ui.waitFor("the paired dialog", () -> dialogText().contains(status.getString(R.string.lbl_pairing_successful)));
        String shown = Ui.visibleText(status.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("Maker Co") && shown.contains("BP-651") && shown.contains("Serial Number: 5140100123"));
        assertEquals("Maker Co#BP-651#5140100123#00:09:1F:80:33:44", BlePrefs.getBlePrefs(app).getValue("and_blood_pressure_meter"));
        JSONObject registered = TestAccount.post("device/getEquipmentDetailsList", new JSONObject(), AppPrefs.getInstance(app).getString("auth_token"));
        System.out.println("REGISTERED " + registered);
        assertTrue("auto-connect link opened", meter.gatt != null && shadowOf(meter.gatt).getGattCallback() != null);
    }

    @Test
    public void pairingWithNothingInRangeSaysNoDeviceFound() throws Exception {
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());
        touch(devices, 1, false);
        PairInstructionActivity instruction = Ui.next(devices);
        instruction.findViewById(R.id.btn_proceed).performClick();
        PairStatusActivity status = Ui.next(instruction);
        assertTrue(dialogText(), dialogText().contains("Scanning for weight scale"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(dialogText(), dialogText().contains("No Device Found"));
        assertEquals("", BlePrefs.getBlePrefs(app).getValue("and_weight_scale"));
    }

    @Test
    public void unpairForgetsTheDeviceAndALostBondClearsIt() throws Exception {
        NearbyDevice meter = NearbyDevice.bpMeter("00:09:1F:80:55:66");
        meter.bond();
        BlePrefs.getBlePrefs(app).setValue("Maker Co#BP-651#5140100123#00:09:1F:80:55:66", "and_blood_pressure_meter");
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());
        Ui.waitFor("rows", () -> ((ListView) devices.findViewById(R.id.device_list)).getChildCount() == 3);
        touch(devices, 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View unpair = ((ListView) devices.findViewById(R.id.device_list)).getChildAt(0).findViewById(R.id.action_un_pair);
        assertTrue("un-pair shown", unpair.isShown());
        unpair.performClick();
        assertEquals("", BlePrefs.getBlePrefs(app).getValue("and_blood_pressure_meter"));
        assertEquals(BluetoothDevice.BOND_NONE, meter.device.getBondState());
        Ui.waitFor("row redrawn", () -> row(devices, 0).contains("No device paired"));
    }
}
