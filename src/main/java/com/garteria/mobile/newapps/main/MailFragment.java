/*
 * Fetches the member's mail list from the server and shows it as a pull-to-refresh list, opening a
 * MailDetailFragment on the first tab when a row is tapped. onCreateView wires the list, its
 * delegate and data source, then calls requestMails. Each successful response replaces mMailData
 * and calls reloadData, which makes the data source read that array again by row index.
 * Swipe-to-refresh calls requestMails again, but the scroll listener only enables it while the
 * list is scrolled to its very top.
 */
package com.garteria.mobile.newapps.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

import rocks.wildmud.android.libs.IndexPath;
import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WListView;
import rocks.wildmud.android.libs.WLog;

public class MailFragment extends BaseFragment {

    private TextView tv_no_data;
    /**
     * Mails from the last successful response, and an empty array before then. The selection
     * delegate and getItemView both index it by row, so it must stay in step with the row count
     * the list last loaded through reloadData.
     */
    private WJSON[] mMailData = new WJSON[0];
    private ViewPager mViewPager = null;
    private CirclePageIndicator mIndicator = null;
    private int PHONE_REQUEST_CODE = 11;
    private WListView mListView = null;
    private SwipeRefreshLayout mSwipeLayout = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_mail_layout, container, false);
        setTitle("郵件通知");

        tv_no_data = view.findViewById(R.id.tv_no_data);

        mSwipeLayout = view.findViewById(R.id.swipe_container);
        // A pull re-runs the request; the spinner it starts is stopped in the End branch of the
        // request callback.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestMails();
            }
        });
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.app_key_color));

        mListView = view.findViewById(R.id.list_view);
        // Rows map straight onto mMailData, since the data source creates no section views. The
        // tapped mail is handed to the detail fragment, which is pushed onto the first tab's
        // stack.
        mListView.delegate = new WListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View itemView, IndexPath indexPath) {
                Helper.Config.firebase_logger(getActivity(),"MailNotice","AllNotice");
                WJSON mail = mMailData[indexPath.row];
                MailDetailFragment frag = new MailDetailFragment();
                frag.data = mail;
                mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], frag, true, true);
            }
        };
        mListView.setDataSource(new WListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(WListView.WMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(WListView.WMBaseAdapter adapter, int inSection) {
                return mMailData == null ? 0 : mMailData.length;
            }

            @Override
            public View getItemView(WListView listView, View convertView, IndexPath indexPath) {
                Holder holder;

                // Inflates a new cell only when there is no recycled view or the recycled one
                // carries no Holder tag; otherwise the cached subviews are reused.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_mail_item, null);
                    holder = new Holder();
                    holder.tv_mail_type = convertView.findViewById(R.id.tv_mail_type);
                    holder.tv_mail_title = convertView.findViewById(R.id.tv_mail_title);
                    holder.tv_mail_info = convertView.findViewById(R.id.tv_mail_info);
                    holder.tv_mail_rev = convertView.findViewById(R.id.tv_mail_rev);
                    holder.tv_mail_number = convertView.findViewById(R.id.tv_mail_number);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                WJSON mailData = mMailData[indexPath.row];

                String numberFormat = getString(R.string.mailnumber);
                String nameFormat = getString(R.string.mailname);
                String addressFormat = getString(R.string.mailaddress);
                String dateFormat = getString(R.string.mailer_date);

                // Each format string from resources takes one field of the mail; receive_date may
                // be empty and is handled below.
                String tName = String.format(nameFormat, mailData.string("personalname"));
                String number = String.format(numberFormat, mailData.string("mail_uid"));
                String info = String.format(addressFormat, mailData.string("address"));
                Log.e("XXXXXX", "" + mailData);
                String rev = String.format(dateFormat, mailData.string("receive_date"));
                SpannableString ss = new SpannableString(number);
                // Enlarges the text by 1.5 times from the fourth character to the end; for a
                // 10-character string, characters at indexes 3 to 9 are enlarged. The formatted
                // number needs at least three characters, or setSpan throws.
                ss.setSpan(new RelativeSizeSpan(1.5f), 3, number.length(), 0);

                holder.tv_mail_type.setText(mailData.string("mail_type"));
                holder.tv_mail_title.setText(tName);
                holder.tv_mail_number.setText(ss);
                holder.tv_mail_info.setText(info);
                // Hides the date row when receive_date is empty; its text is still set either way.
                holder.tv_mail_rev.setVisibility(mailData.string("receive_date").length() > 0 ? View.VISIBLE : View.GONE);
                holder.tv_mail_rev.setText(rev);
                return convertView;
            }

            @Override
            public View getSectionView(WListView listView, View convertView, int section) {

                return null;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                boolean enable = false;
                if (mListView != null && mListView.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                mSwipeLayout.setEnabled(enable);
            }
        });

        // Loads the list on the first display; later loads come only from pull-to-refresh.
        requestMails();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
   }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Caches a cell's text views; stored as the cell's tag so recycled cells skip findViewById.
     */
    static
    class Holder {
        TextView tv_mail_type;
        TextView tv_mail_title;
        TextView tv_mail_info;
        TextView tv_mail_rev;
        TextView tv_mail_number;
    }

    /**
     * Sends an authenticated GET carrying the member token, then updates the list, an alert or the
     * spinners according to the status the callback reports.
     */
    private void requestMails() {
        final ProgressDialog progressDialog = Utility.ProgressDialog(mActivity, getString(R.string.connecting));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Access-Token", Helper.Member.token(mActivity));

        // The blocking dialog is shown only while there is no mail to show; a refresh over an
        // existing list shows only the swipe spinner.
        if (mMailData == null || mMailData.length == 0) {
            progressDialog.show();
        }

        String url = "https://appservice.example/api/v1.4/mails";

        HTTP.get(url, null, headers, new Request.CallBack() {
            @Override
            public void done(Request request, String data, Request.Status status) {

                if (status == Request.Status.Finished) {
                    WJSON result = new WJSON(data);
                    WLog.write(data);
                    // On a non-200 code the server's reason is shown and the method returns before
                    // mMailData is touched, so the previous list stays on screen.
                    if (result.integer("code") != 200) {
                        progressDialog.dismiss();
                        Utility.alert(getActivity(), result.string("reason"), getString(R.string.yes));
                        return;
                    }

                    // Replaces the whole array; the empty-state label is shown for zero mails and
                    // made invisible otherwise.
                    mMailData = result.object("data").array("mail_list");
                    if (mMailData.length == 0) {
                        tv_no_data.setVisibility(View.VISIBLE);
                    } else {
                        tv_no_data.setVisibility(View.INVISIBLE);
                    }
                    mListView.reloadData();
                }
                if (status == Request.Status.Fail) {
                    // On a network failure, the alert's button closes the whole activity.
                    Utility.alert(getActivity(), getString(R.string.please_check_your_network), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mActivity.finish();
                        }
                    }, getString(R.string.yes));
                }

                // The End branch is where both the swipe spinner and the dialog are stopped.
                if (status == Request.Status.End) {
                    mSwipeLayout.setRefreshing(false);
                    progressDialog.dismiss();
                }
            }
        });
    }

}
