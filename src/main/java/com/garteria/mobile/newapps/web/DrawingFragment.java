/*
 * Opens a fixed drawing hash-route page in the shared web view: onCreateView sets the title and
 * mURL, then WebViewFragment creates the view.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

public class DrawingFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("圖面下載");
        mURL = "https://appservice.example/#/drawing";
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
