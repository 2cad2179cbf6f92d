package com.renmevex.renmevex;

import android.app.Application;

import com.renmevex.stubserver.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the app's tests: the app as a device starts it (its content provider created with it, which
 * Robolectric otherwise puts off until the first query), talking to the replacement server.
 */
@RunWith(AppRunner.class)
public abstract class AppTest {
    protected Application app;
    protected BackendServer server;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        app.getContentResolver().acquireContentProviderClient("com.renmevex.renmevex").close();
        server = AppRunner.server();
    }
}
