/*
 * Opens the mail page whose address is stored per member in the profile. It also asks for camera
 * permission when it is missing and tells the server the mail was read. All three steps run in
 * onCreateView before WebViewFragment creates the view.
 */
package com.garteria.mobile.newapps.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.WebViewFragment;

import java.util.HashMap;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.WJSON;

public class MailFragment extends WebViewFragment {

    /**
     * Code sent with the camera permission request so that the result callback can identify it.
     */
    private int CAMERA_REQUEST_CODE = 1123;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Helper.Member.is_closing(getActivity())) {
        }
        setTitle("郵件代收");
        WJSON profile = Helper.Member.profile(mActivity);

        Log.e("======","|"+profile.object("user").string("repair_route"));

        mURL = profile.object("user").string("mail_route_url");
        // The permission is only requested, not awaited, so the page loads before the user
        // answers.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        readMail();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void readMail() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Access-Token", Helper.Member.token(mActivity));
        // Posts with no body and is authenticated by the member's token header. The callback
        // ignores both the reply and the status.
        HTTP.post("https://appservice.example/api/v1.7/mail/read", null, headers, null, new Request.CallBack() {
            @Override
            public void done(Request request, String body, Request.Status status) {
            }
        });
    }
}
