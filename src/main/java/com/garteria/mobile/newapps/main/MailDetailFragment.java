/*
 * Shows the details of one received mail item: its type, delivery address, courier, receive date,
 * and its mail_uid both as text and as a QR code image. Every value is read from the public data
 * field, which must be set before the view is created; the screen sends no requests.
 */
package com.garteria.mobile.newapps.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.viewpagerindicator.CirclePageIndicator;

import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WListView;

public class MailDetailFragment extends BaseFragment {
    public WJSON data = null;
    private WJSON[] mMailData = new WJSON[]{};
    private ViewPager mViewPager = null;
    private CirclePageIndicator mIndicator = null;
    private int PHONE_REQUEST_CODE = 11;
    private WListView mListView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_mail_detail_layout, container, false);
        setTitle("郵件通知");

        TextView mail_type = (TextView) view.findViewById(R.id.tv_mail_type);
        TextView tv_mailer = (TextView) view.findViewById(R.id.tv_mailer);
        TextView tv_address= (TextView) view.findViewById(R.id.tv_mail_address);
        TextView tv_receive_date = (TextView) view.findViewById(R.id.tv_mail_recieve);
        TextView tv_mail_uid = (TextView) view.findViewById(R.id.tv_mail_qr);
        ImageView iv_qr = (ImageView) view.findViewById(R.id.iv_mail_qr);

        // An empty vendor is shown as "---", so the courier line never ends in a bare label.
        final String mailer = data.string("vendor").length()==0 ? "---" : data.string("vendor");

        mail_type.setText(data.string("mail_type"));
        tv_address.setText("收件地址："+data.string("address"));
        tv_mailer.setText("物流廠商："+mailer);
        tv_receive_date.setText("收件日期："+data.string("receive_date"));
        // The image is cleared before the QR bitmap built from mail_uid is set, and the same uid
        // is also printed as text.
        iv_qr.setImageDrawable(null);
        iv_qr.setImageBitmap(Helper.qrCode(data.string("mail_uid")));
        tv_mail_uid.setText(data.string("mail_uid"));

        return view;
    }
}
