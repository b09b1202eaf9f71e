/*
 * Opens a page whose address comes from Helper.Config.get_ebook_url for the hosting activity, not
 * a fixed string. The title and URL are set before WebViewFragment creates the view.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.WebViewFragment;

public class EBookFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("遠雄圖書雲");
        mURL = Helper.Config.get_ebook_url(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
