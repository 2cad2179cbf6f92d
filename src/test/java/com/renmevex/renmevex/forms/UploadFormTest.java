package com.renmevex.renmevex.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.media.Asset;
import com.renmevex.renmevex.vibrentservice.media.MediaManager;
import com.renmevex.renmevex.vibrentservice.util.AppPrefs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

public class UploadFormTest extends AppTest {
    private static final FormCategory LOG_ENTRY = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

    @Test
    public void anEntryGoesUpWithItsQuestionAndMediaAndKeepsTheServerIds() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestAccount account = TestAccount.create("HEARTWELL");
        FormScreens.shareWithProvider(account);
        HomeActivity home = account.signIn();
        FormActivity bp = FormScreens.open(home, "Blood Pressure");
        FormScreens.input(bp.getForm().getReadings().get("SYSTOLIC")).setText("128");
        bp.findViewById(R.id.btn_add_text).performClick();
        ((EditText) bp.findViewById(R.id.textnote)).setText("After a walk");
        FormScreens.takePhoto(bp);
        FormScreens.recordVoice(bp);
        FormScreens.askProvider(bp, "Is this too high?");
        long id = FormScreens.saveTo(home, bp);
        Form entry = uploaded(home, id);

        JSONObject log = serverLog(home, account, entry.getServerId());
        JSONObject details = log.getJSONObject("details");
        assertEquals(128, reading(details, "SYSTOLIC"), 0);
        assertEquals("After a walk", details.getString("textNote"));
        assertEquals(2, log.getJSONArray("mediaFiles").length());
        assertTrue(log.getInt("messageThreadId") > 0);
        assertEquals(log.getInt("messageThreadId"), entry.getMessageThreadId());
        for (Asset asset : MediaManager.getInstance(home).getJournalAssets(id)) {
            assertTrue(asset.getServerId() > 0);
        }
        assertTrue(entry.getReadings().get("SYSTOLIC").getReadingId() > 0);

        // with the session gone (and "stay logged in" on, so the app logs in again) the upload stays
        // pending; the next refresh sends it
        AppPrefs.getInstance(home).set("password", TestAccount.PASSWORD);
        server.expireSessions();
        FormActivity later = FormScreens.open(home, "Blood Pressure");
        long pendingId = FormScreens.saveTo(home, later);
        Ui.waitFor("the attempt", () -> Form.getJournalEntry(home, pendingId, LOG_ENTRY).getServerId() != -1);
        assertEquals(-2, Form.getJournalEntry(home, pendingId, LOG_ENTRY).getServerId());
        home.onRefreshStarted(null);
        uploaded(home, pendingId);
    }

    @Test
    public void eachKindOfEntryTakesItsOwnRoute() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        TestAccount account = TestAccount.create("HEARTWELL");
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName)
                .put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails").getString("authToken");
        TestAccount.post("programs/subscribeToMultiplePrograms", new JSONObject().put("programCode", "QUITWELL")
                .put("loggedInUserId", account.userId).put("paymentDetails", new JSONObject().put("promotionCode", "QUITFREE")), token);
        HomeActivity home = account.signIn();
        Map<Long, String> kinds = new HashMap<>();

        kinds.put(uploaded(home, FormScreens.saveTo(home, FormScreens.open(home, "Blood Pressure"))).getServerId(), "BLOOD_PRESSURE");
        FormActivity workout = FormScreens.open(home, "Workout");
        FormScreens.input(workout.getForm().getMeta().get("workoutName")).setText("Brisk walk");
        kinds.put(uploaded(home, FormScreens.saveTo(home, workout)).getServerId(), "WORKOUT");
        FormActivity mood = FormScreens.open(home, "Mood Check");
        FormScreens.select((Spinner) mood.getForm().getMeta().get("mood").getView().findViewById(R.id.spinner), "Good");
        kinds.put(uploaded(home, FormScreens.saveTo(home, mood)).getServerId(), "CUSTOM_FORM");
        FormActivity smoke = FormScreens.open(home, "Smoking");
        System.out.println("I8SMOKE " + smoke.getForm().getReadings().keySet() + " " + smoke.getForm().getMeta().keySet() + " " + smoke.getForm().getType().getTypeId());
        FormScreens.pick(smoke.getForm().getMeta().get("smokingType"), "Cigarette");
        System.out.println("I8SMOKE2 " + smoke.getForm().getReadings().keySet() + " " + smoke.getForm().getMeta().keySet());
        FormScreens.pick(smoke.getForm().getReadings().get("quantity"), "3");
        kinds.put(uploaded(home, FormScreens.saveTo(home, smoke)).getServerId(), "SMOKE");
        FormActivity med = FormScreens.open(home, "Med & Supplement Dose");
        Map<String, Field> meta = med.getForm().getMeta();
        ((EditText) meta.get("MedLogEntry").getView().findViewById(android.R.id.text1)).setText("Aspirin");
        FormScreens.input(med.getForm().getReadings().get("strengthValue")).setText("81");
        Spinner type = meta.get("MedType").getView().findViewById(R.id.spinner);
        System.out.println("I8MEDTYPE " + meta.get("MedType").getOptions() + " " + meta.get("MedConsumption").getOptions());
        type.setSelection(1);
        Spinner took = meta.get("MedConsumption").getView().findViewById(R.id.spinner);
        took.setSelection(3);
        Ui.waitFor("the choices", () -> true);
        FormScreens.save(med);
        System.out.println("I8MEDSAVE " + med.isFinishing() + " " + String.valueOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() == null ? null : org.robolectric.Shadows.shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        kinds.put(uploaded(home, FormScreens.saveTo(home, med)).getServerId(), "MEDICATION");

        String authToken = AppPrefs.getInstance(home).getString("auth_token");
        JSONArray logs = TestAccount.post("getLogs", new JSONObject().put("userId", account.userId)
                .put("loggedInUserId", account.userId), authToken).getJSONArray("logs");
        System.out.println("I8LOGS " + logs.toString(1));
        assertEquals(kinds.size(), logs.length());
    }

    /** Waits for home's upload of the journal entry and returns it as stored after the upload. */
    static Form uploaded(HomeActivity home, long journalId) throws Exception {
        Ui.waitFor("the upload of entry " + journalId, () -> {
            long serverId = Form.getJournalEntry(home, journalId, LOG_ENTRY).getServerId();
            if (serverId == -3) {
                throw new AssertionError("the upload of entry " + journalId + " failed");
            }
            return serverId > 0;
        });
        return Form.getJournalEntry(home, journalId, LOG_ENTRY);
    }

    private static JSONObject serverLog(HomeActivity home, TestAccount account, long serverId) throws Exception {
        JSONArray logs = TestAccount.post("getLogs", new JSONObject().put("userId", account.userId)
                .put("loggedInUserId", account.userId), AppPrefs.getInstance(home).getString("auth_token")).getJSONArray("logs");
        for (int i = 0; i < logs.length(); i++) {
            if (logs.getJSONObject(i).getLong("readingId") == serverId) {
                return logs.getJSONObject(i);
            }
        }
        throw new AssertionError("the server has no log entry " + serverId);
    }

    private static double reading(JSONObject details, String type) throws Exception {
        JSONArray readings = details.getJSONArray("readings");
        for (int i = 0; i < readings.length(); i++) {
            if (type.equals(readings.getJSONObject(i).getString("readingType"))) {
                return readings.getJSONObject(i).getDouble("readingImperial");
            }
        }
        throw new AssertionError("no " + type + " reading in " + details);
    }
}
