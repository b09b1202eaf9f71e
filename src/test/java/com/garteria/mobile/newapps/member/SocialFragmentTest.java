/*
 * Robolectric test that signs a member in, opens the social-account screen through
 * WebPagesTest.open, and unbinds and rebinds Facebook and binds Google. Each provider sign-in is
 * faked by answerSignIn, which takes the activity started for a result and feeds back an OK result
 * with id and name extras. After each click the test polls the stored member profile with
 * waitUntil and only then checks the buttons and labels. The run ends by clearing the member and
 * signing in on LoginActivity with the Google id bound earlier.
 */
package com.garteria.mobile.newapps.member;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.web.WebPagesTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SocialFragmentTest extends AppTestBase {

    /** Answers the sign-in the activity started for a result, as the sign-in service would. */
    private static void answerSignIn(Activity activity, String action, String id, String name) {
        // Consumes the next activity started for a result, so each call must follow exactly one
        // click that starts a sign-in. If nothing was started, started is null and the next line
        // throws.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, started.intent.getAction());
        // The result goes back to the activity's onActivityResult with the request code of the
        // intent it started, as a provider's answer would.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("id", id).putExtra("name", name));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads from the "user" object of the persisted profile, so the assertions check what was
     * saved and not only what the screen shows.
     */
    private static String stored(Activity activity, String key) {
        return Helper.Member.profile(activity).object("user").string(key);
    }

    @Test
    public void bindsAndUnbindsAccountsAndABoundIdSignsIn() throws Exception {
        // This member starts with Facebook bound and Google unbound, as the first assertions show.
        AppMainTabActivity main = signIn("B070301002");
        View view = WebPagesTest.open(main, "社群帳號連結", SocialFragment.class).getView();
        assertEquals("林美華", text(view, R.id.tv_fb_account));
        assertEquals(View.VISIBLE, view.findViewById(R.id.tv_fb_account).getVisibility());
        assertEquals("解除", text(view, R.id.btn_facebook_login));
        assertEquals("綁定", text(view, R.id.btn_google_login));

        // Clicking a bound button unbinds it straight away with no sign-in, and the stored fb_id
        // becomes empty.
        view.findViewById(R.id.btn_facebook_login).performClick();
        waitUntil(() -> "".equals(stored(main, "fb_id")));
        assertEquals("綁定", text(view, R.id.btn_facebook_login));
        assertEquals("", text(view, R.id.tv_fb_account));

        // With nothing bound, the same button now starts a Facebook sign-in.
        view.findViewById(R.id.btn_facebook_login).performClick();
        answerSignIn(main, com.facebook.login.LoginManager.ACTION_SIGN_IN, "fb-30003", "Mei FB");
        waitUntil(() -> "fb-30003".equals(stored(main, "fb_id")));
        assertEquals("Mei FB", stored(main, "fb_name"));
        assertEquals("解除", text(view, R.id.btn_facebook_login));

        view.findViewById(R.id.btn_google_login).performClick();
        answerSignIn(main, com.google.android.gms.auth.api.signin.GoogleSignInClient.ACTION_SIGN_IN, "g-20002", "Mei G");
        waitUntil(() -> "g-20002".equals(stored(main, "google_id")));
        assertEquals("Mei G", stored(main, "google_name"));
        assertEquals("解除", text(view, R.id.btn_google_login));
        assertEquals("Mei G", text(view, R.id.tv_google_account));

        // Clearing the stored member makes LoginActivity start signed out. A Google answer with
        // the id bound above then leads to the main screen with this member's userid, which shows
        // the login looks up that binding.
        Helper.Member.clean(main);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_google_login).performClick();
        answerSignIn(login, com.google.android.gms.auth.api.signin.GoogleSignInClient.ACTION_SIGN_IN, "g-20002", "Mei G");
        waitForStarted(login, AppMainTabActivity.class);
        assertEquals("B070301002", stored(login, "userid"));
    }
}
