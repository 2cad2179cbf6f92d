package com.renmevex.renmevex.forms;

import android.content.Intent;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Form;
import com.renmevex.renmevex.vibrentservice.entitiy.FormCategory;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class ScratchI8Test extends AppTest {
    @Test
    public void dump() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        HomeActivity home = account.signIn();
        List<Form> forms = Form.findFormsByCategory(home, FormCategory.getCategoryFromName("LOG_ENTRY_FORM"), false);
        for (Form f : forms) {
            System.out.println("I8FORM " + f.getName() + " / " + f.getTitle() + " type " + f.getType().getTypeId() + " id " + f.getFormId());
        }
        for (Form f : forms) {
            try {
                Intent i = new Intent(home, FormActivity.class).putExtra("form_name", f.getName());
                FormActivity a = Robolectric.buildActivity(FormActivity.class, i).setup().get();
                Ui.waitFor("idle", () -> true);
                System.out.println("I8OPEN " + f.getName() + " finishing=" + a.isFinishing() + "\n" + Ui.visibleText(a.getWindow().getDecorView()).replace("\n", " | "));
            } catch (Throwable t) {
                System.out.println("I8FAIL " + f.getName() + " " + t);
                t.printStackTrace(System.out);
            }
        }
    }
}
