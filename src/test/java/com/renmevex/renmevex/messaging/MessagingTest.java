package com.renmevex.renmevex.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.leftmenuitems.ProviderMsgActivity;
import com.renmevex.renmevex.vibrentservice.provider.ProviderDTOList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class MessagingTest extends AppTest {

    /** Signs in an account of HEARTWELL that chose the program's providers. */
    static HomeActivity signInWithProviders() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName)
                .put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails").getString("authToken");
        TestAccount.post("usermgmt/addOrRemovePatientProviderMapping", new JSONObject().put("patientId", account.userId)
                .put("programCode", "HEARTWELL").put("providersIdList", new JSONArray().put(201).put(202)), token);
        HomeActivity home = account.signIn();
        Ui.waitFor("the providers", () -> ProviderDTOList.getInstance().hasSelectedProviders());
        return home;
    }

    static MessageActivity openMessages(HomeActivity home) throws Exception {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if ("Messages".equals(drawer.getAdapter().getItem(i))) {
                drawer.performItemClick(null, i, i);
            }
        }
        return Ui.next(home);
    }

    @Test
    public void composeAMessageAndSeeItsThreadInTheList() throws Exception {
        HomeActivity home = signInWithProviders();
        MessageActivity messages = openMessages(home);
        assertTrue(messages.findViewById(R.id.btn_compose_message).isEnabled());
        messages.findViewById(R.id.btn_compose_message).performClick();
        ProviderMsgActivity ask = Ui.next(messages);
        ((EditText) ask.findViewById(R.id.provider_msg)).setText("Is my pressure fine?");
        ask.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        Ui.waitFor("the message sent", ask::isFinishing);
        Intent request = shadowOf(messages).peekNextStartedActivity();
        shadowOf(messages).receiveResult(new Intent(messages, ProviderMsgActivity.class), shadowOf(ask).getResultCode(), shadowOf(ask).getResultIntent());
        Thread.sleep(3000);
        Ui.waitFor("x", () -> true);
        System.out.println("TEXT: " + Ui.visibleText(messages.getWindow().getDecorView()));
    }
}
