package com.renmevex.renmevex;

import com.renmevex.stubserver.BackendServer;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with the replacement server started once for the test JVM on a free loopback port and the
 * app pointed at it (renmevex.host, renmevex.scheme) before any of the app's classes load. The server's
 * classes are shared with the tests' sandbox, so a test reaches the same server object. Each test gets a
 * sandbox of its own, so the app starts as in a new process: its static state doesn't outlive a test.
 */
public class AppRunner extends RobolectricTestRunner {
    private static BackendServer server;

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        server();
    }

    public static synchronized BackendServer server() {
        if (server == null) {
            server = BackendServer.start(0);
            System.setProperty("renmevex.host", "127.0.0.1:" + server.port());
            System.setProperty("renmevex.scheme", "http");
        }
        return server;
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(org.junit.runners.model.FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.renmevex.stubserver")
                .doNotAcquireClass(AppRunner.class.getName())
                .doNotAcquireClass("sandbox.of." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
