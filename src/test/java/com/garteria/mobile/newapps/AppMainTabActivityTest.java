/*
 * Robolectric tests of AppMainTabActivity: the drawer items and header each member sees, what
 * tapping an item pushes, back navigation, logout, a failing first config request, and push
 * notifications. The helpers read and click drawer rows by their label. Every tap idles the main
 * looper so that posted work has run before the test checks the top fragment.
 */
package com.garteria.mobile.newapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.garteria.mobile.newapps.main.MainFragment;
import com.garteria.mobile.newapps.main.NoticeFragment;
import com.garteria.mobile.newapps.member.LoginActivity;
import com.garteria.mobile.newapps.web.ProfileFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;


@RunWith(RobolectricTestRunner.class)
public class AppMainTabActivityTest extends AppTestBase {

    /** The drawer rows' labels, section titles included; only visible ones unless all. */
    private static List<String> menu(AppMainTabActivity activity, boolean all) {
        // Lists labels in child order, so the position of a label in the full list is also the
        // index of its row in ll_menu.
        ViewGroup menu = activity.findViewById(R.id.ll_menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            View row = menu.getChildAt(i);
            if (all || row.getVisibility() == View.VISIBLE) {
                // Rows tagged "Section" keep their label in child 0; other rows keep it in child
                // 1.
                names.add(((TextView) ((ViewGroup) row).getChildAt("Section".equals(row.getTag()) ? 0 : 1)).getText().toString());
            }
        }
        return names;
    }

    /**
     * Looks the label up among all rows, hidden ones included, because only that list's index
     * matches the child position. A label that is not present gives index -1.
     */
    private static void tap(AppMainTabActivity activity, String item) {
        ((ViewGroup) activity.findViewById(R.id.ll_menu)).getChildAt(menu(activity, true).indexOf(item)).performClick();
        // Clicks may post their work, such as fragment transactions, so the looper is drained
        // before returning.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String text(AppMainTabActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void closingMemberDrawerShowsConfigItemsAndHeader() throws Exception {
        AppMainTabActivity activity = signIn("A120503001");
        // No log message may contain this member's token string, in the "tok-" plus userid form
        // the config-failure test stores.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, String.valueOf(item.msg).contains("tok-A120503001"));
        }
        // Only visible rows count, and section titles appear in the list alongside the items.
        assertEquals(Arrays.asList("首頁", "社區公告", "公設預約", "點數查詢", "服務窗口", "遠雄圖書雲",
                "生活資訊及服務", "郵件通知", "瓦斯登記", "繳款紀錄", "故障報修",
                "個人服務", "個人資料修改", "新增同住家人", "社群帳號連結", "登出"), menu(activity, false));
        assertEquals("晨曦花園", text(activity, R.id.tv_fg_case));
        assertEquals("剩餘點數：120 點", text(activity, R.id.tv_point));
        assertEquals("(0503)", text(activity, R.id.tv_account));
        assertEquals("版本 v1.0", text(activity, R.id.tv_version));
        // The home fragment is on top right after sign-in.
        assertTrue(top(activity) instanceof MainFragment);
        tap(activity, "故障報修");
        assertTrue(top(activity) instanceof com.garteria.mobile.newapps.repair.RepairFragment);
        tap(activity, "郵件通知");
        assertTrue(top(activity) instanceof com.garteria.mobile.newapps.main.MailFragment);
    }

    @Test
    public void firstConfigFailingAlertsAndClosesTheProgressDialog() throws Exception {
        JSONObject user = server.data().getJSONArray("members").getJSONObject(0).getJSONObject("user");
        // A profile and token are stored before the activity exists, so it starts signed in and
        // sends its first config request.
        Helper.Member.keep_profile(RuntimeEnvironment.getApplication(), new JSONObject().put("user", user).toString());
        Helper.Member.keep_token_alive(RuntimeEnvironment.getApplication(), "tok-" + user.getString("userid"));
        // With the server stopped, that config request fails.
        server.stop();
        AppMainTabActivity activity = Robolectric.buildActivity(AppMainTabActivity.class).setup().get();
        // The request runs off the main thread, so the alert appears only later and the test waits
        // for it.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.please_check_your_network), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failure must also dismiss the progress dialog that was shown while the request ran.
        assertFalse(progressShowing());
    }

    @Test
    public void otherModeDrawerShowsItsItems() throws Exception {
        AppMainTabActivity activity = signIn("B070301002");
        assertEquals(Arrays.asList("首頁", "建案通知", "工程進度圖", "期款繳納", "圖面下載", "遠雄圖書雲",
                "服務窗口", "LINE 客服", "意見反應", "個人服務", "個人資料修改", "社群帳號連結", "登出"),
                menu(activity, false));
        assertEquals("晨曦一品", text(activity, R.id.tv_fg_case));
        // For this member the points line in the header is hidden rather than left empty.
        assertEquals(View.GONE, activity.findViewById(R.id.tv_point).getVisibility());
    }

    @Test
    public void newMailRouteOpensWebMail() throws Exception {
        AppMainTabActivity activity = signIn("A120305007");
        // The mail label matches the one in the first test, but for this member the tap opens the
        // web MailFragment instead of the main one.
        tap(activity, "郵件通知");
        assertTrue(top(activity) instanceof com.garteria.mobile.newapps.web.MailFragment);
    }

    @Test
    public void itemsPushAndBackPopsOneScreen() throws Exception {
        AppMainTabActivity activity = signIn("A120503001");
        tap(activity, "社區公告");
        tap(activity, "個人資料修改");
        assertTrue(top(activity) instanceof ProfileFragment);
        // Each back press pops exactly one pushed screen.
        activity.onBackPressed();
        assertTrue(top(activity) instanceof NoticeFragment);
        activity.onBackPressed();
        assertTrue(top(activity) instanceof MainFragment);
        // Only the home fragment is left on the stack.
        assertEquals(1, activity.getCurrentFragmentCount());
    }

    @Test
    public void logoutAsksThenOpensLogin() throws Exception {
        AppMainTabActivity activity = signIn("A120503001");
        tap(activity, "登出");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您是否要登出", shadowOf(confirm).getMessage().toString());
        // The neutral button confirms the logout. The test then expects LoginActivity to be
        // started, the token to be cleared and this activity to be finishing.
        confirm.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertNotNull(waitForStarted(activity, LoginActivity.class));
        assertNull(Helper.Member.token(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pushMessageShowsNotificationDialog() throws Exception {
        AppMainTabActivity activity = signIn("A120503001");
        // The dialog shown before is kept so the wait below can tell when a new dialog has
        // appeared.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The push arrives as a broadcast, so the dialog shows asynchronously.
        push("停水通知", "明日停水", "https://app.portal.example/n/1");
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("停水通知", ((TextView) dialog.findViewById(R.id.tv_notitfy_title)).getText().toString());
        assertEquals("明日停水", ((TextView) dialog.findViewById(R.id.tv_content)).getText().toString());
        // Pressing the neutral button opens the push's link, which the test finds as the data of
        // the next started intent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://app.portal.example/n/1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
