package com.renmevex.renmevex.forms;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;
import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.vibrentservice.entitiy.Field;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchI8Test extends AppTest {
    @Test
    public void dump() throws Exception {
        HomeActivity home = TestAccount.create("HEARTWELL").signIn();
        for (String t : new String[]{"Weight", "Strength Training", "Blood Glucose", "Mood Check", "Med & Supplement Dose", "Sleep"}) {
            FormActivity a = FormScreens.open(home, t);
            System.out.println("I8OPEN " + t + " completed=" + a.getForm().isCompleted() + "\n" + Ui.visibleText(a.findViewById(R.id.container)).replace("\n", " | "));
            for (Field x : a.getForm().getReadings().values()) System.out.println("I8R " + t + " " + x.getLabel() + " " + x.getType() + " v=" + x.getValue() + " view=" + (x.getView() == null ? null : x.getView().getClass().getSimpleName()));
            for (Field x : a.getForm().getMeta().values()) System.out.println("I8M " + t + " " + x.getLabel() + " " + x.getType() + " v=" + x.getValue() + " view=" + (x.getView() == null ? null : x.getView().getClass().getSimpleName()));
            Ui.screenshot(a, new File("/tmp/i8shots/n-" + t.replace(' ', '_') + ".png"));
            FormScreens.save(a);
            System.out.println("I8SAVE " + t + " finishing=" + a.isFinishing());
        }
    }
}
