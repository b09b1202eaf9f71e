package com.garteria.mobile.newapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/**
 * Starts the stub server for each test and points Request at it; runs the framework's TabHost
 * (RealTabHost) for the main screen.
 */
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public abstract class AppTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        server = StubServer.start();
        System.setProperty("request.base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        System.clearProperty("request.base_url");
        server.stop();
    }

    /** Waits until the activity starts one of the given class, and returns that intent. */
    public static Intent waitForStarted(Activity activity, Class<?> target) {
        Intent[] found = new Intent[1];
        waitUntil(() -> {
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(target.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the main looper until the condition holds, as background requests call back. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
