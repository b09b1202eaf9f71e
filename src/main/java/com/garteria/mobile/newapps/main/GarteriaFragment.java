/*
 * Shows a paged carousel of new cases fetched from the backend, each page with a picture, a title,
 * a scrollable description and an optional call button. onCreateView starts the fetch. When it
 * succeeds, the case array becomes the adapter's data, the pager and circle indicator are linked,
 * and the pager's scroller is swapped for a FixedSpeedScroller set to 500. While the fragment is
 * started, a background thread steps the pager back and forth through the pages, posting each move
 * to the UI thread, and onStop interrupts that thread. Tapping a page's call button asks for
 * confirmation and, once the phone permission is held, dials the listed number.
 */
package com.garteria.mobile.newapps.main;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.FixedSpeedScroller;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.R;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WLog;

public class GarteriaFragment extends BaseFragment {
    /**
     * Starts as an empty array so the adapter reports zero pages until the fetch fills it; the
     * carousel does nothing while it is empty.
     */
    private WJSON[] mNewsData = new WJSON[]{};
    private ViewPager mViewPager = null;
    private CirclePageIndicator mIndicator = null;
    private int PHONE_REQUEST_CODE = 11;
    /**
     * Holds only the latest carousel thread, which is the one stopCarousel interrupts.
     */
    private Thread mThread = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.app_news_layout, container, false);

        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);

        setTitle("遠雄專區");
        // Each view creation starts a new fetch and shows a progress dialog while it runs.
        requestNews();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each onStart creates a new carousel thread; onStop interrupts it.
        startCarousel();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopCarousel();
    }

    private void requestNews() {
        // The dialog is dismissed on status End, or earlier when the server answers with a code
        // other than 200.
        final ProgressDialog progressDialog = Utility.ProgressDialog(mActivity, getString(R.string.connecting));
        progressDialog.show();
        HTTP.get("https://appservice.estate-portal.example/api/v1.4/newcases", null, new Request.CallBack() {
            @Override
            public void done(Request request, String result, Request.Status status) {
                if (status == Request.Status.Finished) {
                    WJSON wjson = new WJSON(result);
                    WLog.write(result);
                    // A reply whose code is not 200 shows the server's reason and leaves the pager
                    // without an adapter, so no pages appear.
                    if(wjson.integer("code") != 200){
                        progressDialog.dismiss();
                        Utility.alert(getActivity(), wjson.string("reason"), getString(R.string.yes));
                        return;
                    }
                    mNewsData = wjson.object("data").array("cases");

                    mViewPager.setAdapter(mPagerAdapter);
                    //建立關係
                    mIndicator.setViewPager(mViewPager);

                    //viewpager 設定畫面轉換速度

                    try {
                        //Setting viewpager animation field
                        AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
                        Field mScroller = null;
                        // ViewPager keeps its scroller in a private field named mScroller; setting
                        // it through reflection routes the pager's animated page changes,
                        // including carousel steps, through FixedSpeedScroller. If the field is
                        // absent or cannot be set, the exception is dropped and the pager keeps
                        // its default scroller.
                        mScroller = ViewPager.class.getDeclaredField("mScroller");
                        mScroller.setAccessible(true);
                        FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);
                        scroller.setFixedDuration(500);
                        mScroller.set(mViewPager, scroller);
                    } catch (NoSuchFieldException e) {
                    } catch (IllegalArgumentException e) {
                    } catch (IllegalAccessException e) {
                    }
                }

                // A network failure shows an alert whose button finishes the hosting activity,
                // leaving this screen entirely.
                if (status == Request.Status.Fail) {
                    Utility.alert(getActivity(), getString(R.string.please_check_your_network),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            }, getString(R.string.yes));
                }

                if (status == Request.Status.End) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    private void stopCarousel() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    /**
     * Each call creates and starts a fresh thread, since a Thread cannot be started twice. The
     * thread waits six seconds, then moves one page every four seconds, bouncing at both ends:
     * with three pages the positions run 0, 1, 2, 1, 0, 1 and so on. The direction flag lives in
     * the Runnable, so the thread from the next onStart begins moving right again.
     */
    private void startCarousel() {
        mThread = new Thread(new Runnable() {
            private boolean is_right = true;

            @Override
            public void run() {
                try {
                    Thread.sleep(6 * 1000);
                    while (true) {
                        // An interrupt that lands outside sleep only sets the flag, and this check
                        // ends the loop; one that lands during sleep throws InterruptedException,
                        // which ends the loop as well.
                        if (Thread.interrupted()) {
                            break;
                        }
                        // A fragment with no activity has nowhere to post, so the thread just
                        // ends.
                        if (mActivity == null) return;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mNewsData == null || mNewsData.length == 0) return;

                                // Reading the position from the pager means a swipe by the user
                                // changes where the next step starts.
                                int current = mViewPager.getCurrentItem();
                                // Reaching the last page turns the direction left; reaching page 0
                                // while moving left turns it right again. With one page, both
                                // checks fire on page 0, leaving the direction as right, and
                                // ViewPager clamps the request for page 1 to the last page, so
                                // nothing moves.
                                if (current == mNewsData.length - 1 && is_right) {
                                    is_right = false;
                                }
                                if (current == 0 && is_right == false) {
                                    is_right = true;
                                }
                                if (is_right) {
                                    mViewPager.setCurrentItem(++current);
                                } else {
                                    mViewPager.setCurrentItem(--current);
                                }
                            }
                        });

                        Thread.sleep(4 * 1000);
                    }
                } catch (InterruptedException ignored) {
                    System.out.println("InterruptedException");
                }
            }
        });
        mThread.start();
    }

    /**
     * Adapter over mNewsData using the View-based PagerAdapter callbacks; each page's root view is
     * also the key object that instantiateItem returns and isViewFromObject compares by identity.
     */
    protected PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            if(mNewsData == null) return 0;
            return mNewsData.length;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            // Before a page is removed, the bitmaps behind its image view's background and image
            // are detached from the view and recycled to free their memory at once; a page without
            // that view, or without those drawables, is only removed.
            View view = ((ViewGroup) object).findViewById(R.id.imageView);
            if (view != null && ((ImageView) view).getBackground() != null) {
                ((ImageView) view).getBackground().setCallback(null);
                Bitmap bitmap1 = ((BitmapDrawable) ((ImageView) view).getBackground()).getBitmap();
                ((ImageView) view).setBackgroundColor(Color.TRANSPARENT);
                bitmap1.recycle();
            }
            if (view != null && ((ImageView) view).getDrawable() != null) {
                ((ImageView) view).getDrawable().setCallback(null);
                Bitmap bitmap2 = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
                bitmap2.recycle();
            }
            ((ViewPager) container).removeView((View) object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void finishUpdate(View container) {
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            // Each page is inflated fresh with no parent and starts with the logo placeholder
            // centred inside the view; a successful picture load switches it to a centre-cropped
            // picture.
            LayoutInflater inflater = getActivity().getLayoutInflater();
            final View itemView = inflater.inflate(R.layout.news_photo, null);

            final WJSON wjson = mNewsData[position];

            final ImageView imageView = (ImageView) itemView.findViewById(R.id.iv_news);
            TextView tv_title = (TextView) itemView.findViewById(R.id.tv_title);
            TextView tv_content = (TextView) itemView.findViewById(R.id.tv_content);
            Button btn_callout = (Button) itemView.findViewById(R.id.btn_callout);

            tv_title.setText(wjson.string("title"));
            tv_content.setText(wjson.string("desc"));
            tv_content.setMovementMethod(ScrollingMovementMethod.getInstance());
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageResource(R.drawable.logo_login);


            // An empty tel hides the button with INVISIBLE, which keeps its space in the layout.
            final String tel = wjson.string("tel");
            btn_callout.setVisibility(tel.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            btn_callout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        mNewsData[position].string("link");
                        String message = String.format(getString(R.string.callout_confirm), tel);
                        // The confirm dialog's message is the callout_confirm format string filled
                        // with the number; only its call-phone button goes on to dial.
                        Utility.ErrorAlertDialog(mActivity, null, message, getString(R.string.cancel), getString(R.string.call_phone), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // 檢測是否已經獲取權限
                                int hasPermission = ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE);
                                // Without the permission, this tap only requests it and returns;
                                // the number is dialled on a later tap once the permission is
                                // held.
                                if (hasPermission != PackageManager.PERMISSION_GRANTED) { // 未獲取權限
                                    // 申請撥打電話權限
                                    requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PHONE_REQUEST_CODE);
                                    return;
                                }
                                // 撥打電話
                                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                startActivity(intent);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            try {
                final String pic = wjson.string("pic");
                if (pic.length() > 0) {
                    Utility.loadImageWithUrl(getActivity(), pic, new Utility.onLoadImageCallback() {
                        @Override
                        public void done(final Drawable drawable) {
                            if (drawable != null) {
                                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                imageView.setImageDrawable(drawable);
                            }
                        }
                    });
                }

                // A page that lies left of the current item is inserted as the first child; any
                // other page is appended.
                if (((ViewPager) container).getCurrentItem() > position) {
                    ((ViewPager) container).addView(itemView, 0);
                } else {
                    ((ViewPager) container).addView(itemView);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return itemView;
        }
    };

    /**
     * 接收申请权限的返回结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PHONE_REQUEST_CODE && grantResults.length > 0) {
            int result = grantResults[0];
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
