/*
 * Tests messaging with providers against the test server. Each test first sets up an account, its
 * providers and any message threads through API calls, then signs in. It then drives the message
 * list, one thread's web page and reply box, or the ask screen reached from a journal entry.
 * Threads are written on the server by send, which records the new thread's id in lastThread for
 * later replies and lookups. open and back stand in for screen changes: they pause, resume and
 * pass results in Android's order. Most checks poll visible text or server answers with Ui.waitFor
 * because loading is asynchronous.
 */
package com.renmevex.renmevex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.home.HomeDrawerTest;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.leftmenuitems.WebPages;
import com.renmevex.renmevex.leftmenuitems.fragments.WebViewFragment;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Messages with the providers: the message list, a thread, and asking a provider. */
public class MessagingTest extends AppTest {
    /**
     * Set by signIn or by the test itself; send and the api calls use it, so it must be assigned
     * before either runs.
     */
    private TestAccount account;
    /**
     * Thread id from the latest send. When several threads are sent in the loop, this is the last
     * one sent, which has the oldest timestamp.
     */
    private int lastThread;

    /** Signs in a HEARTWELL account that chose the program's providers and wrote the given number of threads on the web. */
    private HomeActivity signIn(int threads) throws Exception {
        account = TestAccount.create("HEARTWELL");
        // Maps the patient to providers 201 and 202 before sign-in, so the app finds selected
        // providers when it loads.
        account.api("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("patientId", account.userId)
                .put("programCode", "HEARTWELL").put("providersIdList", new JSONArray().put(201).put(202)));
        for (int i = 0; i < threads; i++) {
            // Each thread is dated one minute before the previous one: with 21 threads, Question 0
            // is now and Question 20 is 20 minutes earlier.
            send("Question " + i, System.currentTimeMillis() - i * 60000L);
        }
        HomeActivity home = account.signIn();
        // The providers load after sign-in, and the tests need them in place before they compose
        // or read messages.
        Ui.waitFor("the providers", () -> ProviderDTOList.getInstance().hasSelectedProviders());
        return home;
    }

    /** A new thread to provider 201, written elsewhere (the web portal). */
    private void send(String text, long when) throws Exception {
        // The server answers with the new thread's id, which is kept for replies and lookups; the
        // timestamp is formatted in the default time zone.
        lastThread = account.api("messages/insertMessageInfo", new JSONObject().put("content", text)
                .put("recordedTimestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(when)))
                .put("receiverIdList", new JSONArray().put(201))).getInt("messageThreadId");
    }

    private static String text(Activity activity) {
        // Reads Ui.visibleText over the whole window, so the checks can match text that runs
        // across headers and rows.
        return Ui.visibleText(activity.getWindow().getDecorView());
    }

    private static int rows(MessageActivity messages) {
        ExpandableListView list = (ExpandableListView) messages.findViewById(R.id.message_row);
        // Sums the children of every group, so the count is of thread rows and leaves out the
        // group headers.
        int n = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            n += list.getExpandableListAdapter().getChildrenCount(g);
        }
        return n;
    }

    /** The first shown view with the given id under the root. */
    private static View find(View root, int id) {
        // Searches depth-first, parent before children. A view with the id that is not shown is
        // skipped, but its children are still searched.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no shown view in the tree has the id.
        return null;
    }

    /** Opens the screen that the given one started, which goes to the background, as Android would. */
    private static <T extends Activity> T open(Activity from) throws Exception {
        // Pausing first follows Android, where the starting screen is paused before the started
        // one runs; Ui.next then returns the started activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        return Ui.next(from);
    }

    /** Back from a finished screen, with its result, to the one that started it for that result. */
    private static void back(Activity from, Activity to) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        // The intent only names the finished screen's class; the result code and data are the ones
        // the finished screen set.
        shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        // The caller is resumed only after it has the result, the order Android uses when a screen
        // returns.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
    }

    @Test
    public void theListShowsThreadsTakesANewOneAndReloadsOnANewEntry() throws Exception {
        HomeActivity home = signIn(0);
        MessageActivity messages = Ui.drawer(home, "Messages");
        assertTrue(messages.findViewById(R.id.btn_compose_message).isEnabled());
        messages.findViewById(R.id.btn_compose_message).performClick();
        ProviderMsgActivity ask = open(messages);
        ((EditText) ask.findViewById(R.id.provider_msg)).setText("Is my pressure fine?");
        ask.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Sending is asynchronous, and the screen finishes only once the send is done.
        Ui.waitFor("the message sent", ask::isFinishing);
        back(ask, messages);
        // The new thread is listed under its provider with the date Today.
        Ui.waitFor("the new thread", () -> text(messages).contains("Pat Lee\nToday"));
        // The count line shows 0 unread and 1 read, so the user's own thread counts as read.
        assertTrue(text(messages), text(messages).contains("0 unread, \n1 read\nPat Lee\nToday"));
        assertTrue(text(messages).contains("Is my pressure fine?"));

        // a thread written on the web reaches the open list when the journal is refreshed
        send("Sent from the web", System.currentTimeMillis());
        // The refresh broadcast makes the open list reload, so the thread written elsewhere shows
        // without leaving the screen.
        app.sendBroadcast(new Intent("com.renmevex.renmevex.REFRESH_JOURNAL"));
        Ui.waitFor("the reloaded list", () -> text(messages).contains("Sent from the web"));
        // Two rows: the thread asked from the app and the one sent from outside it.
        assertEquals(2, rows(messages));
    }

    @Test
    public void loadMoreShowsWithAFullPageAndAppendsTheNextPage() throws Exception {
        // 21 threads is one more than the 20-row first page the test waits for, so one thread is
        // left for the next page.
        HomeActivity home = signIn(21);
        MessageActivity messages = Ui.drawer(home, "Messages");
        View loadMore = messages.findViewById(R.id.load_more);
        Ui.waitFor("the first page", () -> rows(messages) == 20);
        // Load more is shown because the first page came back full.
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        Ui.waitFor("the next page", () -> rows(messages) == 21);
        // The second page held only one thread, less than a full page, so Load more is hidden.
        assertEquals(View.GONE, loadMore.getVisibility());
    }

    @Test
    public void aThreadShowsTheCareTeamsAnswerAndSendsAReply() throws Exception {
        HomeActivity home = signIn(1);
        // the provider answers on the providers' portal: the drawer counts it once the home screen refreshes
        TestAccount.post("messages/replyAsProvider", new JSONObject().put("providerId", 201).put("messageThreadId", lastThread)
                .put("content", "Your numbers look fine"), null);
        // Calling onRefreshStarted with null refreshes the home screen as a pull would, which
        // updates the drawer's unread count.
        home.onRefreshStarted(null);
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // Row 2 of the drawer is Messages; its text starts with the unread count in brackets,
        // followed by the latest answer.
        Ui.waitFor("the unread answer", () -> HomeDrawerTest.row(drawer, 2).startsWith("Messages (1)\nYour numbers look fine\n"));
        MessageActivity messages = Ui.drawer(home, "Messages");
        // find skips hidden views, so this waits until a thread row is actually shown.
        Ui.waitFor("the thread", () -> find(messages.findViewById(R.id.message_row), R.id.provider_message_details) != null);
        // The provider's answer counts as unread, while the user's question counts as read.
        assertTrue(text(messages), text(messages).contains("1 unread, \n1 read\nAnna Keller"));
        find(messages.findViewById(R.id.message_row), R.id.provider_message_details).performClick();
        MessageWebActivity thread = Ui.next(messages);
        // The fragment and its WebView appear only after the activity starts, so the test polls
        // for both before using them.
        Ui.waitFor("the thread's page", () -> thread.webViewFragment != null && thread.webViewFragment.getWebView() != null);
        WebViewFragment page = thread.webViewFragment;
        String url = shadowOf(page.getWebView()).getLastLoadedUrl();
        // The page loads the thread by its id; the trailing & keeps a longer id that starts with
        // the same digits from matching.
        assertTrue(url, url.contains("/portal/getMessageInfoForClientApp?") && url.contains("messageThreadId=" + lastThread + "&"));
        assertTrue(WebPages.shown(page.getWebView()).contains("Anna Keller, "));

        EditText reply = (EditText) thread.findViewById(R.id.msg_text);
        // Text of only spaces is not sent, so the box stays enabled, as the next check shows.
        reply.setText("  ");
        thread.findViewById(R.id.btn_send_msg).performClick();
        assertTrue(reply.isEnabled());
        reply.setText("Thank you");
        thread.findViewById(R.id.btn_send_msg).performClick();
        // After a reply the screen swaps in a new web fragment, so a fragment other than the old
        // one marks the send as done.
        Ui.waitFor("the reply sent", () -> thread.webViewFragment != page);
        assertEquals("", reply.getText().toString());
        assertTrue(reply.isEnabled());
        JSONArray sent = account.api("messages/getMessageInfo", new JSONObject().put("messageInfoId", lastThread)).getJSONArray("messages");
        // Three messages, with the reply last: the question, the provider's answer and this reply.
        assertEquals(3, sent.length());
        assertEquals("Thank you", sent.getJSONObject(2).getString("content"));
        // The reply goes to provider 201, who wrote the answer.
        assertEquals(201, sent.getJSONObject(2).getJSONArray("receiverOutDTO").getJSONObject(0).getInt("receiverId"));
        // the page opened the answer: it no longer counts
        home.onRefreshStarted(null);
        // The row text is now exactly Messages and a line break, with no count and no preview.
        Ui.waitFor("the answer read", () -> HomeDrawerTest.row(drawer, 2).equals("Messages\n"));
    }

    @Test
    public void askAProviderAboutAJournalEntry() throws Exception {
        account = TestAccount.create("HEARTWELL");
        account.api("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("patientId", account.userId)
                .put("programCode", "HEARTWELL").put("providersIdList", new JSONArray().put(201)));
        // The reading is inserted on the server before sign-in, so the journal loads it with this
        // log id as its server id.
        long logId = account.api("phi/insertReadings", new JSONObject().put("categoryId", 2).put("readings", new JSONArray()
                .put(new JSONObject().put("readingType", "WEIGHT").put("unit", "lbs").put("readingValue", 160)))).getLong("readingId");
        HomeActivity home = account.signIn();
        // The comments control belongs to the journal row and is shown only once the entry has
        // loaded.
        Ui.waitFor("the entry", () -> find(home.findViewById(R.id.journal), R.id.comments) != null);
        find(home.findViewById(R.id.journal), R.id.comments).performClick();
        ProviderMsgActivity ask = Ui.next(home);
        // Only provider 201 is mapped in this test, so the ask screen shows that provider.
        assertTrue(text(ask), text(ask).contains("Anna Keller"));
        ((EditText) ask.findViewById(R.id.provider_msg)).setText("Is this weight fine?");
        ask.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Ui.waitFor("the message sent", ask::isFinishing);
        // The local entry is found by the server's log id, and it now holds the id of the thread
        // the message opened.
        Form entry = Form.getJournalEntryByServerId(app, logId, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"));
        JSONObject thread = account.api("messages/getMessageInfo", new JSONObject().put("messageInfoId", entry.getMessageThreadId()));
        assertEquals("Is this weight fine?", thread.getJSONArray("messages").getJSONObject(0).getString("content"));
        // The server's count for this log is 1, matching the single message just sent.
        assertEquals(1, account.api("messages/getMessageUnreadCount", new JSONObject().put("logId", logId)).getInt("totalCount"));
    }
}
