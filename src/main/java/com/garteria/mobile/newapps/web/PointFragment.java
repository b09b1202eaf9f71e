package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

/**
 * Shows the credit page. The route after '#' stays client-side.
 */
public class PointFragment extends WebViewFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setTitle("點數查詢");
    mURL = "https://appservice.example/#/credit";
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
