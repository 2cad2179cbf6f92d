/*
 * Runs the whole reading path for a paired meter and scale. Both are bonded and stored before
 * sign-in, then each connects and indicates one frame. The test checks the foreground dialog, the
 * background notification, the upload of both journal entries and the home journal text. The calls
 * keep the order connect, send, disconnect for each device, since NearbyDevice sends through the
 * GATT client captured at connectGatt.
 */
package com.renmevex.renmevex.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class MeasurementTest extends BluetoothTest {

    /** The newest journal entry of the form, once the server has taken it. */
    private static Form uploaded(Context context, String name) {
        // The first entry with the name decides, in the order getFitNinjaJournalSorted returns.
        // Later entries with that name are never looked at.
        for (List<Form> day : Form.getFitNinjaJournalSorted(context, true, 0)) {
            for (Form entry : day) {
                if (name.equals(entry.getName())) {
                    // A server id above zero marks the entry as taken by the server. Otherwise the
                    // helper returns null, so callers can poll it.
                    return entry.getServerId() > 0 ? entry : null;
                }
            }
        }
        return null;
    }

    @Test
    public void pairedMeterAndScaleReadingsAreShownSavedAndUploaded() throws Exception {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        NearbyDevice meter = NearbyDevice.bpMeter("00:09:1F:80:33:44");
        NearbyDevice scale = NearbyDevice.scale("00:09:1F:80:77:88");
        // Bonds and stored pairings are in place before signIn, so the app treats both devices as
        // paired from the start.
        meter.bond();
        scale.bond();
        BlePrefs.getBlePrefs(app).setValue("Maker Co#BP-651#5140100123#00:09:1F:80:33:44", "and_blood_pressure_meter");
        BlePrefs.getBlePrefs(app).setValue("Maker Co#WS-352#6150200456#00:09:1F:80:77:88", "and_weight_scale");
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        // Readings are saved as log forms, so the test waits until the WEIGHT form definition is
        // present.
        Ui.waitFor("the log forms", () -> Form.findFormByName(app, "WEIGHT", FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), true) != null);

        meter.connect();
        // subscribed reads the CCC descriptor that the app wrote on connect; indications must be
        // on before send.
        assertTrue("subscribed to the measurement", meter.subscribed());
        // 123/82 mmHg, MAP 99, time stamp 2026-12-17 08:30:00, pulse 72/min, user 1, status 0
        meter.send(0x1E, 0x7B, 0x00, 0x52, 0x00, 0x63, 0x00, 0xEA, 0x07, 12, 17, 8, 30, 0, 0x48, 0x00, 0x01, 0x00, 0x00);
        // This is the same frame as in the parsing test, but with status 0x0000. Four seconds of
        // idling let the dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(dialogText(), dialogText().contains("Measurement received\nBP 123/82, Pulse 72"));
        meter.disconnect();

        // the scale's reading comes while the app is in the background: a notification tells of it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        // Home is paused, so the scale's reading should raise a notification rather than a dialog.
        scale.connect();
        // 72.5 kg with a time stamp
        scale.send(0x02, 0xD5, 0x02, 0xEA, 0x07, 12, 17, 8, 31, 0);
        // Flags 0x02 mean kg with a time stamp, and 0x02D5 = 725 tenths gives 72.5. The
        // notification is matched by its content text among all those posted.
        assertTrue("notified", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> "Measurement received\nWeight 72.5 KG".equals(String.valueOf(shadowOf(n).getContentText()))));
        scale.disconnect();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);

        // Uploads are asynchronous, so the test polls until both entries carry server ids.
        Ui.waitFor("both readings uploaded", () -> uploaded(app, "BLOOD_PRESSURE") != null && uploaded(app, "WEIGHT") != null);
        Map<String, Field> bp = uploaded(app, "BLOOD_PRESSURE").getReadings(), weight = uploaded(app, "WEIGHT").getReadings();
        assertEquals("123/82 MAP 99 pulse 72", bp.get("SYSTOLIC").getValue() + "/" + bp.get("DIASTOLIC").getValue()
                + " MAP " + bp.get("MAP").getValue() + " pulse " + bp.get("PULSE").getValue());
        // The unit's server string for this weight reading is "kg".
        assertEquals("72.5 kg", weight.get("WEIGHT").getValue() + " " + weight.get("WEIGHT").getUnit().getServerString());
        // The journal must also show the scale's manufacturer and model from its stored pairing.
        String journal = Ui.visibleText(home.getWindow().getDecorView());
        assertTrue(journal, journal.contains("72.5 kg") && journal.contains("Manufacturer: Maker Co")
                && journal.contains("Model: WS-352"));
    }
}
