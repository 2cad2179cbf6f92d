package com.renmevex.renmevex;

import android.os.AsyncTask;
import android.widget.EditText;

import com.renmevex.renmevex.home.HomeActivity;
import com.renmevex.renmevex.tour.TourActivity;
import com.renmevex.stubserver.Promotions;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** An account on the replacement server, made over HTTP as the sign-up screens would, and signing in through the app. */
public final class TestAccount {
    public static final String PASSWORD = "Secret123";
    private static int sCount;

    public final String userName;
    public final long userId;
    private String token;

    private TestAccount(String userName, long userId) {
        this.userName = userName;
        this.userId = userId;
    }

    /** A new account subscribed to the given program (HEARTWELL is free), or to none when null. */
    public static TestAccount create(String programCode) throws Exception {
        String name = "user" + (++sCount) + "_" + System.nanoTime();
        JSONObject created = post("usermgmt/createConsumer", new JSONObject().put("userName", name)
                .put("password", PASSWORD).put("reTypePassword", PASSWORD).put("email", name + "@mail.example")
                .put("firstName", "Pat").put("lastName", "Lee").put("termsOfServiceAgreed", true), null);
        TestAccount account = new TestAccount(name, created.getLong("userId"));
        if (programCode != null) {
            JSONObject login = post("login", new JSONObject().put("userName", name).put("password", PASSWORD), null)
                    .getJSONObject("userAccountDetails");
            post("programs/subscribeToMultiplePrograms", new JSONObject().put("programCode", programCode)
                    .put("loggedInUserId", account.userId), login.getString("authToken"));
        }
        return account;
    }

    /** A promotion code for the paid program, which this test adds to the running server's data. */
    public static String promoCode(String programCode) {
        return Promotions.add(AppRunner.server(), programCode, "TESTPROMO");
    }

    /** Starts the app, logs in on its login screen and returns the home screen it opens. */
    public HomeActivity signIn() throws Exception {
        TourActivity tour = Robolectric.buildActivity(TourActivity.class).setup().get();
        Ui.waitFor("login form", () -> tour.findViewById(R.id.btn_login) != null);
        ((EditText) tour.findViewById(R.id.et_username)).setText(userName);
        ((EditText) tour.findViewById(R.id.et_password)).setText(PASSWORD);
        tour.findViewById(R.id.btn_login).performClick();
        Ui.waitFor("the home screen", () -> tour.isFinishing());
        return settled(Ui.next(tour));
    }

    /** The home screen once its start-up work is over: that ends by uploading the pending entries, so a test's own
     * entry (or a server change) comes after it, not in the middle. */
    public static HomeActivity settled(HomeActivity home) throws Exception {
        Field pending = HomeActivity.class.getDeclaredField("mUploadPendingTask");
        pending.setAccessible(true);
        Ui.waitFor("the start-up uploads", () -> pending.get(home) != null
                && ((AsyncTask<?, ?, ?>) pending.get(home)).getStatus() == AsyncTask.Status.FINISHED);
        return home;
    }

    /** A POST to the replacement server's webservices, as JSON. */
    public static JSONObject post(String api, JSONObject body, String authToken) throws Exception {
        URL url = new URL("http://127.0.0.1:" + AppRunner.server().port() + "/webservices/" + api);
        HttpURLConnection http = (HttpURLConnection) url.openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        if (authToken != null) {
            http.setRequestProperty("authToken", authToken);
        }
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        String text = bytes.toString("UTF-8");
        if (status >= 400) {
            throw new AssertionError(api + " answered " + status + ": " + text);
        }
        return text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
    }

    /** A POST to the server as this user (a session of its own), for setting up server-side data. */
    public JSONObject api(String api, JSONObject body) throws Exception {
        if (token == null) {
            token = post("login", new JSONObject().put("userName", userName).put("password", PASSWORD), null)
                    .getJSONObject("userAccountDetails").getString("authToken");
        }
        return post(api, body.put("loggedInUserId", userId), token);
    }
}
