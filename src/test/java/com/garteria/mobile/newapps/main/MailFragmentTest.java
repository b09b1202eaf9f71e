/*
 * Tests the mail screens opened from the drawer. For A120503001 the list shows three rows, and row
 * 0 opens a detail whose QR image is decoded with ZXing back to the mail number shown beside it.
 * For A120801003 the no-data view appears. For A120305007 the web MailFragment from another
 * package loads the mail page URL, and the server's fourth mail is marked read. shown and listWith
 * come from NoticeFragmentTest.
 */
package com.garteria.mobile.newapps.main;

import static com.garteria.mobile.newapps.main.NoticeFragmentTest.listWith;
import static com.garteria.mobile.newapps.main.NoticeFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailFragmentTest extends AppTestBase {

    @Test
    public void listsMailsAndOpensDetailWithQrCode() throws Exception {
        AppMainTabActivity activity = openFromDrawer("A120503001", "Mail");
        MailFragment mails = shown(activity, MailFragment.class);
        ListView list = listWith(mails, 3);
        // The adapter builds the row fresh, with no recycled view. Row 2 is the third mail, and
        // its tv_mail_rev must be VISIBLE.
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.tv_mail_rev).getVisibility());
        list.performItemClick(null, 0, 0);
        // With rows present, the no-data text stays INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, mails.getView().findViewById(R.id.tv_no_data).getVisibility());

        View detail = shown(activity, MailDetailFragment.class).getView();
        assertEquals("掛號信", text(detail, R.id.tv_mail_type));
        assertEquals("物流廠商：中華郵政", text(detail, R.id.tv_mailer));
        assertEquals("M20240501001", text(detail, R.id.tv_mail_qr));
        // The QR image is read as a BitmapDrawable, and its pixels are copied out as ARGB ints,
        // which is the form RGBLuminanceSource takes.
        Bitmap qr = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_mail_qr)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // HybridBinarizer turns the luminance into black and white before QRCodeReader decodes it.
        // The decoded text must equal tv_mail_qr, M20240501001.
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals("M20240501001", new QRCodeReader().decode(image).getText());
    }

    @Test
    public void noMailsShowTheNoDataView() throws Exception {
        MailFragment mails = shown(openFromDrawer("A120801003", "Mail"), MailFragment.class);
        View noData = mails.getView().findViewById(R.id.tv_no_data);
        // The no-data view only becomes VISIBLE after the empty answer arrives, hence the wait.
        waitUntil(() -> noData.getVisibility() == View.VISIBLE);
    }

    @Test
    public void newMailRouteLoadsItsPageAndMarksMailReadWithTheToken() throws Exception {
        AppMainTabActivity activity = openFromDrawer("A120305007", "Mail");
        View page = shown(activity, com.garteria.mobile.newapps.web.MailFragment.class).getView();
        // getLastLoadedUrl gives the URL last passed to the WebView's loadUrl, which here carries
        // the case part of the user id.
        assertEquals("https://app.portal.example/mail/A120305",
                shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
        JSONObject mail = server.data().getJSONArray("mails").getJSONObject(3);
        // The read flag is set on the server by a request made with the signed-in token, so it is
        // polled.
        waitUntil(() -> mail.optInt("read") == 1);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
