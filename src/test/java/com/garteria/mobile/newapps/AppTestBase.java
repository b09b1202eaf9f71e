package com.garteria.mobile.newapps;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/**
 * Starts the stub server for each test and points Request at it; runs the framework's TabHost
 * (RealTabHost) for the main screen.
 */
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public abstract class AppTestBase {
    protected StubServer server;
    private final List<ActivityController<AppMainTabActivity>> mOpened = new ArrayList<>();

    @Before
    public void startServer() {
        server = StubServer.start();
        System.setProperty("request.base_url", server.baseUrl());
    }

    @After
    public void stopServer() {
        // Closing the main screens stops the home carousel's threads.
        for (ActivityController<AppMainTabActivity> screen : mOpened) {
            screen.pause().stop().destroy();
        }
        System.clearProperty("request.base_url");
        server.stop();
    }

    /**
     * Signs the stub member in as a good login leaves it (token on the server, session in the
     * app) and opens the main screen with its config loaded.
     */
    protected AppMainTabActivity signIn(String userid) throws JSONException {
        JSONArray members = server.data().getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject user = members.getJSONObject(i).getJSONObject("user");
            if (user.getString("userid").equals(userid)) {
                Helper.Member.keep_profile(RuntimeEnvironment.getApplication(), new JSONObject().put("user", user).toString());
            }
        }
        server.data().getJSONObject("tokens").put("tok-" + userid, userid);
        Helper.Member.keep_token_alive(RuntimeEnvironment.getApplication(), "tok-" + userid);
        ActivityController<AppMainTabActivity> screen = Robolectric.buildActivity(AppMainTabActivity.class).setup();
        mOpened.add(screen);
        waitUntil(() -> screen.get().getMenuConfig() != null);
        return screen.get();
    }

    /** Signs the member in and taps the drawer item tagged with that action. */
    protected AppMainTabActivity openFromDrawer(String userid, String action) throws JSONException {
        AppMainTabActivity activity = signIn(userid);
        View item = activity.findViewById(R.id.ll_menu).findViewWithTag(action);
        waitUntil(() -> item.getVisibility() == View.VISIBLE);
        item.performClick();
        return activity;
    }

    /** Starts the messaging service as the host does and hands it a push message. */
    public static void push(String title, String body, String link) {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("body", body);
        data.put("link", link);
        Robolectric.buildService(PushService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Whether a progress dialog still blocks the screen. */
    public static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** The fragment on top of the main screen's stack. */
    public static Fragment top(AppMainTabActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent);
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
