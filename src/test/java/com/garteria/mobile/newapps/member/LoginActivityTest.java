/*
 * Tests the login screen against the stub server. Cases cover the community picker, account login
 * with its local checks and the server's reasons, activation, choosing among several houses and
 * the forced password change. They also cover social sign-in results, config failing after a good
 * answer, forgot password and forgot account, remote update dialogs, and push dialogs. Most tests
 * start with openOn, which can keep a case id before the activity is built and waits for the info
 * text that marks config as loaded. Alerts are awaited and closed with alerted, dialog buttons go
 * through press so their listeners run, and the signed-in member is read back from the kept
 * profile.
 */
package com.garteria.mobile.newapps.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.WebViewActivity;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {
    /** The login screen once config has listed the communities (and preselected a kept case). */
    private static LoginActivity open(ActivityController<LoginActivity> controller) {
        // setup runs create through resume, and the info text fills only after the config request
        // has answered.
        LoginActivity login = controller.setup().get();
        TextView info = login.findViewById(R.id.btn_other_info);
        waitUntil(() -> info.getText().length() > 0);
        return login;
    }

    private static LoginActivity openOn(String keptCaseId) {
        // The case id has to be kept before the activity is built so the screen can preselect it
        // when created. A null argument leaves any kept value as it is.
        if (keptCaseId != null) Helper.Member.keep_caseid(RuntimeEnvironment.getApplication(), keptCaseId);
        return open(Robolectric.buildActivity(LoginActivity.class));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The text is set in one step, and listeners added with addTextChangedListener still see the
     * change, which is how the picker's search reacts.
     */
    private static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    private static void signIn(LoginActivity login, String account, String password) {
        ((TextView) login.findViewById(R.id.et_account)).setText(account);
        ((TextView) login.findViewById(R.id.et_password)).setText(password);
        // Clicking login runs the field checks and sends the request. The outcome is read later
        // through alerted or waitForStarted.
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Waits for an alert with this message, then closes it as its button would. */
    private static void alerted(String message) {
        // A one-element array lets the lambda pass the matched dialog out of waitUntil.
        AlertDialog[] found = new AlertDialog[1];
        // Only a showing dialog with exactly this message counts, so an older alert with another
        // text is not mistaken for the new one. A null message compares as the text null.
        waitUntil(() -> (found[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && found[0].isShowing()
                && message.equals(String.valueOf(shadowOf(found[0]).getMessage())));
        press(found[0], DialogInterface.BUTTON_NEUTRAL);
    }

    /** Presses a dialog button; its listener runs from the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CastDialog pick(LoginActivity login, String filter) {
        // btn_case opens the picker, and since that is the last dialog shown, getLatestDialog
        // returns it.
        login.findViewById(R.id.btn_case).performClick();
        CastDialog picker = (CastDialog) ShadowDialog.getLatestDialog();
        type(picker, R.id.search_view, filter);
        // Fewer than 4 rows is taken as the sign that the typed filter has been applied.
        waitUntil(() -> ((ListView) picker.findViewById(R.id.lv_cast)).getCount() < 4);
        return picker;
    }

    private static void choose(CastDialog picker, int row) {
        // The shadow's performItemClick clicks the row as a tap would, firing the list's item
        // listener, and btn_ok then confirms the choice.
        shadowOf((ListView) picker.findViewById(R.id.lv_cast)).performItemClick(row);
        picker.findViewById(R.id.btn_ok).performClick();
    }

    private JSONObject member(String userid) throws Exception {
        // Members are searched one by one on user.userid; an unknown id fails the test with an
        // AssertionError naming it.
        for (int i = 0; i < server.data().getJSONArray("members").length(); i++) {
            JSONObject m = server.data().getJSONArray("members").getJSONObject(i);
            if (m.getJSONObject("user").getString("userid").equals(userid)) return m;
        }
        throw new AssertionError(userid);
    }

    private static String signedInUser() {
        // The user id comes from the profile the app kept, not from the server, so it shows whom
        // the app treats as signed in.
        return Helper.Member.profile(RuntimeEnvironment.getApplication()).object("user").string("userid");
    }

    @Test
    public void pickerFiltersCommunitiesByNameAndFillsCase() {
        LoginActivity login = openOn(null);
        // The filter ㄧ品 leaves two communities, with 晨曦一品 first.
        ListView rows = pick(login, "ㄧ品").findViewById(R.id.lv_cast);
        assertEquals(2, rows.getCount());
        assertEquals("晨曦一品", ((WJSON) rows.getItemAtPosition(0)).string("ac_name"));
        CastDialog picker = (CastDialog) ShadowDialog.getLatestDialog();
        // Narrowing the search to 天 leaves one row, which choose writes into the case field.
        type(picker, R.id.search_view, "天");
        waitUntil(() -> rows.getCount() == 1);
        choose(picker, 0);
        assertEquals("晨曦天匯", text(login.getWindow().getDecorView(), R.id.et_case));

        // A search that matches nothing keeps the previous rows; a tap picks the row shown.
        CastDialog again = pick(login, "ㄧ品");
        ListView kept = again.findViewById(R.id.lv_cast);
        type(again, R.id.search_view, "ㄧ品x");
        // Running the adapter's filter again with the same text reports through its FilterListener
        // when done, so the wait below knows the no-match text has been processed.
        boolean[] filtered = new boolean[1];
        ((Filterable) kept.getAdapter()).getFilter().filter("ㄧ品x", count -> filtered[0] = true);
        waitUntil(() -> filtered[0]);
        // The rows from the earlier ㄧ品 search remain, and index 1 is 一品苑.
        assertEquals("一品苑", ((WJSON) kept.getItemAtPosition(1)).string("ac_name"));
        choose(again, 1);
        assertEquals("一品苑", text(login.getWindow().getDecorView(), R.id.et_case));
    }

    @Test
    public void accountLoginAlertsEachEmptyFieldThenTheServersReason() {
        LoginActivity login = openOn(null);
        // Empty fields are checked in order: case, then account, then password. Each alert names
        // the first check that fails, so the test fills one more field each round.
        signIn(login, "", "");
        alerted(login.getString(R.string.please_check_your_case));
        // Choosing the first 花園 match fills the case so that the next check is reached.
        choose(pick(login, "花園"), 0);
        signIn(login, "", "");
        alerted(login.getString(R.string.please_check_your_mail_format));
        signIn(login, "a120503", "");
        alerted(login.getString(R.string.please_check_your_pwd_format));
        signIn(login, "a120503", "wrong");
        // With every field filled, the alert shows the server's own reason text, and no session is
        // kept.
        alerted("帳號或密碼錯誤");
        assertFalse(Helper.Member.is_login(login));
    }

    @Test
    public void accountToActivateIsSentToItsPage() {
        // C03 is kept as the case, and the server answers this account's login by asking for
        // activation.
        LoginActivity login = openOn("C03");
        signIn(login, "c030101", "pass5555");
        alerted("帳號尚未啟用，請至網頁完成啟用");
        // After the alert, the activation page is started as a data URI and the login screen
        // finishes.
        assertEquals("https://app.portal.example/#/activate", shadowOf(login).getNextStartedActivity().getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void goodLoginKeepsSessionRegistersPushTokenAndOpensMain() throws Exception {
        LoginActivity login = openOn("A12");
        signIn(login, "a120503", "pass1234");
        waitForStarted(login, AppMainTabActivity.class);
        // The kept token must be one the server issued and mapped to the member's userid. The
        // account and the case id are kept alongside it.
        assertEquals("A120503001", server.data().getJSONObject("tokens").getString(Helper.Member.token(login)));
        assertEquals("A120503001", signedInUser());
        assertEquals("a120503", Helper.Member.get_account(login));
        assertEquals("A12", Helper.Member.get_caseid(login));
        JSONObject member = member("A120503001");
        // The push token is posted in the background after login, so it is polled.
        waitUntil(() -> member.optString("push_token").length() > 0);
    }

    @Test
    public void memberWithSeveralHousesChoosesOne() {
        LoginActivity login = openOn("A12");
        signIn(login, "chen", "pass4444");
        // A member with several houses gets a list alert with two rows. Choosing row 1 and
        // pressing positive signs in as the second house's user, B071205005.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() == 2);
        AlertDialog houses = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(houses.getListView()).performItemClick(1);
        press(houses, DialogInterface.BUTTON_POSITIVE);
        waitForStarted(login, AppMainTabActivity.class);
        assertEquals("B071205005", signedInUser());
    }

    @Test
    public void needChpwdChecksTheNewPasswordAndChangesIt() {
        LoginActivity login = openOn("A12");
        signIn(login, "a120801", "temp0000");
        // The change-password dialog is found by waiting until the latest dialog has a btn_submit.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit) != null);
        Dialog chpwd = ShadowDialog.getLatestDialog();
        // Each row holds the old, new and confirm passwords and the alert expected. The first four
        // trip, in order: empty old, empty new, a confirm that differs, and a new password equal
        // to the old.
        String[][] tries = {
                {"", "", "", login.getString(R.string.please_check_your_old_pwd)},
                {"temp0000", "", "", login.getString(R.string.please_check_your_pwd_format)},
                {"temp0000", "new1234", "new9999", login.getString(R.string.please_check_your_pwd_c_format)},
                {"temp0000", "temp0000", "temp0000", login.getString(R.string.please_check_your_old_new_pwd)},
                {"temp0000", "new1234", "new1234", "密碼變更成功，請使用新密碼登入"}};
        for (String[] t : tries) {
            type(chpwd, R.id.et_old_password, t[0]);
            type(chpwd, R.id.et_new_password, t[1]);
            type(chpwd, R.id.et_new_c_password, t[2]);
            chpwd.findViewById(R.id.btn_submit).performClick();
            alerted(t[3]);
        }
        // A successful change closes the dialog, after which the new password logs in.
        assertFalse(chpwd.isShowing());
        signIn(login, "a120801", "new1234");
        waitForStarted(login, AppMainTabActivity.class);
        assertEquals("A120801003", signedInUser());
    }

    /** Answers the sign-in stand-in that the button started, as the system would. */
    private static void answerSignIn(LoginActivity login, int buttonId, int resultCode, String id) {
        login.findViewById(buttonId).performClick();
        // The button starts an activity for result, and receiveResult hands back the code and
        // extras as if that activity had returned.
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        // A null id sends no data intent, which is the cancel case; otherwise the id and name
        // extras are put.
        shadowOf(login).receiveResult(started, resultCode, id == null ? null : new Intent().putExtra("id", id).putExtra("name", "某人"));
    }

    private static String toast() {
        // The toast uses a custom view, so its message is read from the toast_message TextView.
        return text(ShadowToast.getLatestToast().getView(), R.id.toast_message);
    }

    @Test
    public void socialSignInCancelShowsToastAndBoundIdSignsIn() throws Exception {
        LoginActivity login = openOn(null);
        answerSignIn(login, R.id.btn_fb_login, Activity.RESULT_CANCELED, null);
        // Cancelling Facebook and cancelling Google show different messages:
        // cancel_to_login_facebook and fail_to_login_google.
        assertEquals(login.getString(R.string.cancel_to_login_facebook), toast());
        answerSignIn(login, R.id.btn_google_login, Activity.RESULT_CANCELED, null);
        assertEquals(login.getString(R.string.fail_to_login_google), toast());
        // In the server data, fb-10001 is bound to B070301002.
        answerSignIn(login, R.id.btn_fb_login, Activity.RESULT_OK, "fb-10001");
        waitForStarted(login, AppMainTabActivity.class);
        assertEquals("B070301002", signedInUser());

        // g-777 is bound to A120305007 on the server only now, so the sign-in that follows can
        // only succeed through the server's lookup of that id.
        member("A120305007").getJSONObject("user").put("google_id", "g-777");
        // A fresh login screen is opened because the first one has already started the main
        // screen.
        login = openOn(null);
        answerSignIn(login, R.id.btn_google_login, Activity.RESULT_OK, "g-777");
        waitForStarted(login, AppMainTabActivity.class);
        assertEquals("A120305007", signedInUser());
    }

    /**
     * The listener is held in a field because SharedPreferences keeps its listeners by weak
     * reference, so a listener with no other reference could be collected before it fires.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mStopServer;

    /** Stops the server when a login's answer is first kept, so the requests sent after it fail. */
    private void stopServerOnAnswerKept() {
        mStopServer = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                // The listener unregisters on the first change so only the first write stops the
                // server. The requests made after that write fail.
                prefs.unregisterOnSharedPreferenceChangeListener(this);
                server.stop();
            }
        };
        // The listener watches the helper preferences file, and the first write there after the
        // login answer triggers the stop.
        RuntimeEnvironment.getApplication().getSharedPreferences("helper", Context.MODE_PRIVATE)
                .registerOnSharedPreferenceChangeListener(mStopServer);
    }

    @Test
    public void configFailingAfterAccountOrSocialLoginAlertsAndClosesTheProgressDialog() throws Exception {
        LoginActivity login = openOn("A12");
        stopServerOnAnswerKept();
        signIn(login, "a120503", "pass1234");
        // The network alert must appear, and the progress dialog must be gone, so a failure does
        // not leave the screen blocked.
        alerted(login.getString(R.string.please_check_your_network));
        assertFalse(progressShowing());

        // startServer starts a new server and points request.base_url at it. stopServer in @After
        // then stops this new one.
        startServer();
        member("A120305007").getJSONObject("user").put("google_id", "g-777");
        login = openOn(null);
        stopServerOnAnswerKept();
        // The same failure path is checked for a Google sign-in.
        answerSignIn(login, R.id.btn_google_login, Activity.RESULT_OK, "g-777");
        alerted(login.getString(R.string.please_check_your_network));
        assertFalse(progressShowing());
    }

    @Test
    public void forgotPasswordShowsServersAnswerAndForgotAccountOpensItsPage() {
        LoginActivity login = openOn(null);
        login.findViewById(R.id.btn_forget).performClick();
        Dialog forgot = ShadowDialog.getLatestDialog();
        // btn_fg_case opens an alert, and pressing positive fills the case with 晨曦花園.
        forgot.findViewById(R.id.btn_fg_case).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("晨曦花園", text(forgot.getWindow().getDecorView(), R.id.et_fg_case));
        type(forgot, R.id.et_fg_account, "a120503");
        type(forgot, R.id.et_fg_identify, "A123456789");
        // Submitting the account and the ID number shows the server's reset message as an alert.
        forgot.findViewById(R.id.btn_fg_submit).performClick();
        alerted("密碼重設通知已寄至您的手機，請依簡訊指示重設密碼");

        login.findViewById(R.id.btn_forget_account).performClick();
        // Forgot account starts WebViewActivity, with the page URL in its url extra.
        assertEquals("https://app.portal.example/#/forgot-account", waitForStarted(login, WebViewActivity.class).getStringExtra("url"));
    }

    private void remoteVersion(String android, boolean forced) throws Exception {
        // app_version is stored as a JSON string. The {{app_version}} in message is replaced by
        // the android value, and desc follows on a new line: 1.5 gives 新版本 1.5, a newline, then
        // 請更新.
        server.data().getJSONObject("remote_config").put("app_version", new JSONObject().put("android", android)
                .put("message", "新版本 {{app_version}}").put("desc", "請更新").put("ok_text", "立即更新")
                .put("cancel_text", "稍後再說").put("force_update", forced).toString());
    }

    /** Opens the login screen with that remote version fetched, and checks that no update dialog shows. */
    private ActivityController<LoginActivity> openWithoutUpdate(String android) throws Exception {
        remoteVersion(android, false);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class);
        open(controller);
        String fetched = server.data().getJSONObject("remote_config").getString("app_version");
        // The wait lasts until the app's remote config holds the value the server published. The
        // 200 ms sleep and the idle then give a dialog posted after the fetch time to show.
        waitUntil(() -> FirebaseRemoteConfig.getInstance().getString("app_version").equals(fetched));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Utility.versionDialog is static, and null here means no update dialog was raised for a
        // version that is not newer than the app's.
        assertNull(Utility.versionDialog);
        return controller;
    }

    /** Publishes that version, brings the screen back, and waits for the update dialog. */
    private void updateTo(ActivityController<LoginActivity> controller, String android, boolean forced) throws Exception {
        remoteVersion(android, forced);
        // Cycling through pause, stop, start and resume makes the screen check the version again,
        // against the newly published value.
        controller.pause().stop().start().resume();
        waitUntil(() -> Utility.versionDialog != null);
    }

    @Test
    public void newerAppVersionShowsUpdateDialogForcedWithOneButton() throws Exception {
        ActivityController<LoginActivity> controller = openWithoutUpdate("1.0");

        // For an optional update, NEUTRAL carries cancel_text and NEGATIVE carries ok_text.
        updateTo(controller, "1.5", false);
        assertEquals("新版本 1.5\n請更新", shadowOf(Utility.versionDialog).getMessage().toString());
        assertEquals("稍後再說", Utility.versionDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("立即更新", Utility.versionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // A forced update moves ok_text to NEUTRAL, hides NEGATIVE, and stays showing when back is
        // pressed.
        updateTo(controller, "2.0", true);
        assertEquals("立即更新", Utility.versionDialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(View.GONE, Utility.versionDialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        Utility.versionDialog.onBackPressed();
        assertTrue(Utility.versionDialog.isShowing());
    }

    @Test
    public void versionNamesCompareNumberByNumber() throws Exception {
        // versionDialog is static and can be left set by an earlier test, so it is cleared first.
        Utility.versionDialog = null;
        // The installed versionName is set to 1.10 to show the comparison is by number per part.
        // 1.9 is older because 9 < 10, though it sorts higher as text; 1.10.1 is newer because it
        // adds a part after equal ones.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.10";
        ActivityController<LoginActivity> controller = openWithoutUpdate("1.9");

        updateTo(controller, "1.10.1", false);
        assertEquals("新版本 1.10.1\n請更新", shadowOf(Utility.versionDialog).getMessage().toString());
        controller.pause();
    }

    @Test
    public void pushMessageShowsNotificationDialogWhoseLinkOpens() {
        LoginActivity login = openOn(null);
        // push hands PushService a message with title, body and link while the login screen is in
        // front, which brings up the notification dialog.
        push("停水通知", "明日停水", "https://app.portal.example/n/1");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_notitfy_title) != null);
        AlertDialog push = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("停水通知", text(push.getWindow().getDecorView(), R.id.tv_notitfy_title));
        // The neutral button opens the link as a started intent.
        press(push, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://app.portal.example/n/1", shadowOf(login).getNextStartedActivity().getDataString());
    }
}
