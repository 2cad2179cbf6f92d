/*
 * Exercises the device list screen and its pairing flow end to end under Robolectric. Each test
 * seeds stored pairings in BlePrefs, signs a test account in, opens the device list and drives it
 * by clicks, then checks the rows, dialogs, stored values and bond states. NearbyDevice plays the
 * meter or scale. Its calls must come in the order a real device would produce them, and bond,
 * unbond and connect each idle the main looper so the app has reacted before the next assertion.
 */
package com.renmevex.renmevex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.ble.ui.InformationActivity;
import com.renmevex.renmevex.ble.ui.PairInstructionActivity;
import com.renmevex.renmevex.ble.ui.PairStatusActivity;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.DeviceService;

import org.apache.http.util.EntityUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;

public class DevicesTest extends BluetoothTest {

    @Test
    public void deviceListShowsPairedStateOffersBluetoothAndUnpairHelp() throws Exception {
        // setValue takes the value first and the key second. The stored string is
        // manufacturer#model#serial#MAC, which row 1 later shows as "Maker Co WS-352" and "SN:
        // 6150200456".
        BlePrefs.getBlePrefs(app).setValue("Maker Co#WS-352#6150200456#00:09:1F:80:11:22", "and_weight_scale");
        // The adapter starts disabled so that opening the list raises the turn-on prompt checked
        // below.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());

        assertTrue(dialogText(), dialogText().contains("Please turn on bluetooth"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's work is posted, so the looper is idled before isEnabled is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

        // Rows fill asynchronously. The list always has three device types in fixed order: meter,
        // scale, tracker.
        Ui.waitFor("three rows", () -> ((ListView) devices.findViewById(R.id.device_list)).getChildCount() == 3);
        assertEquals("Blood Pressure Meter\nNo device paired\n", row(devices, 0));
        assertEquals("Weight Scale\nMaker Co WS-352\nSN: 6150200456\n", row(devices, 1));
        assertEquals("Wireless Activity Tracker\nNo device paired\n", row(devices, 2));
        ((ListView) devices.findViewById(R.id.device_list)).getChildAt(1).findViewById(R.id.id_image_info).performClick();
        // The info icon of the paired scale row opens InformationActivity.
        InformationActivity info = Ui.next(devices);
        // getCreatedFromResId tells which drawable resource the image was set from, here the
        // scale's unpair picture.
        assertEquals(R.drawable.unpair_screen_ws, shadowOf(((android.widget.ImageView) info.findViewById(R.id.id_image_un_pair)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void pairingFindsBondsReadsAndRegistersTheMeter() throws Exception {
        // The meter is not bonded yet. Its GATT table serves the manufacturer, model and serial
        // that the pairing result must show.
        NearbyDevice meter = NearbyDevice.bpMeter("00:09:1F:80:33:44");
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        DeviceListActivity devices = openDevices(home);
        // Row 0 is the blood pressure meter, the type whose pairing flow is walked here.
        touch(devices, 0, false);
        PairInstructionActivity instruction = Ui.next(devices);
        instruction.findViewById(R.id.btn_proceed).performClick();
        PairStatusActivity status = Ui.next(instruction);
        // The scan is already running when the status screen opens, which advertise below depends
        // on.
        assertTrue(dialogText(), dialogText().contains("Scanning for BP device"));

        // advertise reaches only scans active at that moment, so it must follow the scanning
        // dialog. bond then broadcasts the bonded state, and connect brings the GATT link up on
        // its own thread.
        meter.advertise();
        meter.bond();
        meter.connect();
        Ui.waitFor("the paired dialog", () -> dialogText().contains(status.getString(R.string.lbl_pairing_successful)));
        String shown = Ui.visibleText(status.findViewById(android.R.id.content));
        assertTrue(shown, shown.contains("Maker Co") && shown.contains("BP-651") && shown.contains("Serial Number: 5140100123"));
        // The stored value is built from the three Device Information strings plus the MAC.
        assertEquals("Maker Co#BP-651#5140100123#00:09:1F:80:33:44", BlePrefs.getBlePrefs(app).getValue("and_blood_pressure_meter"));
        // Registration on the server is checked by fetching the user's equipment for the program
        // and looking for the MAC and serial.
        String registered = EntityUtils.toString(DeviceService.getDeviceService(app)
                .getEquipmentDetails(String.valueOf(account.userId), Collections.singleton("HEARTWELL")).response.getEntity());
        assertTrue(registered, registered.contains("\"bluetoothMacId\":\"00:09:1F:80:33:44\"") && registered.contains("5140100123"));
        // After pairing, the GATT client still has its callback and is not closed, so the link
        // stays open for later readings.
        assertTrue("the auto-connect link is open", shadowOf(meter.gatt).getGattCallback() != null && !shadowOf(meter.gatt).isClosed());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog returns to a fresh device list.
        DeviceListActivity after = Ui.next(status);
        Ui.waitFor("rows", () -> ((ListView) after.findViewById(R.id.device_list)).getChildCount() == 3);
        // Row 0 now shows the model and serial taken from the meter.
        assertEquals("Blood Pressure Meter\nMaker Co BP-651\nSN: 5140100123\n", row(after, 0));
    }

    @Test
    public void pairingWithNothingInRangeSaysNoDeviceFound() throws Exception {
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());
        // Row 1 is the weight scale. No NearbyDevice advertises in this test.
        touch(devices, 1, false);
        PairInstructionActivity instruction = Ui.next(devices);
        instruction.findViewById(R.id.btn_proceed).performClick();
        Ui.next(instruction);
        assertTrue(dialogText(), dialogText().contains("Scanning for weight scale"));
        // Advancing the clock 31 seconds passes the scan timeout, so the timeout must stay under
        // that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(dialogText(), dialogText().contains("No Device Found"));
        // An empty string is what getValue returns when nothing is stored for the key.
        assertEquals("", BlePrefs.getBlePrefs(app).getValue("and_weight_scale"));
    }

    @Test
    public void unpairForgetsTheDeviceAndALostBondClearsIt() throws Exception {
        NearbyDevice meter = NearbyDevice.bpMeter("00:09:1F:80:55:66");
        // The meter is bonded before its pairing is stored, so the list opens with both in place.
        meter.bond();
        BlePrefs.getBlePrefs(app).setValue("Maker Co#BP-651#5140100123#00:09:1F:80:55:66", "and_blood_pressure_meter");
        DeviceListActivity devices = openDevices(TestAccount.create("HEARTWELL").signIn());
        Ui.waitFor("rows", () -> ((ListView) devices.findViewById(R.id.device_list)).getChildCount() == 3);
        // Touching with true and idling 300 ms brings the row's un-pair action into view.
        touch(devices, 0, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View unpair = ((ListView) devices.findViewById(R.id.device_list)).getChildAt(0).findViewById(R.id.action_un_pair);
        assertTrue("un-pair shown", unpair.isShown());
        unpair.performClick();
        // The click both clears the stored pairing and removes the bond.
        assertEquals("", BlePrefs.getBlePrefs(app).getValue("and_blood_pressure_meter"));
        assertEquals(BluetoothDevice.BOND_NONE, meter.device.getBondState());
        Ui.waitFor("row redrawn", () -> row(devices, 0).contains("No device paired"));

        // a bond removed in the phone's settings: the observer forgets the device too
        ShadowBuild.setManufacturer("samsung");
        // The scale is bonded and stored without going through the UI.
        NearbyDevice scale = NearbyDevice.scale("00:09:1F:80:77:88");
        scale.bond();
        BlePrefs.getBlePrefs(app).setValue("Maker Co#WS-352#6150200456#00:09:1F:80:77:88", "and_weight_scale");
        // unbond broadcasts BOND_NONE with BOND_BONDED as the previous state and idles the looper,
        // so the observer's clearing can be asserted at once.
        scale.unbond();
        assertEquals("", BlePrefs.getBlePrefs(app).getValue("and_weight_scale"));
    }
}
