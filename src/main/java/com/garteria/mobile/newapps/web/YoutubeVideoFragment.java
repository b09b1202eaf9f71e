/*
 * Sets only the title. Unlike its siblings, it never assigns mURL, so WebViewFragment creates the
 * view with whatever mURL already holds.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

public class YoutubeVideoFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("工程進度圖");
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
