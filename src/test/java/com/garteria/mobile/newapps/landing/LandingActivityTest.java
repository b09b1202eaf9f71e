package com.garteria.mobile.newapps.landing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.member.LoginActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest extends AppTestBase {
    @Test
    public void splashOpensLoginWhenSignedOut() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNotNull(waitForStarted(activity, LoginActivity.class));
    }

    @Test
    public void signedInLaunchWithDataOpensMainOnProfileAndRegistersPushToken() throws Exception {
        // The server maps tok-a to A120503001, so requests sent with this kept token act as that
        // member. The test below reads the push token from members[0] and expects it to be the
        // same member.
        server.data().getJSONObject("tokens").put("tok-a", "A120503001");
        Helper.Member.keep_token_alive(RuntimeEnvironment.getApplication(), "tok-a");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("garteria://profile"));
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        assertTrue(waitForStarted(activity, AppMainTabActivity.class).getBooleanExtra("profile", false));
        JSONObject member = server.data().getJSONArray("members").getJSONObject(0);
        // The push token is registered by a background request, so the server data is polled
        // rather than checked at once.
        waitUntil(() -> member.optString("push_token").length() > 0);
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), member.optString("push_token"));
    }

    /** Launches with push extras; the notification dialog shows before anything is started. */
    private static LandingActivity launchWithPush() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("title", "停水通知").putExtra("body", "明日停水")
                .putExtra("link", "https://app.portal.example/n/1");
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class, launch).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("停水通知", ((TextView) dialog.findViewById(R.id.tv_notitfy_title)).getText().toString());
        assertEquals("明日停水", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // No intent has been started yet: the landing screen holds back its redirect while the
        // notification dialog is up.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return activity;
    }

    @Test
    public void pushExtrasShowDialogWhoseLinkOpensAndWhoseCloseOrCancelGoesOn() {
        LandingActivity activity = launchWithPush();
        // The neutral button follows the link, and the listener runs once the main looper is
        // idled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the link is started last, over the screen it goes on to
        assertEquals("https://app.portal.example/n/1", shadowOf(activity).getNextStartedActivity().getDataString());
        // A second getNextStartedActivity call gives the earlier intent, the redirect to
        // LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After handing over, the landing activity finishes itself.
        assertTrue(activity.isFinishing());

        activity = launchWithPush();
        // The negative button closes the dialog without opening the link and still leads on to
        // LoginActivity. waitForStarted is used because the redirect is only recorded after the
        // looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNotNull(waitForStarted(activity, LoginActivity.class));

        activity = launchWithPush();
        // A cancel, as from back or a tap outside, takes the same path as the close button.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        assertNotNull(waitForStarted(activity, LoginActivity.class));
    }
}
