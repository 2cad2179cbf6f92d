package com.renmevex.renmevex.forms;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchI8Test extends AppTest {
    @Test
    public void dump() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName).put("password", TestAccount.PASSWORD), null).getJSONObject("userAccountDetails").getString("authToken");
        TestAccount.post("programs/subscribeToMultiplePrograms", new JSONObject().put("programCode", "QUITWELL").put("loggedInUserId", account.userId)
                .put("paymentDetails", new JSONObject().put("promotionCode", "QUITFREE")), token);
        HomeActivity home = account.signIn();
        for (String t : new String[]{"Smoking", "Urge", "Workout", "Wound Dressing", "Symptoms", "Symptom Check", "Craving Diary"}) {
            try {
            FormActivity a = FormScreens.open(home, t);
            System.out.println("I8OPEN " + t + " " + a.getForm().getName() + " completed=" + a.getForm().isCompleted() + "\n" + Ui.visibleText(a.findViewById(R.id.container)).replace("\n", " | "));
            for (Field x : a.getForm().getReadings().values()) System.out.println("I8R " + t + " " + x.getLabel() + " " + x.getType() + " v=" + x.getValue() + " req=" + x.isRequired() + " opts=" + x.getOptions());
            for (Field x : a.getForm().getMeta().values()) System.out.println("I8M " + t + " " + x.getLabel() + " " + x.getType() + " v=" + x.getValue() + " req=" + x.isRequired() + " opts=" + x.getOptions());
            Ui.screenshot(a, new File("/tmp/i8shots/q-" + t.replace(' ', '_') + ".png"));
            FormScreens.save(a);
            System.out.println("I8SAVE " + t + " finishing=" + a.isFinishing());
            } catch (Throwable e) { System.out.println("I8FAIL " + t + " " + e); }
        }
    }
}
