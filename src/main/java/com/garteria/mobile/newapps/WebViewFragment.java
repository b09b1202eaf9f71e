package com.garteria.mobile.newapps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows mURL in a WebView under the shared header. Callers set mURL (and, on a plain instance,
 * mTitle) before the view is created; subclasses may call setTitle instead.
 */
public class WebViewFragment extends BaseFragment {

    public String mURL = null;
    public String mTitle = null;

    private WebView mWebView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mTitle != null) {
            setTitle(mTitle);
        }

        View view = inflater.inflate(R.layout.app_webview_layout, container, false);
        mWebView = (WebView) view.findViewById(R.id.web_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView rather than in a browser.
        mWebView.setWebViewClient(new WebViewClient());
        if (mURL != null) {
            mWebView.loadUrl(mURL);
        }
        return view;
    }

    /**
     * Goes back in the page's history; with none left, pops this fragment.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            mActivity.popFragments();
        }
    }
}
