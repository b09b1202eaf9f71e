/*
 * Opens a fixed case period hash-route page in the shared web view: onCreateView sets the title
 * and mURL, then WebViewFragment creates the view.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

public class CasePeriodFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("工程進度圖");
        mURL = "https://appservice.example/#/case/period";
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
