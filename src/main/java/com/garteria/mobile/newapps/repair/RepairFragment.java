/*
 * Shows a repair-report screen that opens on an embedded web page and can switch to a native panel
 * with two lists of repair records (personal and public) and a report form. requestRepair fetches
 * both lists when the view is built and on every pull-to-refresh, storing them in mRepairData and
 * mPublicRepairData, which the list data sources and tab handlers read. The page selects a panel
 * through the "FG" JavaScript bridge, which sets mRepairType and clicks the matching tab; a
 * caller-set mDefaultMode does the same in onStart. The confirm button validates the form and
 * posts it, with an optional picture whose cache path onActivityResult stores in mFileName.
 */
package com.garteria.mobile.newapps.repair;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.util.HashMap;

import rocks.wildmud.android.libs.IndexPath;
import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WListView;
import rocks.wildmud.android.libs.WLog;

public class RepairFragment extends BaseFragment {
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult matches it to
     * open the gallery once access is granted.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together when the gallery is chosen, although only the write
     * permission is checked beforehand.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    /**
     * Personal records from the last successful fetch. It starts as an empty array so row counts,
     * tab handlers and row lookups work before any response arrives.
     */
    private WJSON[] mRepairData = new WJSON[0];
    /**
     * Public records from the last successful fetch, with the same empty-array start as
     * mRepairData.
     */
    private WJSON[] mPublicRepairData = new WJSON[0];
    /**
     * Null until a tab is chosen or the bridge sets it. The confirm button refuses to submit while
     * it is null, and the value is sent as "Catalog" and handed to RepairSubmitFragment.
     */
    private String mRepairType = null; //0:個人;1:公共
    /**
     * Kept on the fragment so a rebuilt view can show the last server message before the next
     * fetch completes.
     */
    private String mMessage = null;
    private WListView mListView = null;

    private WListView mPublicListView = null;
    private SwipeRefreshLayout mSwipeLayout = null;

    private SwipeRefreshLayout mPublicSwipeLayout = null;

    /**
     * Root of the inflated layout, used by network callbacks to find the no-data label.
     */
    private View mView = null;
    private ImageView mPictureView = null;
    /**
     * Cache path of the chosen picture, or null if none. The confirm button adds it as the "file"
     * upload only when it is set.
     */
    private String mFileName = null;
    /**
     * Every picture, from camera or gallery, is written under this one cache name, so a new choice
     * overwrites the previous file.
     */
    private String kTempName = "temp.jpg";
    /**
     * Request code for the camera permission prompt, handled in onRequestPermissionsResult.
     */
    private int CAMERA_REQUEST_CODE = 1123;


    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private int kResultLoadGalleryImage = 1356;
    private int kResultLoadCaptureImage = 1357;
    private int mTypeIdx = -1;


    private WebView mWebView = null;
    /**
     * Native panel holding the tabs, lists and form; it and mWebView are toggled so only one is
     * visible.
     */
    private   View mRepairBox = null;
    private  EditText etTypeText = null;
    private  LinearLayout mPublicBtnRepair = null;
    private  LinearLayout mPrivateBtnRepair= null;




    /**
     * Row view holder stored as the cell's tag, so recycled rows reuse their TextViews instead of
     * searching the layout again.
     */
    static class Holder {
        TextView tv_title;
        TextView tv_date_and_status;
    }

    /**
     * -1 means the screen opens on the web page. A caller setting 0 or 1 makes onStart open the
     * personal or public panel directly, removes the extra add row from both lists, and makes the
     * back button leave the fragment instead of returning to the web page.
     */
    public int mDefaultMode = -1;

    /**
     * Inflates the layout, wires the tabs, lists, form and web view, starts the first fetch and
     * loads the page. Fields such as mRepairType outlive the view, so a rebuilt view reopens the
     * tab chosen before.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.app_repair_layout, container, false);
        mView=root;
        setTitle("故障報修");

        // mMessage is only set by an earlier fetch, so this runs when the view is rebuilt and
        // avoids a blank label until the next response.
        if (mMessage != null) {
            TextView message = root.findViewById(R.id.tv_call_phone);
            message.setText(mMessage);
        }


        // Both swipe containers call the same requestRepair, which reloads both lists no matter
        // which tab was pulled.
        mSwipeLayout = root.findViewById(R.id.swipe_container);
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                requestRepair();
            }
        });
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.app_key_color));

        mPublicSwipeLayout = root.findViewById(R.id.public_swipe_container);
        mPublicSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                requestRepair();
            }
        });
        mPublicSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.app_key_color));




        mListView = root.findViewById(R.id.list_view);
        mPublicListView = root.findViewById(R.id.public_list_view);

        // Initial state: the list container shows, the report scroll view stays hidden and the
        // personal tab label is selected.
        final LinearLayout repair_list=root.findViewById(R.id.ll_repair_list);
        final  ScrollView report=root.findViewById(R.id.sv_repair);

        final TextView tv_my_repair=root.findViewById(R.id.tv_my_repair);
        final TextView tv_repair=root.findViewById(R.id.tv_repair);

        tv_my_repair.setSelected(true);
        repair_list.setVisibility(View.VISIBLE);
        report.setVisibility(View.GONE);


       // Personal tab: records type "0", shows the shared no-data label only when the personal
       // array is empty, and swaps which swipe container is visible. onCreateView, show_repair and
       // onStart also trigger this through performClick.
       root.findViewById(R.id.btn_my_repair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRepairType = "0";
                if (mRepairData.length==0){
                    mView.findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
                }else{
                    mView.findViewById(R.id.tv_no_data).setVisibility(View.GONE);
                }
                mPublicSwipeLayout.setVisibility(View.GONE);
                mSwipeLayout.setVisibility(View.VISIBLE);

                tv_my_repair.setSelected(true);
                tv_repair.setSelected(false);

            }
        });

        // Public tab: records type "1" and mirrors the personal handler using the public array.
        root.findViewById(R.id.btn_repair).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mRepairType = "1";
                mPublicSwipeLayout.setVisibility(View.VISIBLE);
                mSwipeLayout.setVisibility(View.GONE);

                if (mPublicRepairData.length==0){
                    mView.findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
                }else{
                    mView.findViewById(R.id.tv_no_data).setVisibility(View.GONE);
                }
                tv_my_repair.setSelected(false);
                tv_repair.setSelected(true);


            }
        });

        // The tab buttons are kept so the bridge and onStart can call performClick, which runs the
        // same handlers as a real tap.
        mPrivateBtnRepair =root.findViewById(R.id.btn_my_repair);
        mPublicBtnRepair =root.findViewById(R.id.btn_repair);

        // The row whose index equals the array length is the extra add row, which opens the submit
        // screen with the current type; any other row opens the detail screen for that record.
        // With 3 records, rows 0 to 2 open details and row 3 opens the form.
        mListView.delegate = new WListView.Delegate() {
            @Override
            public void didSelectRowAtIndexPath(View view, IndexPath path) {

                if (path.row == mRepairData.length) {
                    RepairSubmitFragment repairSubmit = new RepairSubmitFragment();
                    repairSubmit.mRepairType = mRepairType;
                    // Pushes onto the stack named by the first entry of
                    // AppMainTabActivity.mTabIdentifier.
                    mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], repairSubmit, true, true);
                } else {
                    WJSON data = mRepairData[path.row];
                    RepairDetailFragment detailFragment = new RepairDetailFragment();
                    detailFragment.data = data;
                    mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], detailFragment, true, true);
                }
            }
    };

        // Same row rule as the personal list, measured against the public array.
        mPublicListView.delegate = new WListView.Delegate() {
                    @Override
                    public void didSelectRowAtIndexPath(View view, IndexPath path) {

                                if (path.row == mPublicRepairData.length) {
                                    RepairSubmitFragment repairSubmit = new RepairSubmitFragment();
                                    repairSubmit.mRepairType = mRepairType;
                                    mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], repairSubmit, true, true);
                                } else {
                                    WJSON data = mPublicRepairData[path.row];
                                    RepairDetailFragment detailFragment = new RepairDetailFragment();
                                    detailFragment.data = data;
                                    mActivity.pushFragments(AppMainTabActivity.mTabIdentifier[0], detailFragment, true, true);
                                }
                            }
                        };

        mListView.setDataSource(new WListView.DataSource() {
                            @Override
                            public int numberOfSectionsInListView(WListView.WMBaseAdapter adapter) {
                                return 0;
                            }

                            @Override
                            public int numberOfRowsInSection(WListView.WMBaseAdapter adapter, int section) {
                                // an extra "add new" row unless opened in a fixed mode
                                int add=mDefaultMode>=0?0:1;
                                 // With 3 records and mDefaultMode -1 this gives 4 rows; with
                                 // mDefaultMode 0 or 1 it gives 3; a null array gives a single
                                 // row.
                                 return mRepairData!=null?mRepairData.length+add:1;

                            }

                            @Override
                            public View getSectionView(WListView listView, View convertView, int section) {
                                return null;
                            }

                            @Override
                            public View getItemView(WListView listView, View convertView, IndexPath indexPath) {
                                Holder holder = null;

                                // A new cell is inflated when there is no recycled view or the
                                // recycled view has no Holder tag.
                                if (convertView == null || convertView.getTag() == null) {
                                    convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_repair_item, null);
                                    holder = new Holder();
                                    holder.tv_title = convertView.findViewById(R.id.tv_title);
                                    holder.tv_date_and_status = convertView.findViewById(R.id.tv_date_and_status);
                                    convertView.setTag(holder);
                                } else {
                                    holder = (Holder) convertView.getTag();
                                }

                                // The row just past the last record shows fixed prompt text
                                // inviting a new report instead of record data.
                                if (indexPath.row == mRepairData.length) {
                                    holder.tv_title.setText("新增報修事項");
                                    holder.tv_date_and_status.setText("若上方無已報修，請點此報修");
                                } else {

                                    WJSON rd = mRepairData[indexPath.row];
                                    // A record with c_date D and status_name S shows "D(S)" under
                                    // its title.
                                    String date_and_status = String.format("%s(%s)",
                                            rd.string("c_date"), rd.string("status_name"));
                                    holder.tv_title.setText(rd.string("title"));
                                    holder.tv_date_and_status.setText(date_and_status);
                                }

                                return convertView;
                            }
                        });

        // Pull-to-refresh on the personal list is enabled only when the list sits at its very top,
        // so pulling down mid-list scrolls instead of refreshing.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Starts false, so a list with no laid-out children keeps refresh disabled.
                boolean enable = false;
                if (mListView!= null && mListView.getChildCount() > 0) {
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

        // Data source for the public list, reading mPublicRepairData with the same row and cell
        // rules as the personal list.
        mPublicListView.setDataSource(new WListView.DataSource() {
            @Override
            public int numberOfSectionsInListView(WListView.WMBaseAdapter adapter) {
                return 0;
            }

            @Override
            public int numberOfRowsInSection(WListView.WMBaseAdapter adapter, int section) {
                // Same add-row rule as the personal list: one extra row only when mDefaultMode is
                // negative.
                int add=mDefaultMode>=0?0:1;
                return mPublicRepairData!=null?mPublicRepairData.length+add:1;
            }

            @Override
            public View getSectionView(WListView listView, View convertView, int section) {
                return null;
            }

            @Override
            public View getItemView(WListView listView, View convertView, IndexPath indexPath) {

                Holder holder = null;

                if (convertView == null || convertView.getTag() == null) {
                    convertView = getActivity().getLayoutInflater().inflate(R.layout.cell_repair_item, null);
                    holder = new Holder();
                    holder.tv_title = convertView.findViewById(R.id.tv_title);
                    holder.tv_date_and_status = convertView.findViewById(R.id.tv_date_and_status);
                    convertView.setTag(holder);
                } else {
                    holder = (Holder) convertView.getTag();
                }

                // Row past the last public record shows the same add prompt as the personal list.
                if (indexPath.row == mPublicRepairData.length) {
                    holder.tv_title.setText("新增報修事項");
                    holder.tv_date_and_status.setText("若上方無已報修，請點此報修");
                } else {
                    WJSON rd = mPublicRepairData[indexPath.row];
                    String date_and_status = String.format("%s(%s)",
                            rd.string("c_date"), rd.string("status_name"));
                    holder.tv_title.setText(rd.string("title"));
                    holder.tv_date_and_status.setText(date_and_status);
                }

                return convertView;
            }
        });

        // Form fields read when the confirm button is pressed.
        etTypeText = root.findViewById(R.id.et_type);
        final EditText et_location = root.findViewById(R.id.et_location);
        final EditText et_desc = root.findViewById(R.id.et_desc);
        final EditText et_contact = root.findViewById(R.id.et_contact);
        final EditText et_tel = root.findViewById(R.id.et_tel);
        mPictureView = root.findViewById(R.id.iv_uplaod);


        // The picture button opens the camera or gallery chooser; the type button only hides the
        // keyboard.
        root.findViewById(R.id.btn_uplaod).setOnClickListener(mChangePicture);
        root.findViewById(R.id.btn_type).setOnClickListener(mChooseType);
        root.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Case ID comes from the stored member profile's "user" object and is read before
                // any validation.
                final String case_id = Helper.Member.profile(getActivity()).object("user").string("caseid");
                final String location = et_location.getText().toString();
                final  String desc = et_desc.getText().toString();
                final String contact = et_contact.getText().toString();
                final String tel = et_tel.getText().toString();

                // Checks run in order and the first failure shows an alert and stops. The type can
                // only come from a tab choice or the bridge, not from the type field.
                if (mRepairType == null) {
                    Utility.alert(getActivity(), "請先選擇報修類別", getString(R.string.yes));
                    return;
                }

                if (location == null || location.length() == 0) {
                    Utility.alert(getActivity(), "請先選擇報修類地點", getString(R.string.yes));
                    return;
                }

                if (desc == null || desc.length() == 0) {
                    Utility.alert(getActivity(), "請先輸入報修內容", getString(R.string.yes));
                    return;
                }

                if (contact == null || contact.length() == 0) {
                    Utility.alert(getActivity(), "請先輸入聯絡人", getString(R.string.yes));
                    return;
                }

                if (tel == null || tel.length() == 0) {
                    Utility.alert(getActivity(), "請先輸入聯絡電話", getString(R.string.yes));
                    return;
                }

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                headers.put("Access-Token", Helper.Member.token(mActivity));

                HashMap<String, String> args = new HashMap<>();
                HashMap<String, String> files = new HashMap<>();
                // The picture is optional; the file map stays empty when none was chosen.
                if (mFileName != null) files.put("file", mFileName);

                // Form keys expected by the submit endpoint; "Catalog" receives "0" or "1".
                args.put("CaseID", case_id);
                args.put("Catalog", mRepairType);
                args.put("Place", location);
                args.put("Reason", desc);
                args.put("Person", contact);
                args.put("Tel", tel);

                // On success an alert whose button pops this fragment is shown; any failure shows
                // a generic busy alert. A network failure reaches this with false too, and
                // submit_repair then shows its own network alert.
                submit_repair(args, files, new SimpleCallback() {
                    @Override
                    public void done(boolean success, String reason) {
                        if (success) {

                            Utility.alert(getActivity(), "報修成功，我們將盡快處理",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mActivity.popFragments();
                                        }
                                    },
                                    getString(R.string.yes));
                            return;
                        }

                        Utility.alert(getActivity(), "系統忙碌中，請稍後再試", getString(R.string.yes));
                    }
                });
            }
        });

        root.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.popFragments();
            }
        });

        // First fetch runs as soon as the view is built, before the web view is set up.
        requestRepair();

        // One progress dialog covers page loads: shown on every page start and dismissed on every
        // finish.
        final ProgressDialog pg =Utility.ProgressDialog(getActivity(), getString(R.string.connecting));

        WebView webView= (WebView) root.findViewById(R.id.web_view);
        // JavaScript must be on for the page to run and call the "FG" bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto links become a send intent whose address has the prefix removed;
                // returning true stops the web view from loading the link.
                if (url.startsWith("mailto:")){
                    Intent email = new Intent(Intent.ACTION_SEND);
                    email.setType("application/octet-stream");
                    email.putExtra(Intent.EXTRA_EMAIL,new String[] { url.replace("mailto:","") });
                    email.putExtra(Intent.EXTRA_SUBJECT, "");
                    email.putExtra(Intent.EXTRA_TEXT, "");
                    startActivity(email);
                    return true;
                }
                // tel links open the dialer with the number filled in, without placing the call,
                // and the page is reloaded.
                if (url.startsWith("tel:")){

                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    startActivity(callIntent);
                    view.reload();
                    return true;
                }
                // Links starting with "fb" have "profile" replaced by "page" and are opened only
                // if the checked app package is installed. getPackageInfo throws when it is
                // absent, and that or a failed launch lands in the catch, which shows an install
                // prompt.
                if (url.startsWith("fb")){
                    try {
                        url = url.replace("profile", "page");

                        getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                        Intent facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(facebookIntent);

                    } catch (Exception e) {
                       Utility.alert(getActivity(),"請先安裝 Facebook APP","好");
                    }

                    return true;
                }
                // Any other link falls through to the default handling and loads inside the web
                // view.
                return  super.shouldOverrideUrlLoading(view,url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                pg.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {


                pg.dismiss();


            }
        });
        webView.loadUrl("https://appservice.example/#/repair");
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        mRepairBox =root.findViewById(R.id.repair_box);
        mWebView=webView;
        // Registers the bridge under the name "FG", so the page calls FG.show_repair(type, input).
        webView.addJavascriptInterface(new JavaScriptInterface(getActivity()),"FG");

        // mRepairType is already set when the view is rebuilt after a tab choice or a bridge call,
        // so the matching tab is clicked again and the native panel replaces the page.
        if(mRepairType!=null){


            if(mRepairType.equalsIgnoreCase("0")){
                mPrivateBtnRepair.performClick();
            }else{

                mPublicBtnRepair.performClick();
            }


            mRepairBox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);



        }
       return root;
    }


    // Exposed to the web page as "FG"; switches from the web view to the repair box
    public class JavaScriptInterface {

        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity=  activity;
        }


        /**
         * Called by the web page. Bridge methods run on a thread owned by the web view, not the UI
         * thread, so view changes are posted through mWebView.post. The type is trimmed and
         * stored; "0" opens the personal panel and "1" the public one, while any other value is
         * stored without changing views. input is only logged.
         */
        @JavascriptInterface
        public void show_repair(final String type, String input){

            Log.e(TAG,","+type+",");



                // Stored before the posted runnable runs; the tab click inside the runnable then
                // sets the same value again.
                mRepairType=type.trim();
                if (type.trim().equalsIgnoreCase("0")){

                    Log.e(TAG,type+"1,1"+input);

                     // Posted to the UI thread because views may not be changed from the bridge
                     // thread.
                     mWebView.post(new Runnable() {
                         @Override
                         public void run() {
                             mWebView.setVisibility(View.GONE);
                             mRepairBox.setVisibility(View.VISIBLE);
                             mPrivateBtnRepair.performClick();


                         }
                     });



                }

                if (type.trim().equalsIgnoreCase("1")){


                    // Same hand-off for the public type, posted to the UI thread.
                    mWebView.post(new Runnable() {
                        @Override
                        public void run() {


                            mRepairBox.setVisibility(View.VISIBLE);
                            mWebView.setVisibility(View.GONE);
                            mPublicBtnRepair.performClick();






                        }
                    });



                }



                Log.e(TAG,type+","+input);

        }




        }

        /**
         * The back button is wired only when more than one fragment is on the activity's stack.
         * With the native panel showing, back either leaves the fragment when mDefaultMode is set
         * or returns to the web page; with the page showing, it walks back through page history
         * before leaving.
         */
        @Override
    public void onStart() {
        super.onStart();


        ImageButton backButton = getView().findViewById(R.id.btn_back);
        if (backButton != null && mActivity.getCurrentFragmentCount() > 1) {
            backButton.setImageResource(R.drawable.btn_nav_back);
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mWebView.getVisibility()==View.GONE) {

                        if (mDefaultMode>=0){
                            mActivity.popFragments();
                        }else{
                            mRepairBox.setVisibility(View.GONE);
                            mWebView.setVisibility(View.VISIBLE);
                        }

                        return;


                    }

                    if(mWebView.canGoBack()){
                        mWebView.goBack();
                        return;
                    }


                    mActivity.popFragments();
                }
            });
        }


        Log.e("MODEDEE","MODEEE="+mDefaultMode);

        // Runs on every onStart, including a return from the submit or detail screen, so a fixed
        // mode always reopens its panel and re-clicks its tab.
        if (mDefaultMode==0){
            mRepairBox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mPrivateBtnRepair.performClick();
        }

        if (mDefaultMode==1){
            mRepairBox.setVisibility(View.VISIBLE);
            mWebView.setVisibility(View.GONE);
            mPublicBtnRepair.performClick();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Fetches both record lists with the member's access token and refreshes the screen. A non-200
     * code only shows the server's reason and leaves the stored arrays unchanged. The End status
     * is where both refresh spinners stop and the dialog is dismissed.
     */
    private void requestRepair() {

        final ProgressDialog pg = Utility.ProgressDialog(mActivity, getString(R.string.connecting));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("Access-Token", Helper.Member.token(mActivity));

        pg.show();

        mSwipeLayout.setRefreshing(true);
        mPublicSwipeLayout.setRefreshing(true);

        HTTP.get("https://appservice.example/api/v1.4/repair", null, headers, new Request.CallBack() {
            @Override
            public void done(Request req, String response, Request.Status status) {

                if (status == Request.Status.Finished) {

                    WJSON json = new WJSON(response);
                    WLog.write(response);

                    int code = json.integer("code");
                    if (code != 200) {
                        pg.dismiss();
                        Utility.alert(getActivity(), json.string("reason"), getString(R.string.yes));
                        return;
                    }

                    // Both arrays are replaced wholesale from data.repairs and
                    // data.public_repairs.
                    mRepairData = json.object("data").array("repairs");
                    mPublicRepairData = json.object("data").array("public_repairs");


                    // The shared no-data label tracks only the selected type; while mRepairType is
                    // null the label is left as it is.
                    if ("0".equals(mRepairType)){
                        if (mRepairData.length==0){
                            mView.findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
                        }else{
                            mView.findViewById(R.id.tv_no_data).setVisibility(View.GONE);
                        }
                    }

                    if ("1".equals(mRepairType)) {
                        if (mPublicRepairData.length==0){
                            mView.findViewById(R.id.tv_no_data).setVisibility(View.VISIBLE);
                        }else{
                            mView.findViewById(R.id.tv_no_data).setVisibility(View.GONE);
                        }
                    }




                    // The message is both shown and saved so a rebuilt view can show it at once.
                    mMessage = json.object("data").string("message");
                    TextView message = mView.findViewById(R.id.tv_call_phone);
                    message.setText(mMessage);

                    // Both lists reload so their row counts and cells read the new arrays.
                    mListView.reloadData();
                    mPublicListView.reloadData();
                }

                // On a network failure, the alert's button finishes the whole activity.
                if (status == Request.Status.Fail) {
                    Utility.alert(getActivity(),
                            getString(R.string.please_check_your_network),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            }, getString(R.string.yes));
                }

                if (status == Request.Status.End) {
                    mSwipeLayout.setRefreshing(false);
                    mPublicSwipeLayout.setRefreshing(false);
                    pg.dismiss();
                }
            }
        });
    }

 
    /**
     * Result of a network step: a success flag plus an optional string. submit_repair always
     * passes null, while upload_image passes the first returned file name.
     */
    public interface SimpleCallback {
        void done(boolean success, String reason);
    }

    /**
     * Posts the form fields and optional file to a separate service, with the member's identifier
     * from the stored profile in the query string; no headers are sent. Success is judged by the
     * text of the reply, not by a status code.
     */
    private void submit_repair(HashMap<String, String> args,
                                HashMap<String, String> files,
                                final SimpleCallback callback) {

        final ProgressDialog pg = Utility.ProgressDialog(getActivity(), getString(R.string.connecting));

        WJSON profile = Helper.Member.profile(getActivity());
        String identifier = profile.object("user").string("identifier");

        String url = String.format("https://iphoneservice.example/GetXML.aspx?Function=RepairSubmit&Identifier=%s", identifier);

        pg.show();
        HTTP.post(url, args, null, files, new Request.CallBack() {
            @Override
            public void done(Request req, String response, Request.Status status) {

                if (status == Request.Status.Finished) {
                    Log.e("XXXXX", response);
                    pg.dismiss();

                    // Any reply that lacks the success phrase, which is the same phrase the
                    // success alert begins with, is reported as a failure.
                    if (!response.contains("報修成功")) {
                        callback.done(false, null);
                        return;
                    }

                    callback.done(true, null);
                }

                // callback.done(false) runs before this network alert, so the confirm button's
                // busy alert and this alert both appear.
                if (status == Request.Status.Fail) {
                    Log.e("XXXXX", "Fail");
                    callback.done(false, null);
                    Utility.alert(getActivity(),
                            getString(R.string.please_check_your_network),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            }, getString(R.string.yes));
                }

                if (status == Request.Status.End) {
                    pg.dismiss();
                }
            }
        });
    }
    /**
     * Uploads one cached image under the "files" key with the access token, and reports the first
     * file name returned.
     */
    private void upload_image(String image_name, final SimpleCallback callback) {
        final ProgressDialog pg = Utility.ProgressDialog(getActivity(), getString(R.string.connecting));

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Access-Token", Helper.Member.token(mActivity));

        pg.show();

        HashMap<String, String> post_data = new HashMap<>();
        post_data.put("files", image_name);

        HTTP.post("https://appservice.example/api/v1.4/image/upload", null, headers, post_data, new Request.CallBack() {
            @Override
            public void done(Request req, String response, Request.Status status) {

                if (status == Request.Status.Finished) {
                    pg.dismiss();

                    WJSON json = new WJSON(response);
                    WLog.write(response);

                    int code = json.integer("code");
                    if (code != 200) {
                        Utility.alert(getActivity(), json.string("reason"), getString(R.string.yes));
                        callback.done(false, null);
                        return;
                    }

                    // An empty filenames list counts as failure even when the code is 200.
                    String[] filenames = json.object("data").strings("filenames");
                    if (filenames.length > 0) {
                        callback.done(true, filenames[0]);
                    } else {
                        callback.done(false, null);
                    }
                }

                if (status == Request.Status.Fail) {
                    callback.done(false, null);
                    Utility.alert(getActivity(),
                            getString(R.string.please_check_your_network),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            }, getString(R.string.yes));
                }

                if (status == Request.Status.End) {
                    pg.dismiss();
                }
            }
        });
    }

    /**
     * Offers camera or gallery in a single-choice dialog with camera pre-selected; the choice is
     * read only when confirm is pressed.
     */
    private View.OnClickListener mChangePicture = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final String[] list = {
                    getString(R.string.from_camera),
                    getString(R.string.from_gallery)
            };

            AlertDialog alert = new AlertDialog.Builder(getActivity())
                    .setSingleChoiceItems(list, 0, null)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                    dialogInterface.dismiss();
                                    // Item taps have no listener, so the choice comes from the
                                    // list's checked position.
                                    ListView listView =((AlertDialog)dialogInterface).getListView();
                                    int index = listView.getCheckedItemPosition();

                                    if (index == 0) {

                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                        // When no app can handle the capture intent, an alert is
                                        // shown and nothing is launched.
                                        if (intent.resolveActivity(mActivity.getPackageManager()) == null) {
                                            Utility.alert(mActivity,
                                                    getString(R.string.please_check_camera),
                                                    getString(R.string.yes));
                                            return;
                                        }

                                        // If the camera permission is missing it is requested;
                                        // onRequestPermissionsResult starts the capture after a
                                        // grant, so the user does not need to tap again.
                                        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){

                                            ActivityCompat.requestPermissions(mActivity,new String[]{
                                                    Manifest.permission.CAMERA},CAMERA_REQUEST_CODE);
                                            return;
                                        }

                                        mActivity.startActivityForResult(intent, kResultLoadCaptureImage);
                                    }

                                    if (index == 1) {

                                        // The gallery path checks only the write permission before
                                        // requesting both storage permissions.
                                        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){

                                            ActivityCompat.requestPermissions(mActivity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
                                            return;
                                        }

                                        Intent intent = new Intent(Intent.ACTION_PICK);
                                        intent.setType("image/*");
                                        mActivity.startActivityForResult(intent, kResultLoadGalleryImage);
                                    }
                                }
                            }).show();
        }
    };

    /**
     * The type button only hides the keyboard; choosing a type happens through the tabs or the
     * bridge.
     */
    private View.OnClickListener mChooseType = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Helper.hide_keyboard(getActivity());
        }
    };





    /**
     * Turns a gallery pick or camera capture into a preview and a cache file. Both paths re-encode
     * the bitmap as PNG under kTempName and store the resulting path in mFileName for the next
     * submit.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == kResultLoadGalleryImage &&
                resultCode == mActivity.RESULT_OK &&
                data != null) {

            Bitmap bitmap = null;

            Uri selectedImage = data.getData();

            try {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 4 decodes at a quarter of each dimension, so a 4000x3000 photo
                // becomes a 1000x750 bitmap.
                options.inSampleSize = 4;

                AssetFileDescriptor assetFileDescriptor = mActivity.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                FileDescriptor fileDescriptor = assetFileDescriptor.getFileDescriptor();
                bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                assetFileDescriptor.close();

            } catch (Exception e) {

                e.printStackTrace();
            }

            // A failed decode or an exception leaves the previous preview and mFileName untouched.
            if (bitmap == null) return;

            mPictureView.setImageBitmap(bitmap);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
            Utility.writeToCacheFile(mActivity, bao, kTempName);

            mPictureView.setVisibility(View.VISIBLE);
            mFileName = Utility.get_cache_file_name(mActivity, kTempName);
        }

        if (requestCode == kResultLoadCaptureImage &&
                resultCode == mActivity.RESULT_OK) {

            // Without an output location, the capture intent returns only a small thumbnail bitmap
            // in the extras under "data".
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            if (bitmap == null) return;

            mPictureView.setImageBitmap(bitmap);

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bao);
            Utility.writeToCacheFile(mActivity, bao, kTempName);

            mPictureView.setVisibility(View.VISIBLE);
            mFileName = Utility.get_cache_file_name(mActivity, kTempName);
        }

    }

    /**
     * Only the first grant result is checked. A grant launches the action that was waiting for the
     * permission, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_REQUEST_CODE){

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                mActivity.startActivityForResult(intent, kResultLoadCaptureImage);

            }
        }

        if (requestCode == REQUEST_EXTERNAL_STORAGE){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                mActivity.startActivityForResult(intent, kResultLoadGalleryImage);
            }
        }
    }
}
