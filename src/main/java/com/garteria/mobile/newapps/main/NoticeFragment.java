/*
 * Shows a pull-to-refresh list of notices loaded from the billboard endpoint, in one of two modes
 * chosen by Helper.Member.is_closing: when it is false the filter bar is hidden and a separate
 * empty view is used, and when it is true the category filter and keyword search stay usable.
 * Creating the view, swiping down, submitting or clearing the search and confirming a category
 * each set the shared mKeyword and mTypeId fields and then call requestNotices, which turns them
 * into query parameters. A successful response replaces mNoticeData and mNoticeTypes and reloads
 * the list, whose data source reads rows straight from mNoticeData. Tapping a row hands the whole
 * array and the tapped index to NoticeDetailFragment.
 */
package com.garteria.mobile.newapps.main;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

/**
 * 建案通知 / 社區公告
 */
@SuppressLint("ValidFragment")
public class NoticeFragment extends BaseFragment {

    /**
     * Starts as an empty array, not null, so the row count is zero and requestNotices shows its
     * progress dialog before the first response arrives.
     */
    private WJSON[] mNoticeData = {};
    /**
     * Categories from the last response; the filter dialog lists them after an extra leading
     * entry, so dialog position p maps to index p - 1 here.
     */
    private WJSON[] mNoticeTypes= {};

    private ViewPager mViewPager                = null;
    private CirclePageIndicator mIndicator      = null;
    private int PHONE_REQUEST_CODE              = 11;
    private WListView mListView                 = null;
    private SwipeRefreshLayout mSwipeLayout     = null;

    /**
     * Dialog position of the chosen category; -1 (never chosen) and 0 (the leading "所有公告" entry)
     * both send no c_id.
     */
    private int mTypeId                         = -1;
    /**
     * Null or empty means no keyword parameter is sent.
     */
    private String mKeyword                     = null;
    private TextView mTextType                  = null;

    private LinearLayout ll_nodata = null;
    /**
     * Set only in community mode and left null otherwise; the response handler relies on that null
     * to skip filter-bar visibility changes.
     */
    private RelativeLayout rl_fileter = null;


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.app_notice_layout, container, false);
        // Project notices have no category filter, so the filter bar is hidden up front and the
        // project-specific empty view is used instead.
        if (!Helper.Member.is_closing(getActivity())) {
            //項目通知
            view.findViewById(R.id.rl_fileter).setVisibility(View.GONE);

            ll_nodata = view.findViewById(R.id.ll_unclosing_nodata);
            setTitle("建案通知");

        } else {
            //社區公告資料
            ll_nodata = view.findViewById(R.id.ll_nodata);
            // The filter bar is kept so the response handler can hide it when a search with no
            // filter comes back empty.
            rl_fileter = view.findViewById(R.id.rl_fileter);
            setTitle("社區公告");
        }

        /*firebase*/
        final boolean is_closing =Helper.Member.is_closing(getActivity());

        mTextType = view.findViewById(R.id.tv_filter);
        mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                requestNotices();
            }
        });
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.app_key_color));

        mListView = view.findViewById(R.id.list_view);
        // A tap opens the detail screen with the full array and the row index, so the detail
        // screen can move between notices; it is pushed onto the first tab's stack.
        mListView.delegate = new WListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View itemView, IndexPath indexPath) {

                // Reads from the array the adapter last drew, so the row index matches what the
                // user tapped.
                WJSON data = mNoticeData[indexPath.row];

                /*firebase*/
                if (is_closing) {
                    Helper.Config.firebase_logger(getActivity(), "CommunityNotice", "NoticeAll");
                } else {
                    Helper.Config.firebase_logger(getActivity(), "BuildingNotice", "NoticeAll");
                }

                NoticeDetailFragment fragment = new NoticeDetailFragment();
                fragment.data = data;
                fragment.datas = mNoticeData;
                fragment.mCurrentIndex = indexPath.row;

                mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], fragment, true, true);
            }
        };
        mListView.setDataSource(new WListView.DataSource() {
            @Override
            public View getItemView(WListView listView, View convertView, IndexPath indexPath) {

                Holder holder;
                // Holder pattern: a recycled view without a tag is inflated anew, otherwise its
                // cached child views are reused and no lookups are repeated.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_notice_item, null);
                    holder = new Holder();
                    holder.iv_attach = (ImageView) convertView.findViewById(R.id.iv_attach);
                    holder.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
                    holder.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
                    holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.tv_notify_date = (TextView) convertView.findViewById(R.id.tv_notify_date);

                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                WJSON data = mNoticeData[indexPath.row];

                Log.e("DATA", data + "");

                String title = data.string("title");
                String date = data.string("date");
                String info = data.string("desc");
                // The category name and s_date are joined with a colon, e.g. cname "Admin" and
                // s_date "x" give "Admin:x".
                String notifyDate = data.string("cname") + ":" + data.string("s_date");
                int read = data.integer("read");

                // Unread rows (read == 0) are bold; the else branch resets recycled views to
                // normal, or a row drawn after an unread one would stay bold.
                if (read == 0) {
                    holder.tv_title.setTypeface(null, Typeface.BOLD);
                    holder.tv_info.setTypeface(null, Typeface.BOLD);
                    holder.tv_date.setTypeface(null, Typeface.BOLD);
                    holder.tv_notify_date.setTypeface(null, Typeface.BOLD);
                } else {
                    holder.tv_title.setTypeface(null, Typeface.NORMAL);
                    holder.tv_info.setTypeface(null, Typeface.NORMAL);
                    holder.tv_date.setTypeface(null, Typeface.NORMAL);
                    holder.tv_notify_date.setTypeface(null, Typeface.NORMAL);
                }

                holder.tv_title.setText(title);
                // The description is rendered as HTML, so tags in desc become styled text rather
                // than showing literally.
                holder.tv_info.setText(Html.fromHtml(info));
                holder.tv_date.setText(date);

                // The icon shows only when file is present and is not the literal text "null" in
                // any case; INVISIBLE keeps the row layout the same width either way.
                if (data.string("file") != null) {
                    holder.iv_attach.setVisibility(data.string("file").equalsIgnoreCase("null") ? View.INVISIBLE : View.VISIBLE);
                } else {
                    holder.iv_attach.setVisibility(View.INVISIBLE);
                }

                holder.tv_notify_date.setText(notifyDate);


                return convertView;

            }

            @Override
            public View getSectionView(WListView listView, View convertView, int section) {
                return null;
            }

            @Override
            public int numberOfSectionsInListView(WListView.WMBaseAdapter adapter) {
                // Zero sections; the adapter draws rows only, so getSectionView is never given
                // content.
                return 0;
            }

            @Override
            public int numberOfRowsInSection(WListView.WMBaseAdapter adapter, int section) {
                return mNoticeData == null ? 0 : mNoticeData.length;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only when the first row sits exactly at the top; with
                // no child views shown, enable stays false and the swipe gesture is off.
                boolean enable = false;
                if (mListView != null && mListView.getChildCount() > 0) {
                    boolean firstItemVisible = mListView.getFirstVisiblePosition() == 0;
                    boolean topOfFirstItemVisible = mListView.getChildAt(0).getTop() == 0;
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                mSwipeLayout.setEnabled(enable);
            }
        });

        EditText searchBox = (EditText) view.findViewById(R.id.et_search);
        searchBox.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The key-event test comes last in the || chain, so it is only evaluated when the
                // action id is neither SEARCH nor DONE.
                if (id == EditorInfo.IME_ACTION_SEARCH ||
                        id == EditorInfo.IME_ACTION_DONE ||
                        keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    EditText searchBox = (EditText) view.findViewById(R.id.et_search);
                    // The keyword is read at submit time, not on each keystroke, so typing alone
                    // never triggers a request.
                    mKeyword = searchBox.getText().toString();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

                    /*firebase*/
                    Helper.Config.firebase_logger(getActivity(), "CommunityNotice", "NoticeKeyword");

                    requestNotices();
                    // Returning true consumes the action so the editor does not run its default
                    // handling as well.
                    return true;
                }
                return false;
            }
        });
        searchBox.setImeActionLabel("搜尋", EditorInfo.IME_ACTION_SEARCH);

        view.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {
            @Override
                public void onClick(View v) {
                // Same as submitting from the keyboard, but the soft keyboard is left open.
                EditText searchBox = (EditText) view.findViewById(R.id.et_search);
                mKeyword = searchBox.getText().toString();

                /*firebase*/
                Helper.Config.firebase_logger(getActivity(),"CommunityNotice", "NoticeKeyword");

                requestNotices();
            }
        });
        view.findViewById(R.id.rl_filter_btn).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                /*firebase*/
                Helper.Config.firebase_logger(getActivity(), "CommunityNotice", "NoticeItem");

                // Index 0 is the "show all" entry and each category moves up by one, e.g.
                // categories [A, B] give ["所有公告", A, B].
                final String[] type = new String[mNoticeTypes.length + 1];
                type[0] = "所有公告";
                for (int i = 0; i < mNoticeTypes.length; i++) {
                    type[i + 1] = mNoticeTypes[i].string("c_name");
                }
                // The dialog always opens with the first entry checked, whatever mTypeId currently
                // holds.
                new AlertDialog.Builder(getActivity())
                        .setSingleChoiceItems(type, 0, null)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AlertDialog alertDialog = (AlertDialog) dialog;
                                // The checked position is stored as is; requestNotices subtracts
                                // one to find the category, so choosing B above sets 2 and sends
                                // mNoticeTypes[1]'s c_id.
                                mTypeId = alertDialog.getListView().getCheckedItemPosition();
                                mTextType.setText(type[mTypeId]);
                                EditText searchBox = (EditText) view.findViewById(R.id.et_search);
                                // The current search text is picked up as well, so the category
                                // and any typed keyword are applied together.
                                mKeyword = searchBox.getText().toString();
                                requestNotices();
                            }
                        })
                        .show();
            }
        });
        view.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText searchBox = (EditText) view.findViewById(R.id.et_search);
                searchBox.setText("");
                // Clearing resets only the keyword; a chosen category stays in mTypeId and is
                // still sent.
                mKeyword = null;
                requestNotices();
            }
        });

        requestNotices();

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

    private void requestNotices() {
        // The dialog is shown only while the list is empty, so a refresh over existing rows relies
        // on the swipe indicator instead; the End status dismisses it either way.
        final ProgressDialog pg = Utility.ProgressDialog(mActivity, getString(R.string.connecting));
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        // The member's token goes in the Access-Token header on every request.
        header.put("Access-Token", Helper.Member.token(mActivity));
        HashMap<String, String> data = new HashMap<>();
        // Values above zero point past the dialog's leading "all" entry, hence the minus one.
        if (mTypeId > 0) {
            data.put("c_id", mNoticeTypes[mTypeId - 1].string("c_id"));
        }
        if (mKeyword != null && mKeyword.length() != 0) {
            data.put("keyword", mKeyword);
        }
        if (mNoticeData == null || mNoticeData.length == 0) {
            pg.show();
        }

        // The callback runs once per status; Finished or Fail is handled first, and End then
        // clears the refresh spinner and the progress dialog.
        HTTP.get("https://appservice.example/api/v1.4/billboard", data, header, new Request.CallBack() {
            @Override
            public void done(Request request, String response, Request.Status status) {
                if (status == Request.Status.Finished) {
                    try {
                        WJSON result = new WJSON(response);
                        WLog.write(response);
                        // Only code 200 updates the list; any other code shows the server's reason
                        // text.
                        if (result.integer("code") == 200) {

                            //closing即社區 true即建案 false
                            boolean is_closing = Helper.Member.is_closing(getActivity());
                            if (!is_closing) {
                                mNoticeData = result.object("data").array("notices");
                            } else {

                                mNoticeData = result.object("data").array("notices");

                            }

                            // The no-data view is shown when a response has no notices. In
                            // community mode the filter bar is also hidden, unless a category or
                            // keyword is set, so it can still be changed. Notices bring both back.
                            if (mNoticeData.length == 0) {
                                ll_nodata.setVisibility(View.VISIBLE);
                                // the filter bar is only looked up for community notices
                                if (rl_fileter != null && mTypeId <= 0 && (mKeyword == null || mKeyword.length() == 0)) {
                                    rl_fileter.setVisibility(View.GONE);
                                }
                            } else {
                                ll_nodata.setVisibility(View.GONE);
                                if (rl_fileter != null) {
                                    rl_fileter.setVisibility(View.VISIBLE);
                                }
                            }

                            // Categories are replaced after the notices on every successful call,
                            // so dialog positions always refer to the latest list.
                            mNoticeTypes = result.object("data").array("categorys");
                            // Redraws from mNoticeData, which the data source reads directly.
                            mListView.reloadData();
                        } else {
                            pg.dismiss();
                            Utility.alert(getActivity(), result.string("reason"), getString(R.string.yes));
                        }
                    } catch (Exception e) {
                    }
                }

                // On a network failure the alert's confirm button closes the whole hosting
                // activity.
                if (status == Request.Status.Fail) {
                    Utility.alert(getActivity(), getString(R.string.please_check_your_network), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int i) {
                            mActivity.finish();
                        }
                    }, getString(R.string.yes));
                }


                if (status == Request.Status.End) {
                    mSwipeLayout.setRefreshing(false);
                    pg.dismiss();
                }

            }
        });
    }


    /**
     * Caches one row's child views in the row's tag so getItemView skips findViewById on reuse.
     */
    static class Holder {

        ImageView iv_attach;
        TextView tv_info;
        TextView tv_date;
        TextView tv_title;
        TextView tv_notify_date;
    }

}
