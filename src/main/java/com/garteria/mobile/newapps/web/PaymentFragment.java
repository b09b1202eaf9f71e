package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.WebViewFragment;

/**
 * Shows the payment record page. The route after '#' stays client-side.
 */
public class PaymentFragment extends WebViewFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    setTitle("繳款紀錄");
    mURL = "https://appservice.example/#/payment";
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
