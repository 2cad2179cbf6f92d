/*
 * Checks what reaches the server after a form is saved. Each test fills a form through FormScreens
 * and takes the new local journal id from saveTo. uploaded() then waits until home's upload gives
 * that entry a positive server id. serverLog looks the entry up through the getLogs API, and
 * reading pulls single values out of it. The local server id also serves as the upload state: the
 * tests wait for it to leave -1, expect -2 for an upload left pending, and treat -3 as a failure.
 * serverLog uses the auth token that home stored in AppPrefs.
 */
package com.renmevex.renmevex.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.home.journal.JournalRowItem;
import com.renmevex.renmevex.vibrentservice.database.LocalDatabase;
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
    /**
     * Category passed to every local journal lookup in this class.
     */
    private static final FormCategory LOG_ENTRY = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

    @Test
    public void anEntryGoesUpWithItsQuestionAndMediaAndKeepsTheServerIds() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        FormScreens.shareWithProvider(account);
        HomeActivity home = account.signIn();
        FormActivity bp = FormScreens.open(home, "Blood Pressure");
        FormScreens.input(bp.getForm().getReadings().get("SYSTOLIC")).setText("128");
        bp.findViewById(R.id.btn_add_text).performClick();
        ((EditText) bp.findViewById(R.id.textnote)).setText("After a walk, Café ☕");
        FormScreens.takePhoto(bp);
        FormScreens.recordVoice(bp);
        FormScreens.askProvider(bp, "Is this too high?");
        // saveTo gives the local journal id that uploaded() polls.
        long id = FormScreens.saveTo(home, bp);
        Form entry = uploaded(home, id);

        JSONObject log = serverLog(home, account, entry.getServerId());
        JSONObject details = log.getJSONObject("details");
        assertEquals(128, reading(details, "SYSTOLIC"), 0);
        assertEquals("After a walk, Café ☕", details.getString("textNote"));
        // The two media files are the photo and the voice note attached above.
        assertEquals(2, log.getJSONArray("mediaFiles").length());
        // Asking the provider gives the entry a message thread on the server, and the local entry
        // stores the same thread id.
        assertTrue(log.getInt("messageThreadId") > 0);
        assertEquals(log.getInt("messageThreadId"), entry.getMessageThreadId());
        // Each local asset of the entry must carry the server id it was given on upload.
        for (Asset asset : MediaManager.getInstance(home).getJournalAssets(id)) {
            assertTrue(asset.getServerId() > 0);
        }
        // Readings also keep the id the server gave them.
        assertTrue(entry.getReadings().get("SYSTOLIC").getReadingId() > 0);

        // with the session gone (and "stay logged in" on, so the app logs in again) the upload stays
        // pending; the next refresh sends it
        AppPrefs.getInstance(home).set("password", TestAccount.PASSWORD);
        server.expireSessions();
        FormActivity later = FormScreens.open(home, "Blood Pressure");
        long pendingId = FormScreens.saveTo(home, later);
        // Waits until the upload has been tried, that is until the server id has left -1; the
        // entry must then be held at -2, neither uploaded nor failed.
        Ui.waitFor("the attempt", () -> Form.getJournalEntry(home, pendingId, LOG_ENTRY).getServerId() != -1);
        assertEquals(-2, Form.getJournalEntry(home, pendingId, LOG_ENTRY).getServerId());
        // A refresh started by hand retries the pending entry, and uploaded() then sees it reach a
        // positive server id.
        home.onRefreshStarted(null);
        uploaded(home, pendingId);
    }

    @Test
    public void eachKindOfEntryTakesItsOwnRoute() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // Logs in through the API for a token of its own. The token is used only to subscribe the
        // account to a second program with its promotion code before the app signs in.
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName)
                .put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails").getString("authToken");
        TestAccount.post("programs/subscribeToMultiplePrograms", new JSONObject().put("programCode", "QUITWELL")
                .put("loggedInUserId", account.userId).put("paymentDetails", new JSONObject().put("promotionCode", TestAccount.promoCode("QUITWELL"))), token);
        HomeActivity home = account.signIn();
        // Maps each uploaded entry's server id to the category type the server should file it
        // under; the map is checked against getLogs at the end.
        Map<Long, Integer> kinds = new HashMap<>();

        kinds.put(uploaded(home, FormScreens.saveTo(home, FormScreens.open(home, "Blood Pressure"))).getServerId(), 1);
        FormActivity workout = FormScreens.open(home, "Workout");
        FormScreens.input(workout.getForm().getMeta().get("workoutName")).setText("Brisk walk");
        kinds.put(uploaded(home, FormScreens.saveTo(home, workout)).getServerId(), 5);
        FormActivity mood = FormScreens.open(home, "Mood Check");
        FormScreens.select((Spinner) mood.getForm().getMeta().get("mood").getView().findViewById(R.id.spinner), "Good");
        kinds.put(uploaded(home, FormScreens.saveTo(home, mood)).getServerId(), 12);
        FormActivity smoke = FormScreens.open(home, "Smoking");
        FormScreens.pick(smoke.getForm().getMeta().get("smokingType"), "Cigarette");
        FormScreens.pick(smoke.getForm().getReadings().get("CIGARETTES"), "3");
        kinds.put(uploaded(home, FormScreens.saveTo(home, smoke)).getServerId(), 7);
        FormActivity urge = FormScreens.open(home, "Urge");
        FormScreens.input(urge.getForm().getMeta().get("urgeLevel")).setText("7");
        long urgeId = uploaded(home, FormScreens.saveTo(home, urge)).getServerId();
        kinds.put(urgeId, 8);
        // The urge level typed into a meta field reaches the server as a URGE_LEVEL reading of 7.
        assertEquals(7, reading(serverLog(home, account, urgeId).getJSONObject("details"), "URGE_LEVEL"), 0);
        FormActivity strength = FormScreens.open(home, "Strength Training");
        FormScreens.input(strength.getForm().getMeta().get("PUSH_UPS_1")).setText("10");
        FormScreens.input(strength.getForm().getMeta().get("PUSH_UPS_2")).setText("12");
        long strengthId = uploaded(home, FormScreens.saveTo(home, strength)).getServerId();
        kinds.put(strengthId, 18);
        // Two push-up sets typed into separate fields arrive as one repetitions array, in set
        // order.
        assertEquals("[10,12]", serverLog(home, account, strengthId).getJSONObject("details")
                .getJSONArray("exerciseDetails").getJSONObject(0).getJSONArray("repetitions").toString());
        FormActivity med = FormScreens.open(home, "Med & Supplement Dose");
        Map<String, Field> meta = med.getForm().getMeta();
        ((EditText) meta.get("MedLogEntry").getView().findViewById(android.R.id.text1)).setText("Aspirin");
        FormScreens.input(med.getForm().getReadings().get("strengthValue")).setText("81");
        FormScreens.select((Spinner) meta.get("MedType").getView().findViewById(R.id.spinner), "Tablet");
        ((Spinner) meta.get("MedConsumption").getView().findViewById(R.id.spinner)).setSelection(3); // don't remember
        Ui.waitFor("the choice", () -> true);
        kinds.put(uploaded(home, FormScreens.saveTo(home, med)).getServerId(), 21);
        // the medicine is offered next time; picking it fills it in, and its log reuses it
        FormActivity again = FormScreens.open(home, "Med & Supplement Dose");
        AutoCompleteTextView name = (AutoCompleteTextView) again.getForm().getMeta().get("MedLogEntry").getView().findViewById(android.R.id.text1);
        // The first suggestion joins the saved name and strength, with the strength written as a
        // double followed by its unit.
        assertEquals("Aspirin, 81.0 mg", name.getAdapter().getItem(0));
        // The click listener needs an AdapterView; a ListView over the same adapter makes position
        // 0 the first suggestion.
        ListView offered = new ListView(again);
        offered.setAdapter(name.getAdapter());
        name.getOnItemClickListener().onItemClick(offered, null, 0, 0);
        // Picking the suggestion fills in the strength field, here as 81.0.
        assertEquals("81.0", String.valueOf(again.getForm().getReadings().get("strengthValue").getValue()));
        ((Spinner) again.getForm().getMeta().get("MedConsumption").getView().findViewById(R.id.spinner)).setSelection(3);
        Ui.waitFor("the choice", () -> true);
        kinds.put(uploaded(home, FormScreens.saveTo(home, again)).getServerId(), 21);

        String authToken = AppPrefs.getInstance(home).getString("auth_token");
        // There are two dose logs but only one medication on the server, so the second log reused
        // the saved medicine.
        assertEquals(1, TestAccount.post("medication/getMedicationInfoForUser", new JSONObject().put("userId", account.userId)
                .put("loggedInUserId", account.userId), authToken).getJSONArray("MedInfoList").length());
        JSONArray logs = TestAccount.post("getLogs", new JSONObject().put("userId", account.userId)
                .put("loggedInUserId", account.userId), authToken).getJSONArray("logs");
        // The number of server logs equals the number of distinct server ids in the map, and each
        // log's categoryType must match the type recorded for its readingId.
        assertEquals(kinds.size(), logs.length());
        for (int i = 0; i < logs.length(); i++) {
            assertEquals(kinds.get(logs.getJSONObject(i).getLong("readingId")), Integer.valueOf(logs.getJSONObject(i).getInt("categoryType")));
        }
    }

    @Test
    public void editingAnEntryUpdatesItOnTheServerAndKeepsOneCopyOfItsReadings() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        FormActivity bp = FormScreens.open(home, "Blood Pressure");
        FormScreens.input(bp.getForm().getReadings().get("SYSTOLIC")).setText("128");
        long id = FormScreens.saveTo(home, bp);
        long serverId = uploaded(home, id).getServerId();

        // a tap on the entry in the journal opens it for editing
        ExpandableListView journal = (ExpandableListView) home.findViewById(R.id.journal);
        ExpandableListAdapter rows = journal.getExpandableListAdapter();
        View row = null;
        for (int g = 0; g < rows.getGroupCount() && row == null; g++) {
            for (int c = 0; c < rows.getChildrenCount(g) && row == null; c++) {
                View child = rows.getChildView(g, c, false, null, journal);
                row = ((JournalRowItem) child.getTag()).getRowId() == id ? child : null;
            }
        }
        row.performClick();
        FormActivity edit = Ui.next(home);
        // Gives the edit screen home as its calling activity, the way a screen started for a
        // result has one.
        shadowOf(edit).setCallingActivity(home.getComponentName());
        // The entry's fields are filled in after the activity starts, so the test waits for the
        // required-fields container.
        Ui.waitFor("the entry", () -> edit.findViewById(R.id.container_required_fields) != null);
        assertEquals("128", String.valueOf(edit.getForm().getReadings().get("SYSTOLIC").getValue()));
        FormScreens.input(edit.getForm().getReadings().get("SYSTOLIC")).setText("132");
        FormScreens.saveTo(home, edit);
        // The server log keeps the same server id while its SYSTOLIC value becomes 132, so the
        // edit updated the entry rather than adding a new one.
        Ui.waitFor("the update", () -> reading(serverLog(home, account, serverId).getJSONObject("details"), "SYSTOLIC") == 132);

        // Reads the entry's readings from the local provider at journal/id/reading; two rows means
        // the edit replaced the old readings instead of adding a second set.
        Cursor readings = app.getContentResolver().query(Uri.withAppendedPath(LocalDatabase.getJournalUri(), id + "/reading"), null, null, null, null);
        assertEquals(2, readings.getCount());
        readings.close();
    }

    /** Waits for home's upload of the journal entry and returns it as stored after the upload. */
    static Form uploaded(HomeActivity home, long journalId) throws Exception {
        Ui.waitFor("the upload of entry " + journalId, () -> {
            long serverId = Form.getJournalEntry(home, journalId, LOG_ENTRY).getServerId();
            // -3 marks a failed upload; throwing from the condition ends the wait at once with a
            // clear message.
            if (serverId == -3) {
                throw new AssertionError("the upload of entry " + journalId + " failed");
            }
            return serverId > 0;
        });
        // Reads the entry again, so the caller sees the server ids that the upload stored.
        return Form.getJournalEntry(home, journalId, LOG_ENTRY);
    }

    /**
     * Searches all of the user's logs in order for the one whose readingId equals the entry's
     * server id.
     */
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

    /**
     * Returns the imperial value of the first reading of the given type, which the tests compare
     * with plain numbers such as 128 or 132.
     */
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
