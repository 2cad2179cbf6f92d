/*
 * Signs a test account in, reads its unread notification count from the server's API, and checks
 * that the home screen's left drawer shows that count and the latest notification under the
 * Notifications row. It then taps every drawer row in order and checks the screen each one starts.
 * The row helper turns one drawer row into text, which the assertions compare and which labels
 * each failure.
 */
package com.renmevex.renmevex.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.ble.ui.DeviceListActivity;
import com.renmevex.renmevex.journalfilters.MenuLogListFilters;
import com.renmevex.renmevex.leftmenuitems.ContentPanelActivity;
import com.renmevex.renmevex.leftmenuitems.ProgramActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderListActivity;
import com.renmevex.renmevex.leftmenuitems.SupportActivity;
import com.renmevex.renmevex.messaging.MessageActivity;
import com.renmevex.renmevex.profile.ProfileActivity;
import com.renmevex.renmevex.trackers.TrackerActivity;
import com.renmevex.renmevex.trackers.fragments.NotificationActivity;
import com.renmevex.renmevex.trends.TrendsActivity;

import org.json.JSONObject;
import org.junit.Test;

/** The home screen's drawer: its rows, their screens, and the unread notifications. */
public class HomeDrawerTest extends AppTest {

    @Test
    public void drawerRowsOpenTheirScreensAndNotificationsShowUnreadOnes() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        // The count is read from the server before sign-in so that the drawer's label can be
        // matched against it. Position 1 is the Notifications row and position 2 is Messages.
        int unread = account.api("notification/getTotalUnreadSystemBadgeCount", new JSONObject()).getInt("unreadNotificationCount");
        HomeActivity home = account.signIn();
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        // The count only appears once the drawer has loaded it, so this waits rather than
        // asserting at once. The check after it needs the last sub-menu pair to be this
        // notification's text, followed by an age in minutes or seconds.
        Ui.waitFor("the unread notifications", () -> row(drawer, 1).contains("Notifications (" + unread + ")"));
        // the three most recent, each with its age
        assertTrue(row(drawer, 1), row(drawer, 1).matches("(?s).*\nYour care team set up the tracker Weekly Workout\n\\d+ (min|seconds)\\. ago\n"));
        assertEquals("Messages\n", row(drawer, 2));

        // The screens are listed in drawer order, so index i is the activity expected from
        // position i. A new or moved drawer row must be added here at the same index.
        Class<?>[] screens = {ProfileActivity.class, NotificationActivity.class, MessageActivity.class, ProviderListActivity.class,
                ProgramActivity.class, TrackerActivity.class, TrendsActivity.class, MenuLogListFilters.class, DeviceListActivity.class,
                ContentPanelActivity.class, SupportActivity.class};
        for (int i = 0; i < screens.length; i++) {
            // Each click gets a freshly built view for position i and passes i as both position
            // and id. getNextStartedActivity removes the intent it returns, so each pass sees only
            // the screen it just started. The row's text is the failure message.
            drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
            assertEquals(row(drawer, i), screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The text of the drawer's row, as it draws it. */
    public static String row(ListView drawer, int position) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        // For example, a row with its sub-menu hidden gives "Messages\n". With the sub-menu shown,
        // six more lines follow, a text then a time for each of three items, and each line ends in
        // a newline.
        StringBuilder text = new StringBuilder(((TextView) row.findViewById(R.id.left_item_text)).getText() + "\n");
        if (row.findViewById(R.id.left_navigation_sub_menu).getVisibility() == View.VISIBLE) {
            for (int id : new int[] {R.id.sub_menu_text_1, R.id.sub_menu_time_1, R.id.sub_menu_text_2, R.id.sub_menu_time_2,
                    R.id.sub_menu_text_3, R.id.sub_menu_time_3}) {
                text.append(((TextView) row.findViewById(id)).getText()).append('\n');
            }
        }
        return text.toString();
    }
}
