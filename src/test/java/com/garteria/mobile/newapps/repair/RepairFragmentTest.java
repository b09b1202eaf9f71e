/*
 * Robolectric tests for the repair screen, where a web page calls the JavaScript object "FG" to
 * swap the WebView for a native box of repair lists. Rows open a detail screen, and the last row
 * of the member's own list opens a submit form with validation alerts and photo pick or capture.
 * openRepair signs in and sets activity. top uses that field to poll the tab container for the
 * expected fragment, so openRepair must run first in every test. showMine waits for the list and
 * then calls the bridge with "0". server.data() is the fake server's JSON, which tests edit before
 * opening and check afterwards.
 */
package com.garteria.mobile.newapps.repair;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import rocks.wildmud.android.libs.WListView;

/** Job 13: repairs, signed in as a120503 (closing, repair_route 故障報修). */
@RunWith(RobolectricTestRunner.class)
public class RepairFragmentTest extends AppTestBase {
    /**
     * Set by openRepair and read by top, alertMessage-free helpers and the photo tests. It is null
     * until openRepair runs.
     */
    private AppMainTabActivity activity;

    @Test
    public void bridgeShowsListBoxAndBackReturnsToPage() throws Exception {
        // Done before openRepair so the fragment's first load already sees the reduced data.
        server.data().getJSONArray("repairs").remove(2); // A12's only public repair: that list is empty
        RepairFragment fragment = openRepair();
        View root = fragment.getView();
        WebView web = root.findViewById(R.id.web_view);
        assertEquals("https://appservice.example/#/repair", shadowOf(web).getLastLoadedUrl());
        TextView message = root.findViewById(R.id.tv_call_phone);
        waitUntil(() -> message.getText().toString().equals("緊急報修請撥 (02)2345-6789"));

        // Type "1" shows the public list. The box replaces the WebView, and the no-data label
        // shows while the public list still reports one row.
        bridge(fragment, "1");
        assertEquals(View.VISIBLE, root.findViewById(R.id.repair_box).getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.tv_no_data).getVisibility());
        assertEquals(1, ((ListView) root.findViewById(R.id.public_list_view)).getCount());

        // Type "0" switches to the member's own list and hides the no-data label. Rows 0 and 1 are
        // the member's two repairs, and row 2 is the add entry.
        bridge(fragment, "0");
        assertEquals(View.GONE, root.findViewById(R.id.tv_no_data).getVisibility());
        WListView mine = root.findViewById(R.id.list_view);
        assertEquals("主臥浴室天花板漏水", rowTitle(mine, 0));
        assertEquals("新增報修事項", rowTitle(mine, 2));

        // The box's back button only swaps the WebView back in. The fragment stays on top.
        root.findViewById(R.id.btn_back).performClick();
        assertEquals(View.GONE, root.findViewById(R.id.repair_box).getVisibility());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void rowOpensDetailAndCloseButtonClosesOnServer() throws Exception {
        RepairFragment fragment = openRepair();
        WListView mine = showMine(fragment);
        // Position 1 is the member's second repair, which matches server record 1 checked at the
        // end of this test.
        mine.performItemClick(null, 1, 1);
        View detail = top(RepairDetailFragment.class).getView();
        assertEquals("廚房", text(detail, R.id.tv_location));
        assertEquals("水龍頭底座鬆動漏水", text(detail, R.id.tv_desc));
        assertEquals("住宅內部", text(detail, R.id.tv_type));
        assertEquals("已完工", text(detail, R.id.tv_status));
        // Both photos load after the detail opens, so the test polls until each ImageView has a
        // drawable.
        waitUntil(() -> ((ImageView) detail.findViewById(R.id.iv_before)).getDrawable() != null
                && ((ImageView) detail.findViewById(R.id.iv_after)).getDrawable() != null);

        // Closing changes the status, hides the button, and sets can_close to 0 on the server
        // record.
        detail.findViewById(R.id.btn_close).performClick();
        waitUntil(() -> text(detail, R.id.tv_status).equals("已結案"));
        assertEquals(View.GONE, detail.findViewById(R.id.btn_close).getVisibility());
        assertEquals(0, server.data().getJSONArray("repairs").getJSONObject(1).getInt("can_close"));
    }

    @Test
    public void submitChecksAlert() throws Exception {
        View form = openSubmit();
        // Each row gives a location, a reason and the expected alert. 21 characters is one over
        // the 20 limit and 501 is one over the 500 limit. fill overwrites both fields each round,
        // so no earlier round leaks into the next.
        String[][] cases = {
                {"", "漏水", "請先填寫報修地點"},
                {"樓".repeat(21), "漏水", "報修地點輸入上限20個字"},
                {"陽台", "", "請填寫報修原因"},
                {"陽台", "字".repeat(501), "報修原因輸入上限500字"},
        };
        for (String[] c : cases) {
            fill(form, c[0], c[1]);
            form.findViewById(R.id.btn_confirm).performClick();
            assertEquals(c[2], alertMessage());
        }
        // Valid location and reason let validation reach the contact and phone fields. Those are
        // prefilled (the phone shows 0912345678), so each must be blanked on purpose.
        fill(form, "陽台", "漏水");
        ((EditText) form.findViewById(R.id.et_contact)).setText("");
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("請先填寫聯絡人", alertMessage());
        ((EditText) form.findViewById(R.id.et_contact)).setText("王小明");
        ((EditText) form.findViewById(R.id.et_tel)).setText("");
        form.findViewById(R.id.btn_confirm).performClick();
        assertEquals("請先填寫聯絡電話", alertMessage());
        // Still 3 records, so no rejected form reached the server.
        assertEquals(3, server.data().getJSONArray("repairs").length());
    }

    @Test
    public void goodFormWithGalleryPhotoIsSubmittedAndListed() throws Exception {
        View form = openSubmit();
        assertEquals("住宅內部", text(form, R.id.et_type));
        assertEquals("0912345678", text(form, R.id.et_tel));

        // Storage is granted up front, so the gallery choice is expected to start the pick intent
        // without any permission round.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.btn_uplaod).performClick();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is checked here. The camera test presses OK with no item checked and ends on the
        // camera path.
        choice.getListView().setItemChecked(1, true);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An always-true condition serves as a single pass that lets queued work run before
        // started activities are read.
        waitUntil(() -> true);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A real 8x8 PNG on disk, so the Uri returned from the pick points to a file that can be
        // decoded.
        File photo = new File(activity.getFilesDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_uplaod).getVisibility());

        fill(form, "陽台", "落地窗無法關閉");
        form.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> "報修成功，我們將盡快處理".equals(alertMessage()));
        // The neutral button dismisses the success alert, and top then waits for the repair list
        // to be on top again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

        WListView mine = showMine(top(RepairFragment.class));
        // 4 = the member's 2 repairs + the new one + the add row. The new repair takes row 2 and
        // pushes the add row to 3.
        waitUntil(() -> mine.getCount() == 4);
        assertEquals("落地窗無法關閉", rowTitle(mine, 2));
        mine.performItemClick(null, 2, 2);
        View detail = top(RepairDetailFragment.class).getView();
        assertEquals("陽台", text(detail, R.id.tv_location));
        waitUntil(() -> ((ImageView) detail.findViewById(R.id.iv_before)).getDrawable() != null);
    }

    @Test
    public void cameraShotTakenAfterThePermissionPromptIsShown() throws Exception {
        RepairFragment fragment = openRepair();
        showMine(fragment);
        // Registers a fake camera activity so ACTION_IMAGE_CAPTURE resolves on the shadow package
        // manager.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Shoot";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        fragment.getView().findViewById(R.id.btn_uplaod).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> true);

        // CAMERA is not granted at first, so pressing OK leads to a permission request. The test
        // grants it and replays the request code and permissions to the activity.
        ShadowActivity.PermissionsRequest ask = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // The camera returns a Bitmap under the "data" extra rather than a file Uri.
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.iv_uplaod).getVisibility());
    }

    /** Signs a120503 in and opens 故障報修 from the menu. */
    private RepairFragment openRepair() throws Exception {
        activity = openFromDrawer("A120503001", "Repair");
        return top(RepairFragment.class);
    }

    /**
     * Row 2 of the member's list is the add entry (two repairs before it).
     */
    private View openSubmit() throws Exception {
        WListView mine = showMine(openRepair());
        mine.performItemClick(null, 2, 2);
        return top(RepairSubmitFragment.class).getView();
    }

    /** The page's call FG.show_repair("0", ...) once my repairs have loaded. */
    private WListView showMine(RepairFragment fragment) {
        WListView mine = fragment.getView().findViewById(R.id.list_view);
        waitUntil(() -> mine.getCount() > 1);
        bridge(fragment, "0");
        return mine;
    }

    /**
     * Calls the object registered under "FG" directly, as the page's script would, with an empty
     * second argument.
     */
    private void bridge(RepairFragment fragment, String type) {
        WebView web = fragment.getView().findViewById(R.id.web_view);
        ((RepairFragment.JavaScriptInterface) shadowOf(web).getJavascriptInterface("FG")).show_repair(type, "");
        waitUntil(() -> true);
    }

    private <T extends Fragment> T top(Class<T> type) {
        // Polls until the fragment in realtabcontent has the given type, then looks it up again to
        // return it.
        waitUntil(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent)));
        return type.cast(activity.getSupportFragmentManager().findFragmentById(R.id.realtabcontent));
    }

    private static void fill(View form, String place, String reason) {
        ((EditText) form.findViewById(R.id.et_location)).setText(place);
        ((EditText) form.findViewById(R.id.et_desc)).setText(reason);
    }

    /**
     * Builds a fresh row view from the adapter, so titles can be read without the list being laid
     * out.
     */
    private static String rowTitle(WListView list, int row) {
        return text(list.getAdapter().getView(row, null, list), R.id.tv_title);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns null before any dialog exists, so the equals check in a waitUntil just stays false.
     * The latest dialog persists, which is why each validation case expects a different message.
     */
    private static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
