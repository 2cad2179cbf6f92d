/*
 * Exercises the home screen journal against the stub server. The tests cover adding a weight from
 * the header's options dialog and saving one from a form opened by a reminder. They also cover
 * changing an entry, deleting entries of two kinds, deleting one whose upload is pending, and
 * liking and unliking an entry. Entries are seeded through account.api; each test then finds the
 * row on screen with row, acts on it, and polls serverLogs until the change arrives. A row's
 * JournalRowItem tag holds its local row id and its server id, which link the screen to the local
 * Form entry and to the server's readingId. saveWeight hands the form's result to home by hand,
 * because Robolectric does not deliver results between activities by itself.
 */
package com.renmevex.renmevex.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.forms.FormActivity;
import com.renmevex.renmevex.home.journal.JournalRowItem;
import com.renmevex.renmevex.messaging.MessageActivity;
import com.renmevex.renmevex.messaging.MessageWebActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.views.spinnerwheel.AbstractWheel;
import com.renmevex.stubserver.Likes;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import androidx.test.platform.app.InstrumentationRegistry;

/** Adding, opening and changing, deleting and liking journal entries on the home screen. */
public class JournalEntryTest extends AppTest {
    /**
     * This category is used to load journal entries back from local storage, either by row id or
     * by server id.
     */
    static final FormCategory LOG_ENTRY = FormCategory.getCategoryFromName("LOG_ENTRY_FORM");

    /** The journal row on the screen whose title starts with the text. */
    static View row(HomeActivity home, String title) throws Exception {
        // Only the children the list has laid out are scanned, not the adapter, so a row scrolled
        // off screen gives null just as a deleted row does. Children without a JournalRowItem tag
        // are skipped.
        ExpandableListView journal = (ExpandableListView) home.findViewById(R.id.journal);
        // The condition holds at once, so this returns as soon as waitFor makes its first check,
        // before the children are read.
        Ui.waitFor("the journal drawn", () -> true);
        for (int i = 0; i < journal.getChildCount(); i++) {
            View row = journal.getChildAt(i);
            if (row.getTag() instanceof JournalRowItem && ((TextView) row.findViewById(R.id.title)).getText().toString().startsWith(title)) {
                return row;
            }
        }
        return null;
    }

    /** The server's entries of the user, newest first. */
    static JSONArray serverLogs(TestAccount account) throws Exception {
        // Index 0 of this array is read as the newest entry throughout these tests.
        return account.api("getLogs", new JSONObject()).getJSONArray("logs");
    }

    /** Turns the form's weight wheel by steps of 0.1 lbs and saves; the home screen gets the result. */
    static void saveWeight(HomeActivity home, FormActivity form, int steps) throws Exception {
        // The WEIGHT reading's view may not exist yet when the form opens, so the test polls for
        // it.
        Ui.waitFor("the weight wheel", () -> form.getForm().getReadings().get("WEIGHT").getView() != null);
        AbstractWheel wheel = (AbstractWheel) form.getForm().getReadings().get("WEIGHT").getView().findViewById(R.id.scrollWheel);
        // For example, 10 steps from 170 lbs give 171, the value openAnEntryAndChangeIt waits for
        // on the server; 25 steps add 2.5 lbs.
        wheel.setCurrentItem(wheel.getCurrentItem() + steps);
        // The calling activity is set before saving, so the form acts as one that was started for
        // a result. receiveResult then passes home the form's intent, result code and result data.
        shadowOf(form).setCallingActivity(home.getComponentName());
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        shadowOf(home).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }

    static double serverWeight(JSONObject log) throws Exception {
        // Weights here are entered in lbs, so callers compare this value directly with lbs
        // figures.
        return log.getJSONObject("details").getJSONArray("readings").getJSONObject(0).getDouble("readingImperial");
    }

    @Test
    public void addAnEntryFromTheHeader() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        home.findViewById(R.id.add_log).performClick();
        ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.log_entry_option_list);
        // The loop does not stop at a match; it clicks every option titled Weight, and one such
        // option is expected.
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            View option = options.getAdapter().getView(i, null, options);
            if ("Weight".contentEquals(((TextView) option.findViewById(R.id.log_entry_title)).getText())) {
                option.performClick();
            }
        }
        FormActivity form = Ui.next(home);
        saveWeight(home, form, 25);
        // A server id above zero shows that the upload finished and that the row took the id the
        // server assigned. That id must equal the newest server log's readingId.
        Ui.waitFor("the new entry uploaded", () -> row(home, "Weight") != null
                && ((JournalRowItem) row(home, "Weight").getTag()).getServerId() > 0);
        JSONObject log = serverLogs(account).getJSONObject(0);
        assertEquals(((JournalRowItem) row(home, "Weight").getTag()).getServerId(), log.getLong("readingId"));
        // The value the form saved must equal the server's to within 0.01.
        assertEquals(Double.parseDouble(form.getForm().getReadings().get("WEIGHT").getValue().toString()), serverWeight(log), 0.01);
    }

    @Test
    public void anEntryFromAReminderIsUploadedOnceAfterTheHomeScreenCameBack() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        // the home screen went to the background and came back (another screen was open)
        Instrumentation inst = InstrumentationRegistry.getInstrumentation();
        // The five lifecycle calls run in the order Android uses when a screen comes back from the
        // background. This way, whatever home does on restart and resume has already run before
        // the form saves.
        inst.callActivityOnPause(home);
        inst.callActivityOnStop(home);
        inst.callActivityOnRestart(home);
        inst.callActivityOnStart(home);
        inst.callActivityOnResume(home);
        // a reminder opens the form on its own; its save tells the home screen by broadcast
        FormActivity form = Robolectric.buildActivity(FormActivity.class, new Intent(app, FormActivity.class)
                .putExtra("form_name", "WEIGHT").putExtra("from_reminder", true)).setup().get();
        Ui.waitFor("the weight wheel", () -> form.getForm().getReadings().get("WEIGHT").getView() != null);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.save));
        Ui.waitFor("the entry uploaded", () -> row(home, "Weight") != null && ((JournalRowItem) row(home, "Weight").getTag()).getServerId() > 0);
        // The pause and the wait give any second upload, if one started, time to reach the server
        // before the count of exactly one is checked.
        Thread.sleep(500);
        Ui.waitFor("any other upload", () -> true);
        assertEquals(1, serverLogs(account).length());
    }

    @Test
    public void openAnEntryAndChangeIt() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long id = JournalTest.weight(account, System.currentTimeMillis() - 60000, 170).getLong("readingId");
        HomeActivity home = account.signIn();
        Ui.waitFor("the entry", () -> row(home, "Weight") != null);
        // Tapping the row starts its form, which must load the stored 170.
        row(home, "Weight").performClick();
        FormActivity form = Ui.next(home);
        assertEquals(170, Double.parseDouble(form.getForm().getReadings().get("WEIGHT").getValue().toString()), 0.01);
        saveWeight(home, form, 10);
        // Ten steps of 0.1 lbs take 170 to 171. The readingId check that follows shows the
        // existing log was updated rather than a new one added.
        Ui.waitFor("the update sent", () -> serverWeight(serverLogs(account).getJSONObject(0)) == 171);
        assertEquals(id, serverLogs(account).getJSONObject(0).getLong("readingId"));
    }

    @Test
    public void aMessageEntryOpensItsThread() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // The thread id returned here is the one the opened screen must receive.
        int thread = account.api("messages/insertMessageInfo", new JSONObject().put("content", "Can I skip a dose?")
                .put("receiverIdList", new JSONArray().put(201))).getInt("messageThreadId");
        HomeActivity home = account.signIn();
        MessageActivity messages = Ui.drawer(home, "Messages");
        ExpandableListView list = (ExpandableListView) messages.findViewById(R.id.message_row);
        Ui.waitFor("the message entry", () -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() > 0);
        // The child view at (0, 0) is built from the adapter and clicked directly, so it need not
        // be on screen.
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        Intent opened = shadowOf(messages).getNextStartedActivity();
        assertEquals(MessageWebActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(thread, opened.getIntExtra("messageThreadId", -1));
    }

    @Test
    public void deleteEntriesOfEachKind() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long now = System.currentTimeMillis();
        JournalTest.weight(account, now - 60000, 170);
        // This meal, two minutes ago, lies below the weight from one minute ago, and it is found
        // by the title Lunch.
        account.api("food/createWholeMeal", new JSONObject().put("mealInfo", new JSONObject().put("mealTypeId", 2).put("actualMealTime", JournalTest.at(now - 120000)))
                .put("addedCustomFoodItems", new JSONArray().put(new JSONObject().put("foodName", "Soup").put("energy", 90))));
        HomeActivity home = account.signIn();
        // The titles are handled one after the other: a long click, the confirm dialog's positive
        // button, then a wait until the row is gone. This keeps the latest dialog always belonging
        // to the current row.
        for (String title : new String[] {"Weight", "Lunch"}) {
            Ui.waitFor(title, () -> row(home, title) != null);
            row(home, title).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.waitFor(title + " deleted", () -> row(home, title) == null);
        }
        // Both deletions must have reached the server, so it has no logs left.
        assertEquals(0, serverLogs(account).length());
    }

    @Test
    public void aLocalOnlyEntryIsDeletedOnTheDevice() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        JournalTest.weight(account, System.currentTimeMillis() - 60000, 170);
        HomeActivity home = account.signIn();
        Ui.waitFor("the entry", () -> row(home, "Weight") != null);
        // its upload is pending (as after a failed connection)
        Form entry = Form.getJournalEntry(home, ((JournalRowItem) row(home, "Weight").getTag()).getRowId(), LOG_ENTRY);
        entry.setServerId(-2);
        // The entry is saved again with server id -2 and the journal is refreshed, so the row is
        // redrawn from the changed entry. The wait confirms that the row's tag now holds -2.
        entry.saveEntry(home);
        home.refreshJournal();
        Ui.waitFor("the pending entry", () -> row(home, "Weight") != null && ((JournalRowItem) row(home, "Weight").getTag()).getServerId() == -2);
        row(home, "Weight").performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.waitFor("the entry gone", () -> row(home, "Weight") == null);
        // The server still has its one log, because deleting the entry with server id -2 removed
        // it only on the device.
        assertEquals(1, serverLogs(account).length());
    }

    @Test
    public void likeAnEntry() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long id = JournalTest.weight(account, System.currentTimeMillis() - 60000, 170).getLong("readingId");
        // The user's like is set on the server before sign-in, so the row starts with a count of
        // 1.
        account.api("updateLikeStatus", new JSONObject().put("logId", id).put("likeStatus", true));
        HomeActivity home = account.signIn();
        Ui.waitFor("the liked entry", () -> row(home, "Weight") != null);
        View like = row(home, "Weight").findViewById(R.id.Like);
        assertEquals("1", ((TextView) row(home, "Weight").findViewById(R.id.LikeStatusNumber_with_msg)).getText().toString());
        // The like view is looked up once and kept, and the click turns the like off.
        like.performClick();
        Ui.waitFor("the like taken back", () -> serverLogs(account).getJSONObject(0).getJSONArray("likedUserIds").length() == 0);
        // like.isEnabled() becoming true again is taken as the request being answered; only then
        // is the local entry's like count read.
        Ui.waitFor("the row", () -> like.isEnabled());
        assertEquals(0, Form.getJournalEntryByServerId(home, id, LOG_ENTRY).getNumberOfLikes());
    }

    @Test
    public void unlikeAnEntryThatAProviderLikesToo() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        long id = JournalTest.weight(account, System.currentTimeMillis() - 60000, 170).getLong("readingId");
        account.api("updateLikeStatus", new JSONObject().put("logId", id).put("likeStatus", true));
        // A second liker, 201, is added to the same log in the stub server, so the row shows 2.
        Likes.add(server, account.userId, id, 201);
        HomeActivity home = account.signIn();
        Ui.waitFor("the liked entry", () -> row(home, "Weight") != null);
        View like = row(home, "Weight").findViewById(R.id.Like);
        assertEquals("2", ((TextView) row(home, "Weight").findViewById(R.id.LikeStatusNumber_with_msg)).getText().toString());
        like.performClick();
        Ui.waitFor("the unlike answered", () -> like.isEnabled());
        // Only the user's own id leaves likedUserIds, and 201's like stays.
        assertEquals("[201]", serverLogs(account).getJSONObject(0).getJSONArray("likedUserIds").toString());
    }
}
