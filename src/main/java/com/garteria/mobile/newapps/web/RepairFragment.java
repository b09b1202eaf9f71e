/*
 * Opens the after-sales service page on the customer service site, signed in through the member's
 * token in the a parameter. It asks for camera permission when that permission is missing.
 */
package com.garteria.mobile.newapps.web;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.WebViewFragment;

public class RepairFragment extends WebViewFragment {
    private int CAMERA_REQUEST_CODE = 1123;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One label is used when is_closing is true and another when it is false. The URL below is
        // the same in both cases.
        setTitle(Helper.Member.is_closing(getActivity()) ? "售後服務" : "意見反應");
        mURL = String.format("https://customerservice.example/auth?a=%s&to=/after-sales-service", Helper.Member.token(getActivity()));
        // The request is made but not awaited, so the page loads before the user answers.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
