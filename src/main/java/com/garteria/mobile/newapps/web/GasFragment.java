package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

/**
 * Shows the gas registration page. The part after '#' is handled in the browser and is not sent to
 * the server.
 */
public class GasFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("瓦斯登記");
        mURL = "https://appservice.example/#/gas";
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
