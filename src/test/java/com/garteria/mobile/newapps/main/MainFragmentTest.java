/*
 * Tests the home page of the main screen: shortcut buttons driven by config, badge counts, the
 * banner pager, the news ticker, the call button and the new-cases pager, all fed by server data.
 * home signs in and keeps advancing the looper until two things hold: the banner pager has the
 * expected page count and the Profile shortcut is clickable. The tests take that as the home page
 * being ready. Shortcuts are looked up by tag inside top, the fragment shown over the tab content.
 */
package com.garteria.mobile.newapps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.R;

import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest extends AppTestBase {
    /** Opens the main screen and lets the config broadcast and the home requests land. */
    private AppMainTabActivity home(String userid, int pages) throws Exception {
        AppMainTabActivity activity = signIn(userid);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitUntil(() -> {
            // idleFor moves the looper clock forward 300 ms on each pass, so delayed posts such as
            // the banner carousel also run; a plain idle would only run what is already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            return pager.getAdapter() != null && pager.getAdapter().getCount() == pages
                    && button(activity, "Profile").isClickable();
        });
        return activity;
    }

    /** A home shortcut button: tagged with its action, as the drawer rows also are. */
    private static View button(AppMainTabActivity activity, String tag) {
        return top(activity).getView().findViewWithTag(tag);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsConfigButtonsBadgesBannerAndTicker() throws Exception {
        // The home menu for the closing mode is read from server data and edited before signing
        // in, so the app fetches the trimmed list.
        JSONArray items = server.data().getJSONObject("menus").getJSONArray("closing").getJSONObject(0).getJSONArray("items");
        items.remove(4); // Gas
        AppMainTabActivity activity = home("A120503001", 2);
        View page = top(activity).getView();
        View gas = button(activity, "Gas");
        assertFalse(gas.isClickable());
        // A shortcut missing from the config stays on screen but is unclickable and faded to an
        // alpha of 0.4, checked to within 0.01.
        assertEquals(0.4f, gas.getAlpha(), 0.01);
        assertTrue(button(activity, "Booking").isClickable());
        assertTrue(button(activity, "Repair").isClickable());
        // Badges fill in only after their count requests answer.
        waitUntil(() -> page.findViewById(R.id.badge_notification_01).getVisibility() == View.VISIBLE);
        // Badge text has one space on each side of the number. Badge 04 is GONE instead of showing
        // a number.
        assertEquals(" 2 ", text(page, R.id.badge_notification_01));
        assertEquals(" 1 ", text(page, R.id.badge_notification_02));
        assertEquals(" 2 ", text(page, R.id.badge_notification_03));
        assertEquals(View.GONE, page.findViewById(R.id.badge_notification_04).getVisibility());
        assertEquals(" 2 ", text(page, R.id.badge_notification_05));
        // The ticker text joins the latest announcement's date and title, and it appears only
        // after its request answers.
        waitUntil(() -> text(page, R.id.tv_notify).equals("2024-05-03 管委會第五屆第三次會議紀錄"));
        // The Announcement shortcut replaces the top fragment with NoticeFragment, on the same tab
        // content the drawer uses.
        button(activity, "Announcement").performClick();
        assertTrue(top(activity) instanceof NoticeFragment);
    }

    @Test
    public void callButtonAsksBeforeDialing() throws Exception {
        AppMainTabActivity activity = home("A120503001", 2);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        View call = null;
        // The pager may hold several page views, and the last one whose call button is VISIBLE is
        // kept.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.btn_callout);
            if (button.getVisibility() == View.VISIBLE) {
                call = button;
            }
        }
        // CALL_PHONE is granted so that the ACTION_CALL intent checked below can be started.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("確定要撥打 0800-000-123 嗎？", shadowOf(ask).getMessage().toString());
        // Nothing is dialled before the dialog's neutral button is pressed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The button's listener runs through the main looper, so the looper is idled before the
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:0800-000-123", dial.getDataString());
    }

    @Test
    public void otherModeBannerLeadsWithPhotoPage() throws Exception {
        // B070301002 is in the other mode: its banner has three pages, and the first shows the
        // house name with the call button INVISIBLE.
        AppMainTabActivity activity = home("B070301002", 3);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        waitUntil(() -> pager.getChildCount() > 0);
        assertEquals("晨曦一品", text(pager.getChildAt(0), R.id.tv_house));
        assertEquals(View.INVISIBLE, pager.getChildAt(0).findViewById(R.id.btn_callout).getVisibility());
    }

    @Test
    public void newCasesListsTitlesAndDescriptions() throws Exception {
        AppMainTabActivity activity = signIn("B070301002");
        // pushFragments puts GarteriaFragment straight onto the first tab, without going through a
        // home button.
        activity.pushFragments(AppMainTabActivity.mTabIdentifier[0], new GarteriaFragment(), false, true);
        ViewGroup root = (ViewGroup) top(activity).getView();
        ViewPager pager = root.findViewById(R.id.view_pager);
        // Two page views in the pager mean both new cases have been laid out.
        waitUntil(() -> pager.getAdapter() != null && pager.getChildCount() == 2);
        assertEquals("晨曦天匯", text(pager.getChildAt(0), R.id.tv_title));
        assertEquals("捷運共構 三房新案", text(pager.getChildAt(0), R.id.tv_content));
    }
}
