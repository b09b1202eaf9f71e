/*
 * Opens a sign-in web page that receives the member's case and house as one Base64 parameter. A
 * query string is built from the stored profile and today's date. Its UTF-8 bytes are encoded and
 * appended as qrcodeurl before WebViewFragment creates the view.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.WebViewFragment;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

public class FamilyFragment extends WebViewFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("新增同住家人");

        String date = null,encoded=null;
        try {
            // madeDay uses yyyyMMdd, so always eight digits.
            date = String.format("caseid=%s&houseid=%s&madeDay=%s&InputBy=APP", Helper.Member.profile(getActivity()).object("user").string("caseid"), Helper.Member.profile(getActivity()).object("user").string("houseid"), new SimpleDateFormat("yyyyMMdd").format(new Date()));
            // The whole key=value string, including InputBy=APP, travels as a single value in the
            // standard Base64 alphabet.
            encoded = Base64.getEncoder().encodeToString(date.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mURL = "https://signin.example/index.html?qrcodeurl="+encoded;
        Log.e("ERROR",mURL);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        // onStart adds nothing beyond the inherited behaviour.
        super.onStart();

    }
}
