/*
 * Opens the payment condition check on the customer service site and passes the member's access
 * token in the a query parameter. It first logs the profile's house_closing value.
 */
package com.garteria.mobile.newapps.web;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.WebViewFragment;

public class PeriodPaymentFragment extends WebViewFragment {

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // This title matches PaymentFragment's, though the target site differs.
    setTitle("繳款紀錄");
    Log.e("HOS", "V="+Helper.Member.profile(getActivity()).object("user").integer("house_closing"));
    mURL = "https://customerservice.example/auth?a=" + Helper.Member.token(getContext()) + "&to=/payment/check-condition";
    return super.onCreateView(inflater, container, savedInstanceState);
  }
}
