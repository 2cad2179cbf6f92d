package com.renmevex.renmevex.home;

import com.renmevex.renmevex.AppTest;
import com.renmevex.renmevex.R;
import com.renmevex.renmevex.TestAccount;
import com.renmevex.renmevex.Ui;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeExploreTest extends AppTest {
    @Test
    public void explore() throws Exception {
        TestAccount account = TestAccount.create("HEARTWELL");
        String token = TestAccount.post("login", new JSONObject().put("userName", account.userName).put("password", TestAccount.PASSWORD), null)
                .getJSONObject("userAccountDetails").getString("authToken");
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 3600000));
        String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 86400000L));
        System.out.println("X1 " + TestAccount.post("phi/insertReadings", new JSONObject().put("loggedInUserId", account.userId).put("categoryId", 2)
                .put("measurementTimeStamp", now).put("readings", new JSONArray().put(new JSONObject().put("readingType", "WEIGHT").put("unit", "lbs").put("readingValue", 180))), token));
        System.out.println("X2 " + TestAccount.post("phi/insertReadings", new JSONObject().put("loggedInUserId", account.userId).put("categoryId", 1)
                .put("measurementTimeStamp", yesterday).put("readings", new JSONArray().put(new JSONObject().put("readingType", "SYSTOLIC").put("unit", "mmHg").put("readingValue", 120))
                        .put(new JSONObject().put("readingType", "DIASTOLIC").put("unit", "mmHg").put("readingValue", 80))), token));
        HomeActivity home = account.signIn();
        for (int i = 0; i < 5; i++) { Thread.sleep(1000); Ui.waitFor("x", () -> true); }
        System.out.println("X3 load_more " + home.findViewById(R.id.load_more));
        System.out.println("X4 TEXT:\n" + Ui.visibleText(home.getWindow().getDecorView()));
        Ui.screenshot(home, new File("target/explore-home.png"));
        android.view.View d = home.getWindow().getDecorView();
        System.out.println("X5 shown " + d.isShown() + " parent " + d.getParent() + " vis " + d.getVisibility() + " journal shown " + home.findViewById(R.id.journal).isShown());
        java.lang.reflect.Field f = HomeActivity.class.getDeclaredField("mLoadMoreBtn"); f.setAccessible(true);
        System.out.println("X6 loadMore field " + f.get(null));
        System.out.println("X7 categories " + com.renmevex.renmevex.trackers.TrackerManager.getInstance(home).getCategoryList());
        System.out.println("X8 badges " + com.renmevex.renmevex.trackers.TrackerManager.getInstance(home).getBadges());
        android.widget.ListView drawer = (android.widget.ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) System.out.println("X9 drawer " + drawer.getAdapter().getItem(i));
        System.out.println("X10 cms " + HomeActivity.getContentHtml());
        for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogs()) if (li.type >= android.util.Log.WARN || li.throwable != null) System.out.println("XL " + li.tag + " " + li.msg + " " + li.throwable);
    }
}
