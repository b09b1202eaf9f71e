/*
 * Builds the home screen: a grid of nine shortcut buttons, a banner ViewPager and a scrolling
 * notice line. onCreateView picks one of two layouts from Helper.Member.is_closing and points four
 * parallel arrays (view ids, tags, analytics tags, fragment classes) at the matching set, so one
 * index describes one button everywhere. It then sends up to three HTTP requests whose callbacks
 * fill mNewsData, mBadges, mPhotos and mNoticeData and attach mPagerAdapter. Banner pages are
 * ordered as videos, then one photo page if there are photos, then news items. onResume applies
 * the activity's menu config and starts the carousel thread, onPause stops both carousel threads,
 * and onStart/onStop register and unregister a receiver that reapplies the menu config.
 */
package com.garteria.mobile.newapps.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.FixedSpeedScroller;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.VideoFragment;
import com.garteria.mobile.newapps.WebViewFragment;
import com.garteria.mobile.newapps.web.BookingFragment;
import com.garteria.mobile.newapps.web.CasePeriodFragment;
import com.garteria.mobile.newapps.web.ContactsFragment;
import com.garteria.mobile.newapps.web.DrawingFragment;
import com.garteria.mobile.newapps.web.EBookFragment;
import com.garteria.mobile.newapps.web.GasFragment;
import com.garteria.mobile.newapps.web.PaymentFragment;
import com.garteria.mobile.newapps.web.PeriodPaymentFragment;
import com.garteria.mobile.newapps.web.PointFragment;
import com.garteria.mobile.newapps.web.ProfileFragment;
import com.garteria.mobile.newapps.web.RepairFragment;
import com.garteria.mobile.newapps.web.YoutubeVideoFragment;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Request.Status;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WLog;

/**
 * Shares its state across the lifecycle callbacks, the HTTP callbacks and two background threads;
 * the threads only touch views through mActivity.runOnUiThread.
 */
public class MainFragment extends BaseFragment {
    /**
     * Set in onCreateView to one of the two id arrays; entry i here, in mHomeItemTag, mFirebaseTag
     * and mFragmentItem must describe the same button, so all four must keep the same length and
     * order.
     */
    private int[] mHomeItem = {};
    // for closing
    private final int[] mHomeClosingItem = {R.id.home_btn1, R.id.home_btn2, R.id.home_btn3,
            R.id.home_btn4, R.id.home_btn5, R.id.home_btn6,
            R.id.home_btn7, R.id.home_btn8, R.id.home_btn9};

    // for unclosing
    private final int[] mHomeUnClosingItem = {R.id.home_btn1, R.id.home_btn2, R.id.home_btn3,
            R.id.home_btn4, R.id.home_btn5, R.id.home_btn6,
            R.id.home_btn7, R.id.home_btn8, R.id.home_btn9
    };


    /**
     * Tags for the unclosing layout, stored as view tags and matched against menu "action" values
     * in updateView; "Profile", "LINE" and "AfterSalesService" are enabled there without a menu
     * check, and "EBook" and "LINE" get their own branches in mClick.
     */
    private final String[] mHomeUnClosingItemTag = {"Announcement", "CasePeriod", "PeriodPayment", "Drawing", "Contacts", "EBook", "LINE", "Profile", "AfterSalesService"};
    /**
     * Tags for the closing layout; the "Mail" button can only be enabled when the profile's
     * mail_route matches one of the two values checked in updateView, and the "AfterSalesService"
     * view may be retagged "Repair" in onCreateView.
     */
    private final String[] mHomeClosingItemTag = {"Announcement", "Booking", "Points", "EBook", "Mail", "Gas", "Records", "Profile", "AfterSalesService"};
    private String[] mHomeItemTag = {};
    private String[] mFirebaseTag = {};

    /**
     * Analytics tags passed as the first argument to Helper.Config.firebase_logger when the button
     * at the same index is tapped.
     */
    private final String[] mFirebaseClosingTag = {"CommunityNotice", "PublicUtilities", "Points", "Ebook_RAHouse", "MailNotice", "GasMeterRecord", "BillingRecord_RAHouse", "Profile_RAHouse", "RepairingService"};
    /**
     * Analytics tags for the unclosing layout, indexed like mHomeUnClosingItemTag.
     */
    private final String[] mFirebaseUnClosingTag = {"BuildingNotice", "ConstructionAlbum", "BillingRecord_PS", "ContactCustomer_PS", "ID_Download_PS", "Ebook_PS", "Line_PS", "Profile_PS", "AfterSaleService_PS"};


    /**
     * Points at one of the two class arrays rather than a copy, so the replacements made in
     * onCreateView write into that array and stay for later views of this fragment instance.
     */
    private Class[] mFragmentItem = {};

    /**
     * Closing-layout destinations; entries for "Mail" and "AfterSalesService" can be swapped for
     * other classes in onCreateView depending on the profile's routes.
     */
    private final Class[] mClosingFragmentItem = {NoticeFragment.class,
            BookingFragment.class, PointFragment.class, EBookFragment.class,
            MailFragment.class, GasFragment.class, PaymentFragment.class, ProfileFragment.class, RepairFragment.class};

    /**
     * The null entry sits at the "LINE" index; mClick returns from the LINE branch before the
     * class lookup, so this slot is never instantiated.
     */
    private final Class[] mUnClosingFragmentItem = {NoticeFragment.class,
            CasePeriodFragment.class, PeriodPaymentFragment.class,
            DrawingFragment.class, ContactsFragment.class,
            EBookFragment.class, null,
            ProfileFragment.class, RepairFragment.class};

    /**
     * Root view of the current layout; checkPostDelayed posts its retries on it.
     */
    private View mView = null;
    /**
     * Buttons that updateView may enable, in grid order; a hidden AfterSalesService button is left
     * out, and the list is cleared and refilled on each onCreateView.
     */
    private List<View> mViews = new ArrayList<View>();
    private TextView mNotify = null;
    /**
     * Menu groups from the activity's menu config; null until the activity has it, which is why
     * checkPostDelayed keeps retrying.
     */
    private WJSON[] mMenus = null;
    private ViewPager mViewPager = null;
    private CirclePageIndicator mIndicator = null;
    protected FragmentPagerAdapter mFragmentPagerAdapter;
    /**
     * Banner news items from the newcases request; kept across view recreation so a later
     * onCreateView attaches the adapter without requesting again.
     */
    private WJSON[] mNewsData = null;
    /**
     * Only notices whose scrolling_text is 1; the ticker steps through them with mNoticeIndex.
     */
    private WJSON[] mNoticeData = null;
    private WJSON mBadges = null;
    /**
     * Index of the notice shown in mNotify; the carousel wraps it back to 0 after the last notice.
     */
    private int mNoticeIndex = 0;
    /**
     * Request code passed with the CALL_PHONE permission request from the news call button.
     */
    private int PHONE_REQUEST_CODE = 0x0B;
    /**
     * Video pages come first in the banner, so their count shifts the photo page and every news
     * index.
     */
    private WJSON[] mVideos = {};
    /**
     * When non-empty, all photos share one banner page that mPhotoThread cycles through; when
     * empty, that page is left out.
     */
    private WJSON[] mPhotos = {};
    /**
     * Seconds each photo stays on screen, read from the home response; used to pace the photo
     * thread.
     */
    private int photos_delay = 2;
    /**
     * View tags set on the photo page so finishUpdate can find its views with findViewWithTag and
     * hand them to startPhotoCarousel.
     */
    private String PHOTOS_TAG_VIEW = "PHOTOS_TAG_VIEW";
    private String CONTENT_TAG_VIEW = "CONTENT_TAG_VIEW";
    private String PHOTOS_TAG_VIEW2 = "PHOTOS_TAG_VIEW2";
    /**
     * Opened in a WebViewFragment when the banner text is tapped on the photo page; set only when
     * the home response has photos.
     */
    private String mPhotoUrl = null;
    /**
     * Opened in a YoutubeVideoFragment when the banner text is tapped on a video page 0.
     */
    private String mVideoUrl = null;
    /**
     * Banner controls exist only in the unclosing layout and stay null in the closing one, so code
     * using them runs only on the unclosing path.
     */
    private RelativeLayout mControlBox = null;
    private ImageView mBannerNext = null;
    private ImageView mBannerPrev = null;
    private TextView mBannerText = null;

    /**
     * Listens for AppMainTabActivity.OLA_BROADCAST_STRING while registered between onStart and
     * onStop.
     */
    private BroadcastReceiver mConfigReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onResume", "OLA_BROATCAST_STRING onReceive");
            // Re-reads the menu config and keeps retrying until it is available, then enables the
            // matching buttons.
            checkPostDelayed();
        }
    };

    /**
     * Every home button's view id is overwritten with its array index in onCreateView, so
     * v.getId() indexes mHomeItemTag, mFirebaseTag and mFragmentItem directly. Any exception here,
     * including a null class in the fragment slot, is logged, and the tap then does nothing.
     */
    private View.OnClickListener mClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // v.getId() is the array index assigned in onCreateView, not a resource id.
                if (mHomeItemTag[v.getId()].equalsIgnoreCase("EBook")) {
                    // When the reader package is installed, its launcher activity is opened
                    // instead of pushing EBookFragment; otherwise control falls through to the
                    // class lookup below.
                    if (appInstalledOrNot("tw.com.garteria.readerhd")) {
                        Helper.Config.firebase_logger(getActivity(), mFirebaseTag[v.getId()], "OpenEbookApp");
                        PackageManager manager = getActivity().getPackageManager();
                        Intent intent = manager.getLaunchIntentForPackage("tw.com.garteria.readerhd");
                        startActivity(intent);
                        return;
                    } else {
                        Helper.Config.firebase_logger(getActivity(), mFirebaseTag[v.getId()], "Btn");
                    }
                } else if (mHomeItemTag[v.getId()].equalsIgnoreCase("LINE")) {
                    JSONObject target = new JSONObject();
                    try {
                        target.put("action_type", "LINE");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // When the chat app is installed, the profile link is opened with ACTION_VIEW;
                    // otherwise the store is opened with a market: URI, and the web store page is
                    // used when no activity handles market: links.
                    boolean app_installed = appInstalledOrNot("jp.naver.line.android");
                    Log.e("XXXXX", mFirebaseTag[v.getId()]);
                    Helper.Config.firebase_logger(getActivity(), mFirebaseTag[v.getId()], "Btn");

                    if (app_installed) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://line.me/R/ti/p/%40example"));
                        startActivity(intent);
                    } else {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=jp.naver.line.android")));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
                        }
                    }
                    // Returns so the LINE tap never reaches the fragment-class lookup, whose slot
                    // for LINE is null.
                    return;
                } else {
                    Helper.Config.firebase_logger(getActivity(), mFirebaseTag[v.getId()], "Btn");
                }
                // Every other tag instantiates its class through the no-argument constructor and
                // pushes it onto the first tab's stack; a failing constructor or cast ends in the
                // catch below.
                Class c = mFragmentItem[v.getId()];
                Log.e("ccc", c.toString());
                BaseFragment cFragment = (BaseFragment) c.newInstance();
                mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], cFragment, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Banner/notice carousel thread; null means not running, and both onResume and the home
     * callback start it only when it is null.
     */
    private Thread mThread = null;

    /**
     * Raises buttons from the dimmed, unclickable state set in onCreateView to full alpha and
     * clickable; it never dims a button again, so a button stays enabled after a later config
     * drops its action.
     */
    private void updateView(WJSON menus[]) {
        Log.e("updateView", "updateView" + mViews);
        boolean is_enable = false;
        for (int i = 0; i < mViews.size(); i++) {
            View v = mViews.get(i);
            if (v != null) {
                // Profile, LINE and AfterSalesService are enabled without looking at the menus; a
                // view retagged "Repair" no longer matches here and depends on the menus like the
                // others.
                if (v.getTag().toString().equalsIgnoreCase("Profile")) {
                    v.setAlpha(1.0f);
                    v.setClickable(true);
                    continue;
                }
                if (v.getTag().toString().equalsIgnoreCase("LINE")) {
                    v.setAlpha(1.0f);
                    v.setClickable(true);
                    continue;
                }



                if (v.getTag().toString().equalsIgnoreCase("AfterSalesService")) {
                    v.setAlpha(1.0f);
                    v.setClickable(true);
                    continue;
                }

                is_enable = false;
                // The profile is read again for each remaining button; the mail check only affects
                // the view tagged "Mail".
                WJSON profile = Helper.Member.profile(mActivity);

                // Mail service counts as present when mail_route equals either of the two values
                // compared here, ignoring case.
                boolean is_mail_case = profile.object("user").string("mail_route").equalsIgnoreCase("新郵件代收");
                if (is_mail_case == false) {

                    is_mail_case = profile.object("user").string("mail_route").equalsIgnoreCase("舊郵件代收");

                }


                // without mail service the Mail button stays disabled
                if (is_mail_case == false) {
                    if (v.getTag().toString().equalsIgnoreCase("Mail")) {
                        continue;
                    }
                }

                // A button is enabled when any item in any menu group has an "action" equal to its
                // tag; unlike the tag checks above this comparison is case-sensitive. Example: an
                // item {"action":"Booking"} enables the Booking button.
                for (int j = 0; j < menus.length; j++) {
                    WJSON[] items = menus[j].array("items");
                    if (items != null) {
                        for (int k = 0; k < items.length; k++) {
                            Log.e("menus", items[k].string("action"));
                            if (items[k].string("action").equals(v.getTag())) {
                                v.setAlpha(1.0f);
                                v.setClickable(true);
                                is_enable = true;
                                break;
                            }
                        }
                    }
                    // Stops scanning the remaining groups once a matching item has enabled this
                    // button.
                    if (is_enable) {
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setTitle("晨曦社區雲");
        // Captured as a final local so the notice click listener and the home callback can read it
        // later.
        final boolean is_closing = Helper.Member.is_closing(getActivity());
        View view;
        final boolean is_new_payment_route = Helper.Member.is_new_payment_route(getActivity());

        if (Helper.Member.is_closing(getActivity())) {
            view = inflater.inflate(R.layout.fragment_home, container, false);
            mHomeItem = mHomeClosingItem;
            mHomeItemTag = mHomeClosingItemTag;
            mFragmentItem = mClosingFragmentItem;
            mFirebaseTag = mFirebaseClosingTag;
            // Makes the top banner half as tall as the screen is wide, a 2:1 area; for a 1080 px
            // wide display the height becomes 540 px.
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;
            RelativeLayout relativeLayout = view.findViewById(R.id.rl_top);
            ViewGroup.LayoutParams params = relativeLayout.getLayoutParams();
            params.height = width / 2;
            relativeLayout.setLayoutParams(params);
        } else {

            // Removes a VideoFragment left in the container by an earlier view through the
            // platform FragmentManager; executePendingTransactions makes the removal take effect
            // before the new layout is inflated.
            VideoFragment video_fragment = (VideoFragment) getActivity().getFragmentManager().findFragmentById(R.id.video_fragment_container);
            if (video_fragment != null && video_fragment.isAdded()) {
                getActivity().getFragmentManager().beginTransaction().remove(video_fragment).commit();
                getActivity().getFragmentManager().executePendingTransactions();
            }


            mFirebaseTag = mFirebaseUnClosingTag;
            view = inflater.inflate(R.layout.fragment_unclosing_home, container, false);
            mHomeItem = mHomeUnClosingItem;
            mHomeItemTag = mHomeUnClosingItemTag;
            mFragmentItem = mUnClosingFragmentItem;

            // These listeners read mViewPager, which is assigned further down; they only run on
            // taps, after this method has finished.
            mControlBox = view.findViewById(R.id.rl_control_box);
            mBannerPrev = view.findViewById(R.id.btn_banner_prev);
            mBannerNext = view.findViewById(R.id.btn_banner_next);
            mBannerText = view.findViewById(R.id.text_banner);

            mBannerText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action depends on the current page: a video on page 0 with mVideoUrl set
                    // opens the video, the photo page (index mVideos.length) opens mPhotoUrl, and
                    // any later page opens its news link.
                    int current = mViewPager.getCurrentItem();
                    boolean has_photo = (mPhotos.length > 0) ? true : false;
                    if (mVideos.length > 0 && current == 0 && mVideoUrl != null) {

                        Helper.Config.firebase_logger(getActivity(), "CarouselAds_PS", "VideoClick");

                        // 觀看更多
                        String video_id = mVideos[0].string("youtube_id");

                        // Pushes a YoutubeVideoFragment for mVideoUrl onto the first tab's stack.
                        YoutubeVideoFragment show_video = new YoutubeVideoFragment();
                        show_video.mURL = mVideoUrl;
                        mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], show_video, true, true);
                    }

                    if (mPhotos.length > 0 && current == mVideos.length) {
                        WebViewFragment next = new WebViewFragment();
                        next.mTitle = "工程進度圖";
                        next.mURL = mPhotoUrl;
                        mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], next, true, true);
                    }

                    // News pages start after the videos and the optional photo page. Example: 1
                    // video, photos present, current 4 → mNewsData[4 - 2] = mNewsData[2].
                    if (current >= mVideos.length + ((has_photo) ? 1 : 0)) {
                        Helper.Config.firebase_logger(getActivity(), "CarouselAds_PS", "PhotoClick");
                        String news_url = mNewsData[current - (mVideos.length + ((has_photo) ? 1 : 0))].string("link");
                        // The link is skipped when it is null, empty or the literal text "null".
                        if (news_url != null && !news_url.equalsIgnoreCase("null") && news_url.length() != 0) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(news_url)));
                        }

                    }
                }
            });

            mBannerPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    int current = mViewPager.getCurrentItem();
                    // Moves back one page and hides the prev arrow when the new page is 0; e.g.
                    // from page 1 to 0 it becomes INVISIBLE. The next arrow is shown because there
                    // is now a page to the right.
                    mViewPager.setCurrentItem(current - 1);
                    v.setVisibility(((current - 1) == 0) ? View.INVISIBLE : View.VISIBLE);

                    mBannerNext.setVisibility(View.VISIBLE);
                }
            });

            mBannerNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Same page count formula as mPagerAdapter.getCount; finishUpdate recomputes
                    // both arrows from the pager's current item after the page change.
                    int total = mVideos.length + ((mPhotos.length > 0) ? 1 : 0) + mNewsData.length;
                    int current = mViewPager.getCurrentItem();

                    // Leaving a video on page 0 pauses and hides the player, removes the right
                    // button and restores the music stream, which finishUpdate muted when it
                    // started playback.
                    if (mVideos.length > 0 && current == 0) {
                        VideoFragment video_fragment = (VideoFragment) getActivity().getFragmentManager().findFragmentById(R.id.video_fragment_container);
                        video_fragment.getPlayer().pause();
                        video_fragment.getView().setVisibility(View.GONE);
                        removeRightButton();

                        // restore the music stream to half of its maximum
                        int volume_percent = 50;
                        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                        int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // volume_percent is a percentage of the stream's maximum. Example: a maximum
                        // of 15 gives ceil(7.5) = 8.
                        int current_volume = (int) (Math.ceil(max_volume * volume_percent * 0.01));
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume, 0);
                    }

                    mViewPager.setCurrentItem(current + 1);

                    mBannerPrev.setVisibility(View.VISIBLE);
                    v.setVisibility(((current + 1) == total) ? View.INVISIBLE : View.VISIBLE);
                }
            });
        }

        // Views from here on are shared by both layouts.
        mView = view;
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);
        mIndicator = view.findViewById(R.id.indicator);
        // Thumbnail loaders collected in this map are released in onDestroyView.
        mThumbnailListener = new ThumbnailListener();
        mThumbnailViewToLoaderMap = new HashMap<YouTubeThumbnailView, YouTubeThumbnailLoader>();

        mNotify = (TextView) view.findViewById(R.id.tv_notify);
        mNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics action differs by layout; the tap opens NoticeFragment either way.
                String message = is_closing ? "Notice" : "BuildingNotice";
                Helper.Config.firebase_logger(getActivity(), "ScrollingText", message);
                NoticeFragment cFragment = new NoticeFragment();
                mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], cFragment, true, true);
            }
        });

        // is_repair defaults to true: one repair_route value makes it equal to is_closing and sets
        // is_repair_case2, another value turns it off, and an exception while reading the profile
        // keeps the defaults.
        boolean is_repair = true;
        int is_repair_case2 = 0;

        try {
            WJSON profile = Helper.Member.profile(mActivity);
            Log.e("======1", "|" + profile.object("user").string("repair_route"));
            Log.e("======2", "|" + profile.object("user").string("mail_route"));
            if (profile.object("user").string("repair_route").equalsIgnoreCase("故障報修")) {
                is_repair = Helper.Member.is_closing(getActivity());
                is_repair_case2 = 1;
            }
            if (profile.object("user").string("repair_route").equalsIgnoreCase("無服務")) {
                is_repair = false;
            }
        } catch (Exception e) {
            Log.e("======", "ERROR" + e);
        }


        // onCreateView can run again for the same instance when the view is recreated, so old
        // button views are dropped first.
        mViews.clear();
        for (int i = 0; i < mHomeItem.length; i++) {
            final int index = i;
            View v = view.findViewById(mHomeItem[index]);

            // A hidden AfterSalesService button keeps its resource id, gets no listener and is not
            // added to mViews, so updateView never enables it.
            if (is_repair == false && mHomeItemTag[index].equalsIgnoreCase("AfterSalesService")) {
                v.setVisibility(View.INVISIBLE);

            } else {
                // Replaces the resource id with the array index 0..8 that mClick relies on; after
                // this, findViewById with the home_btn ids no longer finds these views.
                v.setId(index);
                v.setTag(mHomeItemTag[i]);


                // In the closing layout with the repair route, the AfterSalesService slot gets a
                // new icon, title, tag "Repair" and the repair package's RepairFragment; mClick
                // still uses mHomeItemTag for analytics, so its logging is unchanged.
                if (is_repair_case2 != 0 && Helper.Member.is_closing(getActivity())) {
                    if (mHomeItemTag[index].equalsIgnoreCase("AfterSalesService")) {
                        ImageView target = v.findViewById(R.id.home_iv9);
                        target.setImageResource(R.drawable.btn_home_04);
                        TextView title = v.findViewById(R.id.tv_btn9);
                        title.setText("故障報修");
                        v.setTag("Repair");
                        mFragmentItem[i] = com.garteria.mobile.newapps.repair.RepairFragment.class;
                    }
                }


                // For one mail_route value the Mail slot opens the web package's MailFragment;
                // otherwise it keeps the MailFragment from this package.
                if (mHomeItemTag[index].equalsIgnoreCase("Mail")) {
                    WJSON profile = Helper.Member.profile(mActivity);
                    if (profile.object("user").string("mail_route").equalsIgnoreCase("新郵件代收")) {
                        mFragmentItem[i] = com.garteria.mobile.newapps.web.MailFragment.class;
                    }
                }

                // Every button starts dimmed at 0.4 alpha and unclickable until updateView finds
                // it in the menus.
                v.setOnClickListener(mClick);
                v.setClickable(false);
                v.setAlpha(0.4f);
                mViews.add(v);
            }
        }


        // mMenus is kept from an earlier view, so a recreated view can be enabled at once without
        // waiting for onResume.
        if (mMenus != null) {
            Log.e("MENU", "" + mMenus);
            updateView(mMenus);
        }


        // Banner data already loaded attaches the adapter directly; otherwise the newcases request
        // below loads it first.
        if (mNewsData != null && mNewsData.length > 0) {

            mViewPager.setAdapter(mPagerAdapter);
            mIndicator.setViewPager(mViewPager);
            try {
                // swap ViewPager's private scroller for a fixed-duration one
                Interpolator sInterpolator = new AccelerateInterpolator();
                // Replaces ViewPager's private mScroller field by reflection with a
                // FixedSpeedScroller of 500 ms, so page changes scroll at that fixed duration; if
                // the field cannot be found or set, the default scroller stays.
                Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                mScroller.setAccessible(true);
                FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);
                scroller.setFixedDuration(500);
                mScroller.set(mViewPager, scroller);
            } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            }

        } else {

            String url = "https://appservice.example/api/v1.4/newcases";
            // Sent without headers; a non-200 code shows the server's reason, and success stores
            // the banner items and attaches the adapter. The carousel is not started here;
            // onResume or the home callback starts it.
            HTTP.get(url, null, new Request.CallBack() {
                @Override
                public void done(Request request, String data, Status status) {
                    if (status == Status.Finished) {

                        WJSON list = new WJSON(data);
                        WLog.write(data);
                        int code = list.integer("code");
                        if (code != 200) {
                            String message = list.string("reason");
                            Utility.alert(getActivity(), message, getString(R.string.yes));
                            return;

                        }
                        // Replaces the cached banner items, which mPagerAdapter.getCount reads for
                        // its news pages.
                        mNewsData = list.object("data").array("banner");
                        mViewPager.setAdapter(mPagerAdapter);
                        mIndicator.setViewPager(mViewPager);
                        try {
                            Interpolator sInterpolator = new AccelerateInterpolator();
                            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
                            mScroller.setAccessible(true);
                            FixedSpeedScroller scroller = new FixedSpeedScroller(mViewPager.getContext(), sInterpolator);
                            scroller.setFixedDuration(500);
                            mScroller.set(mViewPager, scroller);
                        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
                        }
                    }
                    // A network failure only shows an alert whose button does nothing; the banner
                    // stays without an adapter.
                    if (status == Status.Fail) {
                        Utility.alert(getActivity(), getString(R.string.please_check_your_network),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                }, getString(R.string.yes));
                    }
                    if (status == Status.End) {

                    }
                }
            });
        }


        TextView badge_notification_01 = view.findViewById(R.id.badge_notification_01);
        TextView badge_notification_02 = view.findViewById(R.id.badge_notification_02);
        TextView badge_notification_03 = view.findViewById(R.id.badge_notification_03);
        TextView badge_notification_04 = view.findViewById(R.id.badge_notification_04);
        TextView badge_notification_05 = view.findViewById(R.id.badge_notification_05);
        // All remaining requests need the member token; without it there are no badges, photos or
        // notices.
        if (Helper.Member.token(mActivity) != null) {

            HashMap<String, String> header = new HashMap<>();
            header.put("Content-Type", "application/json");
            header.put("Access-Token", Helper.Member.token(mActivity));
            // The home response carries badge counts, photos and the photo delay; on success the
            // adapter is rebuilt and the carousel may start.
            HTTP.get("https://appservice.example/api/v1.7/home", new HashMap<>(), header,
                    new Request.CallBack() {
                        @Override
                        public void done(Request request, String data, Status status) {
                            if (Status.Finished == status) {
                                try {
                                    WJSON response = new WJSON(data);
                                    WLog.write(data);
                                    int code = response.integer("code");
                                    WJSON home_data = null;
                                    if (code != 200) {

                                        return;
                                    } else {

                                        WJSON badges = response.object("data").object("badges");

                                        // The total drives the launcher badge: 0 clears it, any
                                        // other value sets it.
                                        int total = badges.integer("total");
                                        if (total == 0) {
                                            Helper.clearBadgeCount(getActivity());
                                        } else {
                                            Helper.setBadgeCount(getActivity(), total);
                                        }
                                        mBadges = badges;


                                        // Five badges map to the five badge views; the first and
                                        // fifth keys depend on the layout, and the fifth is forced
                                        // to 0 in the closing layout with the new payment route.
                                        int key_noti_01 = is_closing ? badges.integer("billboard") : badges.integer("vip");
                                        int key_noti_02 = badges.integer("booking");
                                        int key_noti_03 = badges.integer("mail");
                                        int key_noti_04 = badges.integer("gas");

                                        int key_noti_05 = is_closing ? badges.integer("payment") : badges.integer("period_payment");


                                        if (is_closing && is_new_payment_route) {

                                            key_noti_05 = 0;
                                        }


                                        // Single digits are padded with a space on each side, e.g.
                                        // 5 → " 5 ", 12 → "12". A badge with 0 keeps its layout
                                        // visibility, since nothing here hides it.
                                        if (key_noti_01 > 0 && badge_notification_01 != null) {
                                            badge_notification_01.setVisibility(View.VISIBLE);
                                            String x = (key_noti_01 < 10) ? " " : "";
                                            badge_notification_01.setText(x + String.valueOf(key_noti_01) + x);
                                        }
                                        if (key_noti_02 > 0 && badge_notification_02 != null) {
                                            String x = (key_noti_02 < 10) ? " " : "";
                                            badge_notification_02.setVisibility(View.VISIBLE);
                                            badge_notification_02.setText(x + String.valueOf(key_noti_02) + x);
                                        }
                                        if (key_noti_03 > 0 && badge_notification_03 != null) {
                                            String x = (key_noti_03 < 10) ? " " : "";
                                            badge_notification_03.setVisibility(View.VISIBLE);
                                            badge_notification_03.setText(x + String.valueOf(key_noti_03) + x);
                                        }
                                        if (key_noti_04 > 0 && badge_notification_04 != null) {
                                            String x = (key_noti_04 < 10) ? " " : "";
                                            badge_notification_04.setVisibility(View.VISIBLE);
                                            badge_notification_04.setText(x + String.valueOf(key_noti_04) + x);
                                        }
                                        if (key_noti_05 > 0 && badge_notification_05 != null) {
                                            String x = (key_noti_05 < 10) ? " " : "";
                                            badge_notification_05.setVisibility(View.VISIBLE);
                                            badge_notification_05.setText(x + String.valueOf(key_noti_05) + x);
                                        }

                                        // home_data is only assigned in the success branch; the
                                        // non-200 branch has already returned.
                                        home_data = response.object("data");

                                    }
                                    home_data.array("videos");
                                    WJSON[] photos = home_data.array("photos");
                                    // Read before the photo check, so the pacing updates even when
                                    // the photo list is empty.
                                    photos_delay = home_data.integer("photos_delay");
                                    // An empty or missing photo list leaves the previous mPhotos
                                    // and mPhotoUrl in place.
                                    if (photos != null && photos.length > 0) {
                                        mPhotos = photos;
                                        mPhotoUrl = home_data.string("photos_url");
                                    }

                                    // Hides the video view after loading; finishUpdate shows it
                                    // again when page 0 is a video.
                                    VideoFragment video_fragment = (VideoFragment) getActivity().getFragmentManager().findFragmentById(R.id.video_fragment_container);
                                    if (video_fragment != null) {
                                        try {
                                            video_fragment.getView().setVisibility(View.GONE);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }


                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // The adapter is reset just below and starts at page 0, where the
                                // prev arrow has nothing to go back to.
                                if (mBannerPrev != null) {
                                    mBannerPrev.setVisibility(View.INVISIBLE);
                                }


                                // Runs after the try block, so the adapter is rebuilt and the
                                // carousel started even if parsing the response threw. After
                                // onPause, onResume starts the carousel instead.
                                mViewPager.setAdapter(mPagerAdapter);
                                mIndicator.setViewPager(mViewPager);

                                if (isResumed() && mThread == null) startCarousel();
                            }
                            if (Status.Fail == status) {

                            }
                            if (Status.End == status) {
                            }
                        }
                    });


            // Notices shown in the ticker; a non-200 code shows the server's reason and leaves the
            // ticker unchanged.
            HTTP.get("https://appservice.example/api/v1.4/billboard", null, header,
                    new Request.CallBack() {
                        @Override
                        public void done(Request request, String data, Status status) {
                            if (Status.Finished == status) {
                                WJSON list = new WJSON(data);
                                WLog.write(data);
                                int code = list.integer("code");
                                if (code != 200) {
                                    String message = list.string("reason");
                                    Utility.alert(getActivity(), message, getString(R.string.yes));
                                    return;
                                }
                                list = list.object("data");
                                WJSON json[] = list.array("notices");

                                // Keeps only notices with scrolling_text equal to 1; an item that
                                // throws while being read is logged and skipped.
                                List<WJSON> valid = new ArrayList<>();
                                for (int i = 0; i < json.length; i++) {


                                    final WJSON member = json[i];
                                    try {
                                        if (member.integer("scrolling_text") == 1) {
                                            valid.add(member);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                mNoticeData = new WJSON[valid.size()];
                                for (int i = 0; i < valid.size(); i++) {
                                    mNoticeData[i] = valid.get(i);
                                }


                                // With no eligible notices, placeholder text is shown and the
                                // carousel's ticker branch has nothing to rotate.
                                if (mNoticeData.length == 0) {
                                    mNotify.setText("暫無最新公告");
                                    return;
                                }
                                // Starts the ticker at the first notice, shown as "s_date title".
                                mNoticeIndex = 0;
                                String note = String.format("%s %s", mNoticeData[mNoticeIndex].string("s_date"), mNoticeData[mNoticeIndex].string("title"));
                                mNotify.setText(note);


                            }
                            if (Status.Fail == status) {
                                // Unlike the other requests, a network failure here finishes the
                                // activity once the alert is confirmed.
                                Utility.alert(getActivity(), getString(R.string.please_check_your_network),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                mActivity.finish();
                                            }
                                        }, getString(R.string.yes));
                            }
                            if (Status.End == status) {

                            }
                        }
                    });
        }
        return view;
    }


    /**
     * Returns true when the package manager has info for the package name and false when it throws
     * NameNotFoundException.
     */
    public boolean appInstalledOrNot(String uri) {
        PackageManager pm = getActivity().getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Interrupting ends the thread at its next sleep or loop check; clearing the field lets
     * onResume start a new one.
     */
    private void stopCarousel() {
        if (mThread != null) {
            mThread.interrupt();
            mThread = null;
        }
    }

    /**
     * Waits 10 s, then every 4 s posts one step of the notice ticker and, with no video or photo
     * pages, one banner page step. It does not check for a running thread; callers check mThread
     * == null first.
     */
    private void startCarousel() {
        mThread = new Thread(new Runnable() {
            private boolean is_right = true;

            @Override
            public void run() {
            try {
                Thread.sleep(10000);
                while (!Thread.interrupted()) {
                    // Ends the thread once the fragment has no activity to post to.
                    if (mActivity == null) {
                        return;
                    }
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // With no banner items nothing is done, which also pauses the notice
                            // ticker.
                            if (mNewsData == null || mNewsData.length == 0) {
                                return;
                            }
                            if (mNoticeData != null && mNoticeData.length > 0) {
                                // Wraps past the end; with 3 notices the index runs 0, 1, 2, 0.
                                if (mNoticeIndex + 1 >= mNoticeData.length) {
                                    mNoticeIndex = 0;
                                } else {
                                    mNoticeIndex++;
                                }
                                String note = String.format("%s %s", mNoticeData[mNoticeIndex].string("s_date"), mNoticeData[mNoticeIndex].string("title"));
                                // Slides the text up by its own height over 1 s and swaps in the
                                // next notice when the animation ends.
                                TranslateAnimation ani = new TranslateAnimation(0, 0, 0, -mNotify.getHeight());
                                ani.setDuration(1000);
                                ani.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        String note = String.format("%s %s", mNoticeData[mNoticeIndex].string("s_date"), mNoticeData[mNoticeIndex].string("title"));
                                        mNotify.setText(note);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                mNotify.startAnimation(ani);
                            }
                            // Automatic paging happens only when all pages are news, bouncing
                            // between the ends. Example: 3 items run 0, 1, 2, 1, 0, 1 with
                            // is_right flipping at 2 and at 0.
                            if (mVideos.length == 0 && mPhotos.length == 0) {
                                int current = mViewPager.getCurrentItem();
                                if (current == mNewsData.length - 1 && is_right == true) {
                                    is_right = false;
                                }
                                if (current == 0 && is_right == false) {
                                    is_right = true;
                                }

                                if (is_right == true) {
                                    current++;
                                } else {
                                    current--;
                                }
                                mViewPager.setCurrentItem(current);
                            }

                        }
                    });
                    // Four seconds between steps; an interrupt during sleep lands in the catch
                    // below and ends the thread.
                    Thread.sleep(4000);
                }
            } catch (InterruptedException e) {
                System.out.println("InterruptedException");
            }
            }
        });
        mThread.start();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e("FENG", "ON START ");
        // Unregisters first so a second onStart does not register twice; the exception thrown when
        // it is not registered is logged and ignored.
        try {
            mActivity.unregisterReceiver(mConfigReceiver);
        } catch (Exception e) {
            Log.e("FENG", " " + e.toString());
        }
        try {


            // From API 33 the receiver is registered as not exported, so it takes broadcasts from
            // this app only.
            IntentFilter filter = new IntentFilter(AppMainTabActivity.OLA_BROADCAST_STRING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mActivity.registerReceiver(mConfigReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mActivity.registerReceiver(mConfigReceiver, filter);
            }


            // Puts the current notice back into the ticker after the fragment becomes visible
            // again.
            if (mNoticeData != null && mNoticeData.length > 0) {
                String note = String.format("%s %s", mNoticeData[mNoticeIndex].string("s_date"), mNoticeData[mNoticeIndex].string("title"));
                mNotify.setText(note);
            }
        } catch (Exception e) {
            Log.e("FENG", " " + e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("onResume", "" + mMenus);

        // The menu config is read here only when none is cached; later changes arrive through the
        // broadcast receiver.
        if (mMenus == null) {

            mMenus = mActivity.getMenuConfig();

        }
        if (mMenus != null) {


            Log.e("MENU", "" + mMenus);
            updateView(mMenus);
        }
        // Restarts the carousel that onPause stopped, once the banner has pages.
        if (mThread == null && mViewPager.getAdapter() != null) {
            startCarousel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        mActivity.unregisterReceiver(mConfigReceiver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops both threads, pauses the video, logs seconds watched and the current photo index,
        // and removes the right button; any exception is swallowed so pausing still completes.
        try {
            stopCarousel();
            stopPhotoCarousel();
            VideoFragment video_fragment = (VideoFragment) getActivity().getFragmentManager().findFragmentById(R.id.video_fragment_container);
            if (video_fragment != null) {
                video_fragment.getPlayer().pause();
                if (mVideos.length != 0) {
                    // Whole seconds watched, e.g. 12 500 ms → 12, appended to the logged action
                    // name.
                    int time = video_fragment.getPlayer().getCurrentTimeMillis() / 1000;
                    Helper.Config.firebase_logger(getActivity(), "CarouselAds_PS", "LookVideo_" + time);
                }
            }

            if (mPhotos == null || mPhotos.length == 0) {
            } else {
                Helper.Config.firebase_logger(getActivity(), "CarouselAds_PS", "LookPic_" + mPhotoCurrent);
            }
            removeRightButton();
        } catch (Exception e) {

        }
    }

    private void checkPostDelayed() {
        // Re-reads the config each attempt and captures it for the posted runnable; while it is
        // null, another attempt follows every 300 ms on the UI thread through mView.
        mMenus = mActivity.getMenuConfig();
        WJSON[] menus = mMenus;
        mView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (menus == null) {
                    checkPostDelayed();
                } else {
                    updateView(menus);
                }
            }
        }, 300);
    }

    /**
     * Page index ranges: [0, videos) are video pages, videos is the photo page when photos exist,
     * and the rest map to mNewsData[position - videos - photoPage].
     */
    protected PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            boolean has_photos = (mPhotos.length > 0) ? true : false;

            // Example: 1 video, photos present and 3 news items give 1 + 1 + 3 = 5 pages; with
            // mNewsData null only video and photo pages count.
            int result = mVideos.length + ((has_photos) ? 1 : 0);
            result += (mNewsData == null) ? 0 : mNewsData.length;
            return result;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {

            // When the photo page is destroyed its image views are gone, so the photo thread is
            // stopped before the page's images are cleared.
            ImageView image = (ImageView) ((ViewGroup) object).findViewById(R.id.imageView);
            // The photo page sits after the videos.
            if (position == mVideos.length) {
                stopPhotoCarousel();
            }
            if (image != null && image.getBackground() != null) {
                image.getBackground().setCallback(null);
                image.setBackgroundColor(Color.TRANSPARENT);
                ((BitmapDrawable) image.getBackground()).getBitmap().recycle();
            }
            if (image != null && image.getDrawable() != null) {
                image.getDrawable().setCallback(null);
                ((BitmapDrawable) image.getDrawable()).getBitmap().recycle();
            }
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated layout itself, so the page object and its view
            // are the same.
            return view == o;
        }

        @Override
        public Object instantiateItem(View container, final int position) {
            WJSON news = null;
            boolean has_photos = (mPhotos.length > 0) ? true : false;
            // Each page inflates the same layout and shows or hides its parts by position range.
            View layout = getActivity().getLayoutInflater().inflate(R.layout.news_photo, null);
            final ImageView iv = layout.findViewById(R.id.iv_news);
            final ImageView iv2 = layout.findViewById(R.id.iv_news2);
            final YouTubeThumbnailView v = layout.findViewById(R.id.iv_video);
            final TextView house = layout.findViewById(R.id.tv_house);
            final TextView tv_content = layout.findViewById(R.id.tv_content);

            // The photo page shows the case name over a logo placeholder and tags its views for
            // finishUpdate; tapping the image opens CasePeriodFragment.
            if (position >= mVideos.length && position < mVideos.length + ((has_photos) ? 1 : 0)) {
                iv.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
                house.setVisibility(View.VISIBLE);
                tv_content.setVisibility(View.VISIBLE);

                house.setText(Helper.Member.case_name(getActivity()));

                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.logo_login);
                tv_content.setTag(CONTENT_TAG_VIEW);
                iv.setTag(PHOTOS_TAG_VIEW);
                iv2.setTag(PHOTOS_TAG_VIEW2);
                Log.e("SET TEAG", "AAA");
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            JSONObject target = new JSONObject();
                            // mPhotoCurrent is set by the photo thread, so this reads the photo
                            // most recently scheduled.
                            Log.e("PIC", mPhotoCurrent + "," + mPhotos[mPhotoCurrent].string("name"));
                            target.put("news_title", mPhotos[mPhotoCurrent].string("name"));
                            target.put("news_category", "工程進度照");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        CasePeriodFragment cFragment = new CasePeriodFragment();
                        mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], cFragment, true, true);

                    }
                });
            }


            // News pages hide the photo page's texts and pick their item by subtracting the
            // leading pages.
            if (position >= mVideos.length + ((has_photos) ? 1 : 0)) {
                house.setVisibility(View.INVISIBLE);
                tv_content.setVisibility(View.INVISIBLE);
                news = mNewsData[position - (mVideos.length + ((has_photos) ? 1 : 0))];
                iv.setVisibility(View.VISIBLE);
                v.setVisibility(View.INVISIBLE);
            }

            if (news != null) {

                final Button btn = (Button) layout.findViewById(R.id.btn_callout);
                String url = news.string("link");
                String news_id = news.string("id");
                // The analytics category depends on the layout and the action carries the news id.
                boolean closing = Helper.Member.is_closing(getActivity());
                final String log_category = closing ? "CarouselAds" : "CarouselAds_PS";
                final String log_action = "id_" + news_id;
                final WJSON item1 = news;

                // The image only becomes a link when "link" is non-empty and not the literal text
                // "null".
                if (news.string("link") != null && news.string("link").length() > 0 && !news.string("link").equalsIgnoreCase("null")) {

                    // 點小圖部分
                    iv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            HashMap<String, String> extras = new HashMap<String, String>();
                            extras.put("desc", item1.string("title"));
                            extras.put("houseid", null);
                            Helper.Config.firebase_logger(getActivity(), log_category, log_action, extras);

                            try {
                                JSONObject target = new JSONObject();
                                target.put("news_title", item1.string("title"));
                                target.put("news_category", "晨曦專區");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                    });
                }
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageResource(R.drawable.logo_login);
                // The call button is shown only when the item has a non-empty tel value.
                final String tel = news.string("tel");
                btn.setVisibility((tel.length() > 0) ? View.VISIBLE : View.INVISIBLE);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            WJSON item = mNewsData[position - (mVideos.length + ((has_photos) ? 1 : 0))];
                            String url = item.string("link");

                            // Asks for confirmation first; if CALL_PHONE is not yet granted it
                            // requests the permission and returns, so the user must tap again
                            // after granting.
                            String message = String.format(getString(R.string.callout_confirm), tel);

                            Utility.ErrorAlertDialog(mActivity, null, message, getString(R.string.cancel),
                                    getString(R.string.call_phone), null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (ActivityCompat.checkSelfPermission(mActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                                                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, PHONE_REQUEST_CODE);
                                                return;
                                            }

                                            // ACTION_CALL places the call directly instead of
                                            // opening the dialer.
                                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
                                            startActivity(intent);
                                        }
                                    });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            try {

                // Only news pages have a picture; it loads asynchronously and replaces the logo
                // placeholder with a center-cropped image.
                String pic_url = (news != null) ? news.string("pic") : null;


                if (pic_url != null && pic_url.length() > 0) {
                    Utility.loadImageWithUrl(getActivity(), pic_url, new Utility.onLoadImageCallback() {
                        @Override
                        public void done(Drawable drawable) {
                            if (drawable != null) {
                                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                iv.setImageDrawable(drawable);

                            }
                        }
                    });
                }

                // A page left of the current item is added before the existing children, any other
                // page after them.
                if (((ViewPager) container).getCurrentItem() > position) {
                    ((ViewPager) container).addView(layout, 0);
                } else {
                    ((ViewPager) container).addView(layout);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return layout;
        }

        // Runs after the pager finishes each update, such as a page change; in the unclosing
        // layout it sets the banner text and arrows for the current page, and in the closing
        // layout it does nothing.
        @Override
        public void finishUpdate(View container) {

            ViewPager pager = (ViewPager) container;
            int current = pager.getCurrentItem();
            boolean has_photo = (mPhotos.length > 0) ? true : false;
            try {
                if (Helper.Member.is_closing(getActivity())) {

                } else {


                    // Showing a video page 0 makes the player visible and, if it is not already
                    // playing, mutes the music stream and plays from the start with the right
                    // button shown.
                    if (mVideos.length > 0 && current == 0) {


                        VideoFragment video_fragment = (VideoFragment) getActivity().getFragmentManager().findFragmentById(R.id.video_fragment_container);
                        if (video_fragment != null) {
                            video_fragment.getView().setVisibility(View.VISIBLE);

                        }
                        if (video_fragment.getPlayer().isPlaying() == false) {
                            AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            video_fragment.getPlayer().seekToMillis(0);
                            video_fragment.getPlayer().play();
                            showRightButton();
                        }
                        mBannerText.setText("點我觀看完整影片");
                    }
                    // The index works out to mVideos.length, the photo page; startPhotoCarousel
                    // returns early if a photo thread is already running.
                    if (mPhotos.length > 0 && current == (mVideos.length + ((has_photo) ? 1 : 0) - 1)) {
                        mBannerText.setText("點我觀看完整照片");
                        ImageView iv = (ImageView) pager.findViewWithTag(PHOTOS_TAG_VIEW);
                        TextView tvContent = (TextView) pager.findViewWithTag(CONTENT_TAG_VIEW);
                        ImageView iv2 = (ImageView) pager.findViewWithTag(PHOTOS_TAG_VIEW2);
                        startPhotoCarousel(iv, iv2, tvContent);
                    }

                    // On a news page the banner text is a fixed label when the item has a usable
                    // link and empty otherwise.
                    if (current > (mVideos.length + ((has_photo) ? 1 : 0)) - 1) {
                        String url = mNewsData[current - (mVideos.length + ((has_photo) ? 1 : 0))].string("link");
                        Log.e("URL", url);
                        if (url != null && !url.equalsIgnoreCase("null") && url.length() != 0) {
                            mBannerText.setText("了解更多");
                        } else {
                            mBannerText.setText("");
                        }
                    }

                    // Prev is shown past page 0 and next before the last page; these override the
                    // arrow changes made by the click handlers.
                    mBannerPrev.setVisibility((current > 0) ? View.VISIBLE : View.INVISIBLE);

                    mBannerNext.setVisibility((current < getCount() - 1) ? View.VISIBLE : View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases every thumbnail loader registered by ThumbnailListener for the view being
        // destroyed.
        for (YouTubeThumbnailLoader loader : mThumbnailViewToLoaderMap.values()) {
            loader.release();
        }
    }

    private ThumbnailListener mThumbnailListener;
    private Map<YouTubeThumbnailView, YouTubeThumbnailLoader> mThumbnailViewToLoaderMap;

    /**
     * Handles YouTube thumbnail views: a successful init registers the loader in
     * mThumbnailViewToLoaderMap and loads the video id from the view's tag, a failed init leaves
     * the logo, and a thumbnail error falls back to an image URL.
     */
    private final class ThumbnailListener implements
            YouTubeThumbnailView.OnInitializedListener,
            YouTubeThumbnailLoader.OnThumbnailLoadedListener {

        @Override
        public void onInitializationSuccess(
                YouTubeThumbnailView view, YouTubeThumbnailLoader loader) {
            loader.setOnThumbnailLoadedListener(this);
            mThumbnailViewToLoaderMap.put(view, loader);
            view.setImageResource(R.drawable.logo_login);
            // The view's tag must hold the video id as a String, or this cast fails.
            loader.setVideo((String) view.getTag());
        }

        @Override
        public void onInitializationFailure(
                YouTubeThumbnailView view, YouTubeInitializationResult result) {
            view.setImageResource(R.drawable.logo_login);
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String videoId) {
        }

        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
            Log.e("ERROR", "TMP ERROR");
            view.setImageResource(R.drawable.logo_login);
            view.setBackgroundColor(getActivity().getColor(R.color.color_white));
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // The fallback always uses the first video's "pic", whichever view failed.
            if (mVideos[0].string("pic") != null) {
                Utility.loadImageWithUrl(getActivity(), mVideos[0].string("pic"), new Utility.onLoadImageCallback() {
                    @Override
                    public void done(Drawable drawable) {
                        if (drawable != null) {
                            view.setImageDrawable(drawable);
                        }
                    }
                });
            }
        }
    }

    // for animation part
    private int mPhotoCurrent = 0;
    /**
     * Photo thread for the photo page; null or dead means startPhotoCarousel may start a new one.
     */
    private Thread mPhotoThread = null;

    private void stopPhotoCarousel() {
        if (mPhotoThread != null) {
            mPhotoThread.interrupt();
            mPhotoThread = null;
        }
    }

    /**
     * Clears both image views and starts a thread that loads each photo into iv and iv2 in turn,
     * fading the newer one in on top to cross-fade; after the last photo it moves the pager once
     * to the first news page and ends.
     */
    private void startPhotoCarousel(final ImageView iv, final ImageView iv2, final TextView tvContent) {

        if (mPhotoThread != null && mPhotoThread.isAlive() == true) {
            return;
        }

        iv.setImageDrawable(null);
        iv2.setImageDrawable(null);

        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv2.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mPhotoThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // d is the next photo index, cur counts moves past the photos, and v is the
                    // view that gets the next image.
                    int d = 0;
                    int cur = 0;
                    ImageView v = iv;
                    while (!Thread.interrupted()) {
                        if (mActivity == null) {
                            return;
                        }

                        // After the last photo: the first pass moves to page k = videos + 1 and
                        // sleeps; the next pass finds cur == 1 and ends the thread, as it also
                        // does when there are no news items.
                        if (d >= mPhotos.length) {
                            // after the last photo, move once to the first news page
                            if (mNewsData != null && mNewsData.length > 0 && cur == 0) {
                                final int k = mVideos.length + ((mPhotos.length > 0) ? 1 : 0) + cur;
                                // Example: photos_delay 2 gives 2 × 1000 + 2000 = 4000 ms before
                                // the thread ends.
                                int delay = photos_delay * 1000 + 2000;
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mViewPager.setCurrentItem(k);
                                    }
                                });
                                cur++;
                                Thread.sleep(delay);
                            } else {
                                return;
                            }
                        } else {
                            // The first photo has no extra wait and later ones get 2000 ms more;
                            // with photos_delay 2 the first stays 2000 ms and each later one 4000
                            // ms.
                            int delay = (d == 0) ? 0 : 2000;
                            final String pic = mPhotos[d].string("pic");
                            final String title = mPhotos[d].string("name");
                            final int dX = d;
                            final ImageView vX = v;
                            Log.e("title", title);
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // The image loads asynchronously on the UI thread; the
                                        // caption changes only after its image arrives.
                                        Utility.loadImageWithUrl(getActivity(), pic, new Utility.onLoadImageCallback() {
                                            @Override
                                            public void done(Drawable drawable) {
                                                if (drawable != null) {
                                                    try {
                                                        // The first photo appears without animation; later
                                                        // ones are brought to the front and faded in
                                                        // together with the caption.
                                                        if (dX == 0) {
                                                            vX.setImageDrawable(drawable);
                                                            tvContent.setText(title);
                                                        } else {
                                                            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                                                            vX.setImageDrawable(drawable);
                                                            vX.bringToFront();
                                                            vX.startAnimation(animation);
                                                            tvContent.startAnimation(animation);
                                                            tvContent.setText(title);
                                                            animation.setAnimationListener(new Animation.AnimationListener() {
                                                                @Override
                                                                public void onAnimationStart(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationEnd(Animation animation) {
                                                                }

                                                                @Override
                                                                public void onAnimationRepeat(Animation animation) {
                                                                }
                                                            });

                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            // Updated when the load is scheduled, not when the image appears; the
                            // photo-page click and onPause read it.
                            mPhotoCurrent = d;
                            d++;
                            // Alternating views lets each new image fade in over the one still
                            // shown.
                            v = (v == iv) ? iv2 : iv;


                            delay = photos_delay * 1000 + delay;
                            Thread.sleep(delay);
                        }
                    }
                } catch (InterruptedException e) {
                    System.out.println("InterruptedException");
                }
            }
        });
        mPhotoThread.start();
    }

}
