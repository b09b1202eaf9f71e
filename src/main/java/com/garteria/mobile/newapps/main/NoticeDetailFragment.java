/*
 * Shows a set of notices in a ViewPager, one page per notice, starting at a chosen index, with
 * previous and next arrows. The caller must set datas, data and mCurrentIndex before the view is
 * created. Each notice is marked read locally, and readNotices posts that to the server; the
 * notice's group is sent only when the member is not in closing mode. Arrow taps update
 * mCurrentIndex before moving the pager, and finishUpdate then syncs mCurrentIndex with the pager,
 * logs the swipe direction, marks the new page read and shows or hides the arrows.
 */
package com.garteria.mobile.newapps.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.HashMap;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WListView;
import rocks.wildmud.android.libs.WLog;

public class NoticeDetailFragment extends BaseFragment {
    /**
     * The notice that was opened; it is dereferenced in onCreateView, so it must be set first.
     */
    public WJSON data = null;
    /**
     * All notices to page through. getCount treats null as zero pages, but finishUpdate and the
     * next arrow index it directly.
     */
    public WJSON[] datas = null;
    /**
     * The page to open first, then kept equal to the pager's current item.
     */
    public int mCurrentIndex = 0;
    private WJSON[] mMailData = new WJSON[0];
    private ViewPager mViewPager = null;
    private CirclePageIndicator mIndicator = null;
    private int PHONE_REQUEST_CODE = 11;
    private WListView mListView = null;
    private ImageView mPrev, mNext;
    /**
     * Read once in onCreateView; picks the title and the analytics category used for every
     * navigation event.
     */
    private boolean is_closing;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_notice_detail_layout, container, false);

        is_closing = Helper.Member.is_closing(getActivity());
        if (!is_closing)  setTitle("建案通知");
        else  setTitle("社區公告");

        // Only an unread notice is reported. Setting read to 1 on the object first keeps a later
        // check on the same object from posting it again.
        if (data.integer("read") == 0) {
            Log.e("data",""+data);
            data.set("read", 1);
            Log.e("MESSAGE", data + ",");
            if (!Helper.Member.is_closing(getActivity())) {
                readNotices(data.longlong("id"), data.string("group"));
            } else {
                readNotices(data.longlong("id"), null);
            }
        }

        mViewPager = view.findViewById(R.id.vv_pager);
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setCurrentItem(mCurrentIndex);

        mPrev = view.findViewById(R.id.iv_prev);
        mNext = view.findViewById(R.id.iv_next);

        mPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mCurrentIndex changes before setCurrentItem, so finishUpdate finds no difference
                // and does not log this move a second time.
                if (mCurrentIndex == 0) return;
                mCurrentIndex--;
                Helper.Config.firebase_logger(getActivity(),is_closing ? "CommunityNotice" : "BuildingNotice","PreNotice");
                mViewPager.setCurrentItem(mCurrentIndex);
            }
        });

        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stops at the last notice; for a list of 5, indexes 0 to 4 are reachable.
                if (mCurrentIndex >= datas.length - 1) return;
                Helper.Config.firebase_logger(getActivity(),is_closing ? "CommunityNotice" : "BuildingNotice","NextNotice");
                mCurrentIndex++;
                mViewPager.setCurrentItem(mCurrentIndex);
            }
        });
        return view;
    }

    /**
     * Posts a JSON body with message_id as a string, e.g. id 42 and group "A" give
     * {"message_id":"42","group":"A"}, and "group" is left out when it is null. The response is
     * only logged; failures are not reported to the user.
     */
    private void readNotices(long message_id, String group) {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        headers.put("Access-Token", Helper.Member.token(mActivity));
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("message_id", String.valueOf(message_id));

        if (group != null) {
            params.put("group", group);
        }
        Log.e("MESSAGE", params + ",");
        String url = "https://appservice.example/api/v1.4/billboard/read";
        HTTP.post(url, new JSONObject(params).toString(), headers, new Request.CallBack() {
            @Override
            public void done(Request request, String data, Request.Status status) {
                if (status == Request.Status.Finished) {
                    WLog.write(data);
                }
            }
        });
    }

    /**
     * Builds each page on demand; the object returned for a page is its view itself, which is what
     * isViewFromObject compares.
     */
    protected PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return datas == null ? 0 : datas.length;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Fills one page from datas[position]: title, description rendered from HTML, and
            // date.
            View detailView = inflater.inflate(R.layout.view_notice_detail_layout, null);
            WJSON jdata = datas[position];
            Log.e("XXXXX", "" + jdata);
            TextView tv_notice_title = detailView.findViewById(R.id.tv_notice_title);
            TextView tv_info = detailView.findViewById(R.id.tv_info);
            TextView tv_date = detailView.findViewById(R.id.tv_date);
            TextView tv_link = detailView.findViewById(R.id.tv_link);
            LinearLayout llNoticeImageWrap = detailView.findViewById(R.id.ll_attach_box);
            LinearLayout ll_link = detailView.findViewById(R.id.ll_link);

            String title = jdata.string("title");
            String date = jdata.string("date");
            String desc = jdata.string("desc");
            final String link = jdata.string("link");

            WJSON[] files = jdata.array("files");

            Log.e(TAG, title);
            Log.e(TAG, "" + tv_notice_title);
            tv_notice_title.setText(title);
            tv_info.setText(Html.fromHtml(desc));
            tv_date.setText(date);

            // The link row is made invisible, still taking space, when there is no link. A tap
            // opens the link in a viewer, and any exception, such as no app to handle it, shows an
            // alert instead.
            ll_link.setVisibility(link != null && link.length() > 0 ? View.VISIBLE : View.INVISIBLE);

            if (link != null && link.length() > 0) {
                tv_link.setText(String.format("連結：%s", link));
                tv_link.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            //打開預設瀏覽器
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception ex) {
                            Utility.alert(NoticeDetailFragment.this.getActivity(), "無法開啟這個連結", "確定");
                        }
                    }
                });
            }

            // Adds one attachment view per file; it is hidden when the filename is null or the
            // literal text "null", and a tap opens the file's address.
            llNoticeImageWrap.removeAllViews();
            for (int i = 0; i < files.length; i++) {
                WJSON file = files[i];
                String fileType = file.string("file_type");
                final String filename = file.string("file");

                View attachView = inflater.inflate(R.layout.view_attach, null);
                LinearLayout llAttach = attachView.findViewById(R.id.ll_attach);
                llAttach.setVisibility(filename != null && !filename.equalsIgnoreCase("null") ? View.VISIBLE : View.INVISIBLE);
                llAttach.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(filename));
                        startActivity(intent);
                    }
                });
                llNoticeImageWrap.addView(attachView);
            }

            ViewPager pager = (ViewPager) container;
            // A page that lies before the current item is inserted at the front of the pager's
            // children, and any other page is appended.
            if (pager.getCurrentItem() > position) {
                pager.addView(detailView, 0);
            } else {
                pager.addView(detailView);
            }
            return detailView;
        }

        @Override
        public void finishUpdate(View container) {
            ViewPager pager = (ViewPager) container;
            int p = pager.getCurrentItem();
            if (mCurrentIndex != p) {
                if (p > mCurrentIndex) {
                    Helper.Config.firebase_logger(getActivity(), is_closing ? "CommunityNotice" : "BuildingNotice", "NextNotice");
                } else {
                    Helper.Config.firebase_logger(getActivity(), is_closing ? "CommunityNotice" : "BuildingNotice", "PreNotice");
                }
            }
            mCurrentIndex = p;
            // Swiping onto an unread notice reports it the same way onCreateView does for the
            // first one.
            if (datas[mCurrentIndex].integer("read") == 0) {
                Log.e("data",""+data);
                datas[mCurrentIndex].set("read", 1);

                if (!Helper.Member.is_closing(getActivity())) {
                    readNotices(datas[mCurrentIndex].longlong("id"),datas[mCurrentIndex].string("group"));
                } else {
                    readNotices(datas[mCurrentIndex].longlong("id"),null);
                }
            }

            if (p == 0) {
                mPrev.setVisibility(View.INVISIBLE);
            } else {
                mPrev.setVisibility(View.VISIBLE);
            }

            if (p >= datas.length - 1) {
                mNext.setVisibility(View.INVISIBLE);
            } else {
                mNext.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };

}
