package com.garteria.mobile.newapps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
     * Goes back in the page's history; with none left, pops this fragment. The pop is posted:
     * AppMainTabActivity.onBackPressed pops the top itself unless it is still a WebViewFragment
     * when this returns, and an immediate pop here would make it pop the screen below too.
     */
    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            new Handler(Looper.getMainLooper()).post(mActivity::popFragments);
        }
    }
}
