/*
 * Hosts the app's main screen once a member profile exists: a tab host whose single tab shows
 * fragments from a per-tab stack, plus a side drawer menu built from local string arrays and
 * revealed item by item from a server config. onCreate sends users without a profile to
 * LoginActivity, picks one of two parallel array sets from Helper.Member.is_closing, builds the
 * tab and every drawer row hidden, then calls load_config. The config callback stores the profile,
 * fills the header and makes rows visible by action tag. Menu taps, back presses, activity results
 * and permission results all go through the top fragment of the current tab's stack via
 * pushFragments and popFragments. A receiver registered in onStart and removed in onPause turns
 * notification broadcasts into dialogs.
 */
package com.garteria.mobile.newapps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.garteria.mobile.newapps.main.MailFragment;
import com.garteria.mobile.newapps.main.MainFragment;
import com.garteria.mobile.newapps.main.NoticeFragment;
import com.garteria.mobile.newapps.member.LoginActivity;
import com.garteria.mobile.newapps.member.SocialFragment;
import com.garteria.mobile.newapps.web.BookingFragment;
import com.garteria.mobile.newapps.web.CasePeriodFragment;
import com.garteria.mobile.newapps.web.ContactsFragment;
import com.garteria.mobile.newapps.web.DrawingFragment;
import com.garteria.mobile.newapps.web.EBookFragment;
import com.garteria.mobile.newapps.web.FamilyFragment;
import com.garteria.mobile.newapps.web.GasFragment;
import com.garteria.mobile.newapps.web.PaymentFragment;
import com.garteria.mobile.newapps.web.PeriodPaymentFragment;
import com.garteria.mobile.newapps.web.PointFragment;
import com.garteria.mobile.newapps.web.ProfileFragment;
import com.garteria.mobile.newapps.web.RepairFragment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;

/**
 * Keeps the navigation state in mStacks and mCurrentTab, so every push, pop, back press and
 * forwarded result depends on a tab having been selected first.
 */
public class AppMainTabActivity extends FragmentActivity {

    /**
     * Set up in onCreate after the stacks exist, because its change listener reads mStacks.
     */
    private TabHost mTabHost;
    /**
     * Maps each tab identifier to its own back stack; the top element is the fragment currently
     * shown in R.id.realtabcontent.
     */
    private HashMap<String, Stack<Fragment>> mStacks;
    private int LOCATION_REQUEST_CODE = 11;
    /**
     * Parallel to mTabIcons and mTabFragment: the same index gives a tab's tag, its icon and the
     * class of its root fragment.
     */
    public final static String[] mTabIdentifier = {
            "tab_icon_identifier"
    };
    private final int[] mTabIcons = {
            R.drawable.tab_icon_selector

    };
    /**
     * Instantiated through newInstance() the first time a tab is selected, so each class needs a
     * public no-argument constructor and must be a BaseFragment.
     */
    private final Class<?>[] mTabFragment = {
            MainFragment.class

    };
    /**
     * Tag of the selected tab, written by the tab listener; it stays null until the first tab is
     * selected.
     */
    private String mCurrentTab;
    private DrawerLayout mDrawerLayout;
    private ProgressDialog mProgressDialog;
    /**
     * Holds the "data" object of the last successful config response; null also means the first
     * load is still pending, which decides whether load_config shows the progress dialog.
     */
    private WJSON mConfigs;
    public WJSON[] getMenuConfig() {
        // Returns null before the first config response has arrived.
        return ((mConfigs == null) ? null : mConfigs.array("menu"));
    }

    /**
     * One entry per drawer section; the empty first title means the first group of rows is added
     * without a header view.
     */
    private final String[] mMenuSection = {
            "",
            "生活資訊及服務",
            "建案資訊及服務",
            "個人服務"
    };
    /**
     * Indexed by section like mMenuSection; these string arrays are used when the member is not
     * closing, mMenuName otherwise.
     */
    private final int[] mMenuUnCloseName = {
            R.array.menu_unclose_name_1,
            R.array.menu_name_2,
            R.array.menu_name_3,
            R.array.menu_name_4,
    };
    private final int[] mMenuName = {
            R.array.menu_name_1,
            R.array.menu_name_2,
            R.array.menu_name_3,
            R.array.menu_name_4,
    };

    /**
     * Icons for closing mode, read by the running row counter mindex rather than by section, so
     * the order must match the concatenated items of all four string arrays.
     */
    private final int[] mMenuIcons = {
            R.drawable.btn_sidebar_01,

            R.drawable.btn_sidebar_03,

            R.drawable.btn_sidebar_09,
            R.drawable.btn_sidebar_10,
            R.drawable.btn_sidebar_16,
            R.drawable.btn_sidebar_08,

            R.drawable.btn_sidebar_15,
            R.drawable.btn_sidebar_22,
            R.drawable.btn_sidebar_13,

            R.drawable.btn_sidebar_04,
            R.drawable.btn_sidebar_06,
            R.drawable.btn_sidebar_08,

            R.drawable.btn_sidebar_05,
            R.drawable.btn_sidebar_07,

            R.drawable.btn_sidebar_11,
            R.drawable.btn_sidebar_12,
            R.drawable.btn_sidebar_13,
            R.drawable.btn_sidebar_14,
            R.drawable.btn_sidebar_15,
            R.drawable.btn_sidebar_16,
            R.drawable.btn_sidebar_17,
            R.drawable.btn_sidebar_17,
            R.drawable.btn_sidebar_18,

            R.drawable.btn_sidebar_19,
            R.drawable.btn_sidebar_20,

            R.drawable.btn_sidebar_21
    };

    /**
     * Icon list for non-closing mode, indexed by the same running counter; it has two more entries
     * than mMenuIcons, to match the longer non-closing action list.
     */
    private final int[] mUncloseMenuIcons = {
            R.drawable.btn_sidebar_01,

            R.drawable.btn_sidebar_03,

            R.drawable.btn_sidebar_09,
            R.drawable.btn_sidebar_10,
            R.drawable.btn_sidebar_16,
            R.drawable.btn_sidebar_08,

            R.drawable.btn_sidebar_15,
            R.drawable.btn_sidebar_13,
            R.drawable.btn_sidebar_22,
            R.drawable.btn_sidebar_line,

            R.drawable.btn_sidebar_02,
            R.drawable.btn_sidebar_04,
            R.drawable.btn_sidebar_06,
            R.drawable.btn_sidebar_08,

            R.drawable.btn_sidebar_05,
            R.drawable.btn_sidebar_07,

            R.drawable.btn_sidebar_11,
            R.drawable.btn_sidebar_12,
            R.drawable.btn_sidebar_13,
            R.drawable.btn_sidebar_14,
            R.drawable.btn_sidebar_15,
            R.drawable.btn_sidebar_16,
            R.drawable.btn_sidebar_17,
            R.drawable.btn_sidebar_17,
            R.drawable.btn_sidebar_18,

            R.drawable.btn_sidebar_19,
            R.drawable.btn_sidebar_20,

            R.drawable.btn_sidebar_21

    };

    /**
     * Points at one of the two action arrays below after onCreate; each entry becomes a row's view
     * tag, and load_config matches that tag against server actions.
     */
    private String[] mMenuAction = null;

    /**
     * The closing and non-closing action arrays have 26 and 28 entries; a null entry gives a row
     * no tag, so load_config never makes it visible.
     */
    private final String[] mClosingMenuAction = {"Home", "Announcement","Booking", "Points", "CasePeriod", "PeriodPayment", "Drawing", "Contacts", "EBook", "Mail", "Gas", "Records", "AfterSalesService", null, null, null, null, null, null, null, "Profile", "Family", "Social", null, null, "Logout"};
    private final String[] mUnclosingMenuAction = { "Home", "Announcement","Booking", "Points",  "CasePeriod", "PeriodPayment","Drawing", "EBook", "Contacts", "Line",  "AfterSalesService", "Mail", "Gas", "Records", null, null,  null, null, null, null, null, null, "Profile", "Family", "Social", null, null, "Logout"};

    /**
     * Event names passed to Helper.Config.firebase_logger, read by the same row index as the
     * action arrays.
     */
    private final String[] mFirebaseClosingTag = { "Home_RAHouse", "CommunityNotice",  "PublicUtilities", "Points", "CasePeriod", "PeriodPayment","Drawing", "Contacts", "Ebook_RAHouse", "Mail",  "GasMeterRecord", "BillingRecord_RAHouse", "RepairingService", null, null, null, null, null, null, null, "Profile_RAHouse", "Family_RAHouse", "SocialConnect_RAHouse",  null, null, "Logout"};
    private final String[] mFirebaseUnClosingTag = { "Home_PS", "BuildingNotice_PS", "PublicUtilities", "Points", "ConstructionAlbum_PS", "BillingRecord_PS", "ID_Download_PS", "Ebook_PS", "ContactCustomer_PS", "Line_PS",  "AfterSaleService_PS","Mail",  "GasMeterRecord", "BillingRecord", "RepairingService", null, null, null, null, null, null, null, "Profile_PS", "Family_PS", "SocialConnect_PS",  null, null, "Logout_PS"};
    /**
     * Empty until onCreate assigns one of the tag arrays; a menu tap before that would index past
     * its end.
     */
    private String[] mFirebaseTag = {};
    /**
     * Fragment class per row index; a null entry makes a tap only log and close the drawer.
     */
    private final Class<?>[] mClosingMenuFragment = {MainFragment.class, NoticeFragment.class, BookingFragment.class, PointFragment.class, CasePeriodFragment.class, PeriodPaymentFragment.class,DrawingFragment.class, ContactsFragment.class, EBookFragment.class, MailFragment.class, GasFragment.class, PaymentFragment.class, RepairFragment.class, null, null, null, null, null, null, null, ProfileFragment.class, FamilyFragment.class, SocialFragment.class, null, null, null};
    private final Class<?>[] mUnClosingMenuFragment = {MainFragment.class, NoticeFragment.class, BookingFragment.class, PointFragment.class,  CasePeriodFragment.class, PeriodPaymentFragment.class,DrawingFragment.class, EBookFragment.class, ContactsFragment.class,null, RepairFragment.class,MailFragment.class, GasFragment.class, PaymentFragment.class, RepairFragment.class,  null, null, null, null, null, null, null, ProfileFragment.class, FamilyFragment.class, SocialFragment.class, null, null,  null};
    /**
     * Assigned the array itself, not a copy, so the per-row overrides written in onCreate change
     * the chosen mClosing or mUnClosing array of this instance.
     */
    private Class<?>[] mMenuFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_main_tab_layout);

        // ADD loading view
        mProgressDialog = Utility.ProgressDialog(this, getString(R.string.connecting));

        // The status bar is recoloured only after clearing translucency and enabling system bar
        // background drawing, since setStatusBarColor has no effect without that flag.
        Window window = getWindow();

// clear FLAG_TRANSLUCENT_STATUS flag:
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
        window.setStatusBarColor(getResources().getColor(R.color.app_key_color));


        // Without a stored profile the stored member data is cleared and the user goes to login;
        // the early return leaves mStacks null, which onRequestPermissionsResult checks.
        if(Helper.Member.profile(AppMainTabActivity.this)==null){
            Helper.Member.clean(AppMainTabActivity.this);
            Intent intent = new Intent(AppMainTabActivity.this, LoginActivity.class);
            startActivity(intent);
            AppMainTabActivity.this.finish();
            return;
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        try {
            // Removing before adding keeps a single drawer listener registered even if the same
            // listener instance was already attached.
            mDrawerLayout.removeDrawerListener(mDrawerListener);
            mDrawerLayout.addDrawerListener(mDrawerListener);
            // Closing mode selects the closing action, fragment and event-tag arrays; any
            // exception here is swallowed and leaves them unset.
            boolean is_closing = Helper.Member.is_closing(AppMainTabActivity.this);

            if (is_closing) {
                mFirebaseTag = mFirebaseClosingTag;
                mMenuFragment = mClosingMenuFragment;
                mMenuAction =mClosingMenuAction;
            } else {
                mFirebaseTag = mFirebaseUnClosingTag;
                mMenuFragment = mUnClosingMenuFragment;
                mMenuAction =mUnclosingMenuAction;
            }

        }catch (Exception e){

        }
        // The stacks must exist before tabs are added, because adding a tab can select it and run
        // the listener, which reads mStacks.
        mStacks = new HashMap<String, Stack<Fragment>>();
        for (int i = 0; i < mTabIdentifier.length; i++) {
            mStacks.put(mTabIdentifier[i], new Stack<Fragment>());
        }
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        // The listener is attached before tabs are added so that the selection made while adding
        // the first tab builds that tab's root fragment.
        mTabHost.setOnTabChangedListener(listener);
        mTabHost.setup();

        final String[] tabTitles = getResources().getStringArray(R.array.tab_items);

        for (int i = 0; i < mTabIcons.length; i++) {
            TabHost.TabSpec spec = mTabHost.newTabSpec(mTabIdentifier[i]);
            mTabHost.setCurrentTab(-3);
            // Every tab returns the same shared content container; fragments are swapped inside it
            // by pushFragments rather than by the TabHost.
            spec.setContent(new TabHost.TabContentFactory() {
                public View createTabContent(String tag) {
                    return findViewById(R.id.realtabcontent);
                }
            });
            spec.setIndicator(createTabView(mTabIcons[i], tabTitles[i]));
            mTabHost.addTab(spec);
        }

        {
            // Child views end up as section headers tagged "Section" and rows tagged with their
            // action, which is the layout load_config walks later.
            LinearLayout menuView = (LinearLayout) findViewById(R.id.ll_menu);
            menuView.removeAllViews();
            // mindex counts rows across all sections and is the index into the icon, action,
            // fragment and event-tag arrays, so the total number of items in the four string
            // arrays must stay below 26 in closing mode and 28 otherwise.
            int mindex =0;
            for (int i = 0; i < mMenuSection.length; i++) {
                final String title = mMenuSection[i];
                if (title.length()>0) {
                    View mView = getLayoutInflater().inflate(R.layout.cell_menu_section_item, null);
                    mView.setTag("Section");
                    TextView tv_title = (TextView) mView.findViewById(R.id.tv_sec_title);
                    tv_title.setText(title);
                    menuView.addView(mView);

                }

                // Declared final so the logout click listener below can read it.
                final boolean is_closing = Helper.Member.is_closing(AppMainTabActivity.this);
                String[] items = getResources().getStringArray(is_closing?mMenuName[i]:mMenuUnCloseName[i]);
                findViewById(R.id.tv_point).setVisibility(is_closing ? View.VISIBLE : View.GONE);

                // The user's repair route decides whether the repair entries are shown
                boolean repair_flag = false;
                // repair_route "故障報修" marks the repair flag and shows repair rows only in closing
                // mode; "無服務" hides them; any other value keeps them visible.
                boolean display_repair = true;
                try {
                    WJSON profile = Helper.Member.profile(AppMainTabActivity.this);
                    Log.e("======", "|"+profile.object("user").string("construction"));
                    if(profile.object("user").string("repair_route").equalsIgnoreCase("故障報修")){
                        repair_flag = true;
                        display_repair = Helper.Member.is_closing(AppMainTabActivity.this);
                    }
                    if(profile.object("user").string("repair_route").equalsIgnoreCase("無服務")){
                        display_repair   = false;
                    }
                }catch (Exception e){
                    Log.e("======", "ERROR"+e);
                }

                for (int j = 0; j < items.length; j++) {
                    View mView = getLayoutInflater().inflate(R.layout.cell_menu_item, null);
                    Log.e("======", "|"+is_closing+","+items[j]);

                    // Hidden repair rows still advance mindex, so the rows after them keep their
                    // matching icon, action and fragment.
                    if(!display_repair && (items[j].equalsIgnoreCase("故障報修") || items[j].equalsIgnoreCase("售後服務") || items[j].equalsIgnoreCase("意見反應"))){
                        mindex++;
                        continue;
                    }

                    ImageView iv_icon = (ImageView) mView.findViewById(R.id.iv_icon);
                    TextView tv_name = (TextView) mView.findViewById(R.id.tv_name);
                    iv_icon.setImageResource(is_closing ? mMenuIcons[mindex] : mUncloseMenuIcons[mindex]);
                    Log.e("==================", items[j]);
                    // In closing mode with the repair flag, the "售後服務" row is relabelled "故障報修",
                    // tagged "Repair" and bound to the repair package's RepairFragment;
                    // load_config then shows it only if some server menu item has the action
                    // "Repair".
                    if(is_closing && items[j].equalsIgnoreCase("售後服務") && repair_flag){
                        mView.setTag("Repair");
                        tv_name.setText("故障報修");
                        iv_icon.setImageResource(mMenuIcons[mindex]);
                        mMenuFragment[mindex] = com.garteria.mobile.newapps.repair.RepairFragment.class;
                    }else {

                        Log.e("TAG", "aaa = " + mMenuAction[mindex]);

                        mView.setTag(mMenuAction[mindex]);
                        tv_name.setText(items[j]);
                    }

                    // With mail_route "新郵件代收" the mail row opens the web package's MailFragment
                    // instead of the main package's one; equalsIgnoreCase on the literal would
                    // also cope with a null route.
                    if(items[j].equalsIgnoreCase("郵件通知")){
                        String mail_route = Helper.Member.profile(AppMainTabActivity.this).object("user").string("mail_route");
                        try{
                            if( mail_route != null && mail_route.equalsIgnoreCase("新郵件代收")){
                                mMenuFragment[mindex] = com.garteria.mobile.newapps.web.MailFragment.class;
                            }
                        }catch (Exception e){}
                    }
                    // The last item of the last section is treated as logout, whatever its action
                    // entry holds.
                    if (i == mMenuSection.length - 1 && j == items.length - 1) {
                        mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    // The logout event name depends on mode; the confirmation
                                    // listener clears the badge count and member data, then
                                    // replaces this activity with LoginActivity.
                                    Helper.Config.firebase_logger(AppMainTabActivity.this, is_closing?"Logout":"Logout_PS", "Hmb");
                                    Utility.ErrorAlertDialog(AppMainTabActivity.this, "提醒", "您是否要登出", "取消", "確認", null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Helper.clearBadgeCount(AppMainTabActivity.this);
                                            Helper.Member.clean(AppMainTabActivity.this);
                                            Intent intent = new Intent(AppMainTabActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            AppMainTabActivity.this.finish();
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else {
                        // The reference comparisons below match because tags and actions are the
                        // same string literals from the action arrays.
                        final String action = mMenuAction[mindex];
                        if (action == "Line") {
                            // Copies the loop counter into a final local so each row's listener
                            // keeps its own index.
                            final int ic_index = mindex;
                            mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        JSONObject line = new JSONObject();
                                        line.put("action_type", "LINE");

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // If the package jp.naver.line.android is installed, a view
                                    // intent opens the account page; otherwise the store app is
                                    // tried first.
                                    boolean install = appInstalledOrNot("jp.naver.line.android");
                                    Helper.Config.firebase_logger(AppMainTabActivity.this, mFirebaseTag[ic_index], "Hmb");

                                    if (install) {
                                        PackageManager manager = getPackageManager();
                                        Intent lineIntent = manager.getLaunchIntentForPackage("com.check.application");
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse("https://line.me/R/ti/p/%40sampleid"));
                                        startActivity(i);

                                    } else {
                                        try {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("market://details?id=jp.naver.line.android")));
                                        } catch (ActivityNotFoundException e) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android")));
                                        }
                                    }
                                }
                            });
                        } else if (action == "EBook") {

                            final int ic_index = mindex;
                            mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // When the reader app tw.com.garteria.readerhd is installed it
                                    // is launched and the method returns; otherwise the row
                                    // behaves like an ordinary fragment row.
                                    boolean install = appInstalledOrNot("tw.com.garteria.readerhd");
                                    try {
                                        if (install) {

                                            Helper.Config.firebase_logger(AppMainTabActivity.this, mFirebaseTag[ic_index], "OpenEbookApp");
                                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage("tw.com.garteria.readerhd");
                                            startActivity(launchIntent);
                                            return;
                                        }

                                        String action = mMenuAction[ic_index];
                                        Helper.Config.firebase_logger(AppMainTabActivity.this, mFirebaseTag[ic_index], "Hmb");

                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        if (mMenuFragment[ic_index] == null) return;
                                        // Row 0 is Home: the stack is popped back to its root
                                        // instead of pushing a new MainFragment.
                                        if (ic_index == 0) {
                                            popFragmentRoot();
                                        } else {
                                            // A fresh fragment instance is created and pushed on
                                            // the first tab's stack with the slide animation.
                                            BaseFragment root = (BaseFragment) mMenuFragment[ic_index].newInstance();
                                            pushFragments(mTabIdentifier[0], root, true, true);
                                        }
                                    }catch (Exception e){}
                                }
                            });
                        } else {
                            final int ic_index = mindex;
                            mView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // The event action is "OpenDownloadSite" for an EBook row
                                        // and "Hmb" for every other row.
                                        String log = mMenuAction[ic_index];
                                        if (log=="EBook"){
                                            log = "OpenDownloadSite";
                                        }else{
                                            log = "Hmb";
                                        }

                                        Helper.Config.firebase_logger(AppMainTabActivity.this, mFirebaseTag[ic_index], log);

                                        mDrawerLayout.closeDrawer(Gravity.LEFT);
                                        // Rows without a fragment class only log and close the
                                        // drawer.
                                        if (mMenuFragment[ic_index] == null) {
                                            return;
                                        }
                                        // Row 0 returns to the tab's root fragment; any other row
                                        // pushes a new instance of its class on the first tab's
                                        // stack.
                                        if (ic_index == 0) {
                                            popFragmentRoot();

                                        } else {
                                            BaseFragment root = (BaseFragment) mMenuFragment[ic_index].newInstance();
                                            pushFragments(mTabIdentifier[0], root, true, true);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }
                    }


                    // Every row starts hidden; load_config decides which ones become visible once
                    // the server config arrives.
                    mView.setVisibility(View.GONE);
                    menuView.addView(mView);
                    mindex++;
                }
            }
        }
        findViewById(R.id.iv_menu_sidebar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });


        // Shows "版本 v" followed by the package's versionName, or "版本 v1.0" if the package lookup
        // fails.
        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        String version = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "版本 v"+pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "版本 v1.0";
        }
        tv_version.setText(version);
        String userid = null;
        String housekey = null;
        try {
            // If reading caseid or houseid throws, the session is treated as unusable and the user
            // is logged out.
            userid = Helper.Member.profile(AppMainTabActivity.this).object("user").string("caseid");
            housekey = Helper.Member.profile(AppMainTabActivity.this).object("user").string("houseid");
        } catch (Exception e) {
            Helper.clearBadgeCount(this);
            Helper.Member.clean(AppMainTabActivity.this);
            Intent intent = new Intent(AppMainTabActivity.this, LoginActivity.class);
            startActivity(intent);
            AppMainTabActivity.this.finish();
            return;
        }

        // Strips the case id from the house id for display; houseid "C12-0305" with caseid "C12"
        // becomes "-0305" and is shown as "(-0305)".
        housekey = housekey.replace(userid, "");

        ((TextView) findViewById(R.id.tv_account)).setText("(" + housekey + ")");

        // Starts the first config request; the drawer listener repeats it each time the drawer
        // opens.
        load_config();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onConfigurationChanged(getResources().getConfiguration());
        }

        // A launch extra "profile" set to true opens ProfileFragment on top of the first tab right
        // away.
        Bundle extras = getIntent().getExtras();
        if(extras!=null){
            if ( extras.getBoolean("profile")){
                BaseFragment fragment = new ProfileFragment();
                pushFragments(mTabIdentifier[0], fragment, true, true);
            }
        }


    }

    /**
     * Switches the content area when a tab is selected, creating the tab's root fragment on its
     * first selection.
     */
    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        public void onTabChanged(String tabId) {
            mCurrentTab = tabId;
            if (mStacks.get(tabId).size() == 0) {

                // Finds the tab's position so the root class comes from the same index in
                // mTabFragment.
                int index = Arrays.asList(mTabIdentifier).indexOf(tabId);

                /*
                *    First time this tab is selected. So add first fragment of that tab.
                *    Dont need animation, so that argument is false.
                *    We are adding a new fragment which is not present in stack. So add to stack is true.
                */

                try {
                    pushFragments(tabId, (BaseFragment) mTabFragment[index].newInstance(), false, true);
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

            } else {
                /*
                 *    We are switching tabs, and target tab is already has atleast one fragment.
                 *    No need of animation, no need of stack pushing. Just show the target fragment
                 */
                pushFragments(tabId, mStacks.get(tabId).lastElement(), false, false);
            }
        }
    };

    /**
     * Reloads the config each time the drawer opens, so menu visibility and the point balance
     * follow the server; after the first load this happens without a progress dialog.
     */
    public DrawerLayout.DrawerListener mDrawerListener =
            new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerOpened(View drawerView) {
                    load_config();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                }

                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            };

    /**
     * Both drawer methods act on the left-gravity drawer of R.id.drawer_layout.
     */
    public void openDrawer() {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Fetches the server config, stores it as the profile and updates the drawer header and row
     * visibility from it.
     */
    private void load_config() {

        // The blocking progress dialog is shown only while no config has been loaded yet; later
        // reloads run silently.
        if (mConfigs == null) {
            if (mProgressDialog == null) { mProgressDialog = Utility.ProgressDialog(this, getString(R.string.connecting)); }
            mProgressDialog.show();
        }


        HashMap<String, String> header = new HashMap<String, String>();
        String id = null;
        try {
            // A missing profile leaves id null, which keeps the Family row hidden.
            id = Helper.Member.profile(AppMainTabActivity.this).object("user").string("userid");
        } catch (Exception e) {
        }
        // Only the last three digits of the user id are kept
        if (id != null && id.length() > 3) {
            // A user id "U0001234" becomes "234"; an id of three characters or fewer, such as
            // "42", is kept whole.
            id = id.substring(id.length() - 3);
        }
        Log.e("USER ID", "" +id);
        header.put("Content-Type", "application/json");
        // The stored member token authenticates the request.
        header.put("Access-Token", Helper.Member.token(this));

        Log.e("HEADER", "" + header.keySet());


        // Final copy of the trimmed id so the callback can compare it with "001".
        final String lastUserId = id;
        HTTP.get("https://appservice.example/api/v1.7/config", null, header, new Request.CallBack() {
            @Override
            public void done(Request request, String response, Request.Status status) {
                // Only Finished and Fail statuses are handled; any other status leaves the dialog
                // and menu untouched.
                if (status == Request.Status.Finished) {
                    if (mConfigs == null) {
                        try{ mProgressDialog.dismiss(); }catch (Exception e){ }

                    }
                    WJSON result = new WJSON(response);
                    // A body whose code is not 200 shows the server's reason and leaves mConfigs
                    // and the menu unchanged.
                    if (result.integer("code") != 200) {
                        Utility.alert(AppMainTabActivity.this, result.string("reason"), getString(R.string.yes));
                        return;
                    }

                    // The new data is written as the profile before the header reads below, which
                    // go through Helper.Member.profile.
                    Helper.Member.keep_profile(AppMainTabActivity.this, result.object("data").toString());
                    mConfigs = result.object("data");
                    Log.e("TAG", ""+ Helper.Member.profile(AppMainTabActivity.this).object("user").string("userid"));
                    // A config without a user object ends the session and returns to login.
                    if(mConfigs.object("user")==null){
                        Helper.Member.clean(AppMainTabActivity.this);
                        startActivity(new Intent(AppMainTabActivity.this, LoginActivity.class));
                        AppMainTabActivity.this.finish();
                        return;
                    }

                    String case_name = Helper.Member.profile(AppMainTabActivity.this).object("user").string("case_name");
                    int point_total = Helper.Member.profile(AppMainTabActivity.this).object("user").integer("point_total");
                    WJSON[] menu = mConfigs.array("menu");


                    TextView tv_fg_case = (TextView) findViewById(R.id.tv_fg_case);
                    TextView tv_point = (TextView) findViewById(R.id.tv_point);
                    tv_fg_case.setText(case_name);
                    // A point_total of 120 is shown as "剩餘點數：120 點".
                    tv_point.setText(String.format("剩餘點數：%d 點", point_total));


                    // Show the menu items that are always available or enabled by the server config
                    LinearLayout menuView = (LinearLayout) findViewById(R.id.ll_menu);
                    for (int i = 0; i < menuView.getChildCount(); i++) {

                        View v = menuView.getChildAt(i);
                        // Children without a tag, such as header views in some states or rows with
                        // a null action, are left as they are.
                        if (v == null || v.getTag() == null ) {
                        }

                        else if( v.getTag() !=null && (v.getTag()=="Home" || v.getTag()=="Social" || v.getTag()=="Line" || v.getTag()=="Logout" || v.getTag()=="Profile" || v.getTag()=="AfterSalesService") ){
                            // These tags are shown whatever the server menu contains; this loop
                            // only ever makes rows visible and never hides one.
                            v.setVisibility(View.VISIBLE);
                        }
                        else if (v.getTag() != null && ( v.getTag() =="Family" )) {

                            // The Family row appears only when the trimmed user id is exactly
                            // "001"; a null id compares false.
                            if("001".equalsIgnoreCase(lastUserId)){
                                v.setVisibility(View.VISIBLE);
                            }
                        }
                        else if (v.getTag() != null && v.getTag() != "Section") {
                            // Any other tagged row becomes visible if any item in any server menu
                            // group has an action equal to its tag; groups without an items array
                            // are skipped.
                            int found = 0;
                            for (int j = 0; j < menu.length; j++) {
                                WJSON[] items = menu[j].array("items");
                                if(items==null)continue;
                                for (int k = 0; k < items.length; k++) {
                                    if (items[k].string("action").equals(v.getTag())) {
                                        Log.e("ITEM", "==="+v.getTag());
                                        v.setVisibility(View.VISIBLE);
                                        found = 1;
                                        break;
                                    }
                                }
                                if(found==1){
                                    break;
                                }
                            }
                        }
                    }

                    // Hide section headers that have no visible item below them
                    View view_sec = null;
                    boolean catchVisible = false;
                    for (int i = 0; i < menuView.getChildCount(); i++) {
                        View v = menuView.getChildAt(i);
                        // Reaching a header settles the previous one: it is hidden if no visible
                        // row was seen since it, then tracking restarts under the new header.
                        if (v.getTag() != null && v.getTag() == "Section") {
                            if(view_sec!=null && catchVisible == false){
                                view_sec.setVisibility(View.GONE);
                            }
                            catchVisible = false;
                            view_sec = v;
                        }else{
                            // Rows seen before the first header have no section to mark, since
                            // view_sec is still null.
                            if( v.getVisibility() == View.VISIBLE){
                                catchVisible = true;
                            }
                        }
                        // The last child closes the final section; for example header, hidden row,
                        // hidden row at the end hides that last header too.
                        if(i == menuView.getChildCount()-1){
                            if(view_sec!=null && catchVisible == false){
                                view_sec.setVisibility(View.GONE);
                            }
                            catchVisible = false;
                            view_sec = null;

                        }
                    }

                    // The ebook URL from the config is stored for use outside this activity.
                    Helper.Config.keep_ebook_url(AppMainTabActivity.this, mConfigs.string("ebook_url"));

                    Log.e("onResume", "OLA_BROATCAST_STRING");
                    // The broadcast is limited to this app's package and carries CONFIG_LOADED so
                    // receivers know the profile has been refreshed.
                    Intent newIntent = new Intent(OLA_BROADCAST_STRING);
                    newIntent.setPackage(AppMainTabActivity.this.getPackageName());
                    newIntent.putExtra("CONFIG_LOADED", true);
                    AppMainTabActivity.this.sendBroadcast(newIntent);


                }
                // On network failure the dialog is dismissed whether or not it is showing, and a
                // network alert is shown.
                if (status == Request.Status.Fail) {
                    try{ mProgressDialog.dismiss(); }catch (Exception e){ }
                    Utility.alert(AppMainTabActivity.this, getString(R.string.please_check_your_network), getString(R.string.yes));
                }
            }
        });
    }

    /**
     * Inflates the tab indicator layout with the given drawable resource and title.
     */
    private View createTabView(final int id, String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.tabs_icon, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_icon);
        imageView.setImageDrawable(ContextCompat.getDrawable(this, id));
        TextView tv_title = (TextView) view.findViewById(R.id.txt_name);
        tv_title.setText(title);
        return view;
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {

            // The receiver is registered as not exported, so only broadcasts from this app reach
            // the notification dialog.
            IntentFilter filter = new IntentFilter(OLA_NOTIFY_STRING);
            ContextCompat.registerReceiver(AppMainTabActivity.this, mNotifyReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {

        }
        Utility.checkVersion(this);
    }

    @Override
    public void onPause() {

        super.onPause();
        try {
            // The try absorbs the IllegalArgumentException Android throws when the receiver is not
            // currently registered.
            AppMainTabActivity.this.unregisterReceiver(mNotifyReceiver);
        }catch (Exception e){}
        // A version dialog held in Utility's static field is dismissed and cleared on pause so it
        // does not outlive the visible activity.
        if (Utility.versionDialog != null) {
            Utility.versionDialog.dismiss();
            Utility.versionDialog = null;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

          Log.e("XXXXXaaaa", "AAA");

    }

    @Override
    protected void onResume() {
        super.onResume();
          Log.e("XXXXX", ":BBB");
    }

    public void setCurrentTab(int val) {
        mTabHost.setCurrentTab(val);
    }

    /**
     * shouldAdd pushes the fragment on the tag's stack before showing it; with shouldAdd false, as
     * on a tab switch, it only shows an existing top.
     */
    public void pushFragments(String tag, Fragment fragment, boolean shouldAnimate, boolean shouldAdd) {
        if (shouldAdd) {
            mStacks.get(tag).push(fragment);
        }

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (shouldAnimate) {
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        }

        // Replace removes whatever fragment holds the container, so only the stack keeps earlier
        // fragments alive.
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();
    }

    /**
     * Detaching and re-attaching the top fragment in one transaction rebuilds its view without
     * changing the stack.
     */
    public void reloadFragment() {
        Fragment cFragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 1);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        ft.detach(cFragment);
        ft.attach(cFragment);
        ft.commit();
    }

    public void popFragmentRoot() {
        // Pops one level per pass until one fragment remains; with four on the stack, three pops
        // run and the root is shown.
        while (mStacks.get(mCurrentTab).size() - 2 >= 0) {
            popFragments();
        }
    }

    public void popFragments() {
        // The root fragment is never popped; with fewer than two entries nothing happens.
        if (mStacks.get(mCurrentTab).size() - 2 < 0) {
            return;
        }
        // Reads the fragment below the top before popping, so with three entries element 1 is
        // shown and the size becomes 2.
        Fragment fragment = mStacks.get(mCurrentTab).elementAt(mStacks.get(mCurrentTab).size() - 2);

        mStacks.get(mCurrentTab).pop();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
        ft.replace(R.id.realtabcontent, fragment);
        ft.commit();

    }

    /**
     * Before any tab is selected, mStacks.get(null) returns null and the resulting exception maps
     * to 0.
     */
    public int getCurrentFragmentCount() {

        try {
            return mStacks.get(mCurrentTab).size();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void onBackPressed() {
        // On the root fragment back finishes the activity instead of popping.
        if (mStacks.get(mCurrentTab).size() == 1) {
            finish();
            return;
        }

        // The top fragment handles back first; if a WebViewFragment is then on top it is left in
        // place, otherwise one level is popped.
        BaseFragment fragment =  (BaseFragment)mStacks.get(mCurrentTab).lastElement();
        fragment.onBackPressed();

        if (mStacks.get(mCurrentTab).lastElement() instanceof WebViewFragment){

        }else{
            popFragments();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Results are forwarded to the top fragment of the current tab, and dropped when that
        // stack is empty.
        if(mStacks.get(mCurrentTab).size() ==0) return;
        Log.e("======", "out"+requestCode+","+resultCode);
        mStacks.get(mCurrentTab).lastElement().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // mStacks is null when onCreate returned early for login, so nothing is forwarded then.
        if (mStacks != null) {
            mStacks.get(mCurrentTab).lastElement().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which maps
     * to false.
     */
    public boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public void setBadgeNew(boolean show){
        TabWidget widget = mTabHost.getTabWidget();

        View tabView = widget.getChildAt(3);

    }

    /**
     * Action of the notification broadcasts that mNotifyReceiver listens for.
     */
    public static String OLA_NOTIFY_STRING = "OLA_NOTIFY_STRING";
    /**
     * Action of the broadcast sent after each successful config load.
     */
    public static String OLA_BROADCAST_STRING = "OLA_ON_SERVICE_001";

    /**
     * Shows each notification broadcast as a dialog built from the title, body, type, image and
     * link extras.
     */
    private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            Log.e("onResume", "OLA_BROATCAST_STRING onReceive");

            Bundle bundle = intent.getExtras();
            final String title = bundle.getString("title");
            final String body = bundle.getString("body");
            final String type = bundle.getString("type");
            String image = bundle.getString("image");
            final String link = bundle.getString("link");

            AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(AppMainTabActivity.this);
            LayoutInflater inflater = LayoutInflater.from(AppMainTabActivity.this);
            View myView = inflater.inflate(R.layout.view_notification, null);
            myAlertDialog.setView(myView);

            TextView tv_notitfy_title = (TextView) myView.findViewById(R.id.tv_notitfy_title);
            TextView tv_content = (TextView) myView.findViewById(R.id.tv_content);

            tv_notitfy_title.setText(title);
            tv_content.setText(body);

            // The image view is shown only for non-empty values starting with "http"; the image is
            // set when the loader returns a drawable.
            if(image!=null && image.length()>0 && image.startsWith("http")) {
                final ImageView iv_imageview = (ImageView) myView.findViewById(R.id.iv_imageview);
                iv_imageview.setVisibility(View.VISIBLE);
                Utility.loadImageWithUrl(AppMainTabActivity.this, image, new Utility.onLoadImageCallback() {
                    @Override
                    public void done(Drawable draw) {
                        if(draw!=null){
                            iv_imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv_imageview.setImageDrawable(draw);
                        }
                    }
                });
            }

            // A "查看詳情" button is added only for an http link; it logs the look event with type and
            // title, then opens the link.
            if(link!=null && link.length()>0 && link.startsWith("http")) {
                myAlertDialog.setNeutralButton("查看詳情", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        Helper.Config.firebase_logger(AppMainTabActivity.this, "PushNotice", "Look", type, title);
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(browserIntent);
                    }
                });
            }
            // Closing the dialog logs a close event with the same type and title.
            myAlertDialog.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int which) {
                    Helper.Config.firebase_logger(AppMainTabActivity.this, "PushNotice", "Close", type, title);
                }
            });

            myAlertDialog.show();
        }
    };


/**
 * Logs msg in 1000-character chunks; a 2500-character message gives two full chunks and a final
 * 500-character one.
 */
public static  void longLogDebug(String tag, String msg) {
    int i = 0;
    while (msg.length() > 1000) {
        Log.d(tag, msg.substring(0, 1000));
        msg = msg.substring(1000);
        ++i;
        // Every 100 chunks the thread sleeps 32 ms to give logcat time to flush, and StrictMode
        // records the call as slow.
        if ((i%100)==0){
            StrictMode.noteSlowCall("wait to flush logcat");
            SystemClock.sleep(32);
        }

    }
    Log.d(tag, msg);
}
}
