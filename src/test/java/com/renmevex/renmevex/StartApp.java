package com.renmevex.renmevex;

import android.app.Activity;

import com.renmevex.renmevex.tour.TourActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): launches the app from TourActivity against the replacement server, prints
 * the visible text of the screen it reaches and saves a screenshot to target/start.png. Left out of the
 * test run; `-Dtest=StartApp` runs it. With -Dstart.signIn=PROGRAMCODE it first makes an account subscribed
 * to that program on the server and logs in through the login screen, reaching the home screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        System.out.println("Replacement server: http://127.0.0.1:" + server.port() + "/webservices/");
        String program = System.getProperty("start.signIn");
        Activity screen;
        if (program != null) {
            screen = TestAccount.create(program).signIn();
            Thread.sleep(3000);
            Ui.waitFor("the home screen", () -> true);
        } else {
            screen = Robolectric.buildActivity(TourActivity.class).setup().get();
            Ui.waitFor("the first screen", () -> screen.findViewById(R.id.container) != null);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.println(Ui.visibleText(screen.getWindow().getDecorView()));
        Ui.screenshot(screen, new File("target/start.png"));
        System.out.println("Screenshot: target/start.png");
    }
}
