/*
 * Tests the announcement list and its detail, opened from the drawer for A120503001. Unread titles
 * are bold, and rows with an attachment show a mark. A swipe refresh, the search icon, the
 * category filter and an empty search sent from the keyboard each reload the list from the server.
 * The detail pager opens attachments and links as started intents and reports each notice it shows
 * as read; readNotices sees this in the member's read_notices on the server. shown and listWith
 * are package-level so that MailFragmentTest can reuse them.
 */
package com.garteria.mobile.newapps.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class NoticeFragmentTest extends AppTestBase {

    static <T extends Fragment> T shown(AppMainTabActivity activity, Class<T> type) {
        // The looper is polled until the fragment on top of the tab content has the wanted type,
        // since fragment transactions and requests finish on the looper.
        waitUntil(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
    }

    static ListView listWith(Fragment fragment, int rows) {
        ListView list = fragment.getView().findViewById(R.id.list_view);
        // The wait is for an exact row count. A list that settles on another count fails after
        // waitUntil's 10-second limit.
        waitUntil(() -> list.getAdapter().getCount() == rows);
        return list;
    }

    private static boolean boldRow(ListView list, int row) {
        // The row is built fresh from the adapter rather than read from laid-out children, so the
        // check works for rows that are not on screen.
        TextView title = list.getAdapter().getView(row, null, list).findViewById(R.id.tv_title);
        // A null typeface counts as not bold.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    private static int attachMark(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.iv_attach).getVisibility();
    }

    private JSONArray readNotices() {
        // The tests expect members[0] in the server data to be the signed-in A120503001.
        return server.data().optJSONArray("members").optJSONObject(0).optJSONArray("read_notices");
    }

    @Test
    public void listsSearchesFiltersAndRefreshesNotices() throws Exception {
        NoticeFragment notices = shown(openFromDrawer("A120503001", "Announcement"), NoticeFragment.class);
        View view = notices.getView();
        ListView list = listWith(notices, 3);
        assertTrue(boldRow(list, 0));
        assertFalse(boldRow(list, 1));
        assertEquals(View.VISIBLE, attachMark(list, 0));
        assertEquals(View.INVISIBLE, attachMark(list, 1));
        assertEquals(View.VISIBLE, attachMark(list, 2));

        // Notice 101 is marked read on the server, then the refresh listener is taken by
        // reflection from SwipeRefreshLayout's private mListener and called as a swipe would call
        // it. If row 0 then loses its bold, the list took its read state from the reloaded answer.
        readNotices().put("101");
        ((SwipeRefreshLayout.OnRefreshListener) field(view.findViewById(R.id.swipe_container), "mListener")).onRefresh();
        waitUntil(() -> !boldRow(list, 0));

        ((EditText) view.findViewById(R.id.et_search)).setText("電梯");
        // The search icon sends the box's text, and only one notice matches 電梯.
        view.findViewById(R.id.iv_search).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals("電梯年度保養停用通知", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_title)).getText().toString());

        view.findViewById(R.id.rl_filter_btn).performClick();
        AlertDialog filter = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // The second category is checked and confirmed with the positive button. Together with the
        // search text still in the box it leaves zero rows, so the no-data view and the filter bar
        // both show.
        filter.getListView().setItemChecked(1, true);
        filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("管委會公告", ((TextView) view.findViewById(R.id.tv_filter)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_nodata).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.rl_fileter).getVisibility());

        // The keyboard's labelled action button sends the box's action id with no key event.
        EditText search = view.findViewById(R.id.et_search);
        search.setText("");
        // getImeActionId is the box's custom action id. Sending it with the box empty searches
        // again under the kept filter, which gives one row, so the no-data view goes back to GONE.
        search.onEditorAction(search.getImeActionId());
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(View.GONE, view.findViewById(R.id.ll_nodata).getVisibility());
    }

    @Test
    public void detailPagesOpensLinkAndAttachmentAndMarksRead() throws Exception {
        AppMainTabActivity activity = openFromDrawer("A120503001", "Announcement");
        ListView list = listWith(shown(activity, NoticeFragment.class), 3);
        // Opening row 0, notice 101, shows the detail and reports that notice read on the server.
        list.performItemClick(null, 0, 0);
        View view = shown(activity, NoticeDetailFragment.class).getView();
        waitUntil(() -> readNotices().toString().contains("101"));

        // page waits for the pager child with that title, because ViewPager only keeps pages near
        // the current one as children.
        page(view, "管委會第五屆第三次會議紀錄").findViewById(R.id.ll_attach).performClick();
        // The attachment opens as a started intent whose data is the file URL.
        assertEquals("https://app.portal.example/files/minutes-0503.pdf", shadowOf(activity).getNextStartedActivity().getDataString());

        view.findViewById(R.id.iv_next).performClick();
        // iv_next moves the pager one page forward, from index 0 to 1.
        assertEquals(1, ((ViewPager) view.findViewById(R.id.vv_pager)).getCurrentItem());
        page(view, "端午節包粽子活動報名").findViewById(R.id.tv_link).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://app.portal.example/#/events/dragonboat", link.getDataString());

        view.findViewById(R.id.iv_next).performClick();
        // Reaching the third page reports 103 read. As the last page, it leaves iv_next INVISIBLE.
        waitUntil(() -> readNotices().toString().contains("103"));
        assertEquals(View.INVISIBLE, view.findViewById(R.id.iv_next).getVisibility());
    }

    private static View page(View detail, String title) {
        ViewPager pager = detail.findViewById(R.id.vv_pager);
        waitUntil(() -> pageOf(pager, title) != null);
        return pageOf(pager, title);
    }

    private static View pageOf(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView t = pager.getChildAt(i).findViewById(R.id.tv_notice_title);
            // The first child whose title matches is returned, or null if that page has not been
            // created yet.
            if (t != null && t.getText().toString().equals(title)) return pager.getChildAt(i);
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only finds fields declared on the object's own class, not inherited
        // ones; a missing name throws NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
