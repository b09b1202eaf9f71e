/*
 * Robolectric tests that each drawer entry opens a web page with the right title and URL, and that
 * back moves through page history before leaving. open scans the drawer for a visible item with
 * the given label, clicks it and waits for a fragment of the given type with a view; other test
 * classes reuse it. page remembers the fragment on top, opens an entry, checks it, then presses
 * back and waits for that same fragment to return. The tests open the social screen first so every
 * page returns to it.
 */
package com.garteria.mobile.newapps.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.member.SocialFragment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


@RunWith(RobolectricTestRunner.class)
public class WebPagesTest extends AppTestBase {
    /**
     * Common prefix of the app's web routes. Each page appends its route.
     */
    private static final String APP = "https://appservice.example/#/";

    /** Clicks the visible drawer item of that name and waits for the fragment it pushes. */
    public static Fragment open(AppMainTabActivity activity, String name, Class<?> type) {
        ViewGroup menu = activity.findViewById(R.id.ll_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            TextView tv = menu.getChildAt(i).findViewById(R.id.tv_name);
            // Items with a matching label that are not VISIBLE are skipped, so entries this member
            // cannot see end in the AssertionError below.
            if (tv != null && name.contentEquals(tv.getText()) && menu.getChildAt(i).getVisibility() == View.VISIBLE) {
                menu.getChildAt(i).performClick();
                // Waits for the view too, since a fragment's view is null until it is created.
                waitUntil(() -> type.isInstance(top(activity)) && top(activity).getView() != null);
                return top(activity);
            }
        }
        throw new AssertionError("no visible menu item " + name);
    }

    /** Opens the page over the social screen, checks its title and URL, and backs out to that screen. */
    private String page(AppMainTabActivity activity, String name, Class<?> type, String title, String url) {
        Fragment below = top(activity);
        View view = open(activity, name, type).getView();
        assertEquals(title, ((TextView) view.findViewById(R.id.tv_title)).getText().toString());
        String loaded = shadowOf((WebView) view.findViewById(R.id.web_view)).getLastLoadedUrl();
        // A null url skips the exact check, for pages whose URL holds a generated value.
        if (url != null) {
            assertEquals(url, loaded);
        }
        activity.onBackPressed();
        // Requires the same instance, not just the same type, with its view available again.
        waitUntil(() -> top(activity) == below && below.getView() != null);
        return loaded;
    }

    @Test
    public void eachWebPageShowsItsTitleAndUrl() throws Exception {
        AppMainTabActivity a = signIn("A120503001");
        open(a, "社群帳號連結", SocialFragment.class);
        page(a, "公設預約", BookingFragment.class, "公設預約", APP + "facility");
        page(a, "點數查詢", PointFragment.class, "點數查詢", APP + "credit");
        page(a, "服務窗口", ContactsFragment.class, "服務窗口", APP + "contacts");
        page(a, "瓦斯登記", GasFragment.class, "瓦斯登記", APP + "gas");
        page(a, "繳款紀錄", PaymentFragment.class, "繳款紀錄", APP + "payment");
        page(a, "個人資料修改", ProfileFragment.class, "個人資料修改", APP + "user/profile");
        page(a, "遠雄圖書雲", EBookFragment.class, "遠雄圖書雲", "https://app.portal.example/ebook/A12.html");
        // The family link carries a Base64 qrcodeurl parameter. Only its start and end are
        // checked, because madeDay in the middle depends on when the test runs.
        Uri family = Uri.parse(page(a, "新增同住家人", FamilyFragment.class, "新增同住家人", null));
        assertEquals("signin.example", family.getHost());
        String query = new String(Base64.getDecoder().decode(family.getQueryParameter("qrcodeurl")), StandardCharsets.UTF_8);
        assertTrue(query, query.startsWith("caseid=A12&houseid=A120503&madeDay=") && query.endsWith("&InputBy=APP"));

        AppMainTabActivity b = signIn("B070301002");
        open(b, "社群帳號連結", SocialFragment.class);
        // For this member, some pages load through an auth URL with a token, and the target path
        // is appended after "to=/".
        String auth = "https://customerservice.example/auth?a=tok-B070301002&to=/";
        page(b, "工程進度圖", CasePeriodFragment.class, "工程進度圖", APP + "case/period");
        page(b, "圖面下載", DrawingFragment.class, "圖面下載", APP + "drawing");
        // The title here differs from the drawer label.
        page(b, "期款繳納", PeriodPaymentFragment.class, "繳款紀錄", auth + "payment/check-condition");
        page(b, "意見反應", RepairFragment.class, "意見反應", auth + "after-sales-service");
    }

    @Test
    public void backGoesBackInPageHistoryBeforeItPops() throws Exception {
        AppMainTabActivity a = signIn("A120503001");
        Fragment home = top(a);
        Fragment booking = open(a, "公設預約", BookingFragment.class);
        WebView web = booking.getView().findViewById(R.id.web_view);
        // The current URL goes in first and then a followed link, so the WebView has one step to
        // go back.
        shadowOf(web).pushEntryToHistory(web.getUrl());
        shadowOf(web).pushEntryToHistory(APP + "facility/2"); // a link followed in the page
        // The first back goes back in the WebView history and the fragment stays. The second back
        // pops to home.
        a.onBackPressed();
        waitUntil(() -> true);
        assertSame(booking, top(a));
        assertEquals(APP + "facility", web.getUrl());
        a.onBackPressed();
        waitUntil(() -> top(a) == home);
    }
}
