/*
 * Runs the member sign-in screen: it loads a remote config listing apartment complexes, lets the
 * user pick one and sign in with account and password or with a Facebook or Google identity, and
 * sends both kinds of request to the same login endpoint. A successful login stores the returned
 * profile and token through Helper.Member, then either forces a password change, asks the user to
 * pick one of several houses (which repeats the same login with the chosen userid and caseid), or
 * registers a Firebase messaging token, fetches the config again with the new token and opens
 * AppMainTabActivity. Fields such as mConfigs, mCaseId, mUserId, mMultiCaseId and mSocialType
 * carry state between dialogs and network callbacks, so the case pickers, account sign-in and
 * password recovery depend on mConfigs having been loaded first. A receiver registered in onResume
 * and removed in onPause shows pushed notices as dialogs while this screen is in front.
 */
package com.garteria.mobile.newapps.member;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.WebViewActivity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;

public class LoginActivity extends AppCompatActivity {

    /**
     * Created in onCreate and fed every activity result in onActivityResult, which is how the
     * LoginManager callback registered in onCreate receives the Facebook login outcome.
     */
    private CallbackManager mCallbackManager = null;
    private int kLoginTypeNormal = 1;
    private int kLoginTypeFacebook = 2;
    /**
     * One shared progress dialog, built in onCreate, shown before each request and dismissed in
     * that request's callback.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * Token from the last successful Facebook login; only its user id is used, as
     * mSocialAccountId.
     */
    private AccessToken mAccessToken;

    /**
     * The "data" object of the config response. It stays null until the first config request
     * succeeds, and the case pickers, the forgot-account link and both sign-in paths read
     * apartment_complexs or URLs from it.
     */
    private WJSON mConfigs = null;
    
    /**
     * ac_id of the chosen complex, taken as the server spells it. Null means no complex has been
     * chosen yet, and account sign-in refuses to run.
     */
    private String mCaseId = null;
    private EditText mTextCase = null;
    private EditText mTextAccount = null;
    private EditText mTextPassword = null;

    /**
     * Id of the Facebook or Google account last signed in, sent to the login endpoint under the
     * key held in mSocialType.
     */
    private String mSocialAccountId = null;

    /**
     * Built in onCreate with the default sign-in options plus the email scope.
     */
    private GoogleSignInClient mGoogleSignInClient = null;
    /**
     * Request code that onActivityResult matches to route the Google sign-in result into
     * handleSignInResult.
     */
    private int RC_SIGN_IN = 3321;
    private String TAG = "LoginActivity";
    /**
     * userid of the house picked in show_multi_case. It is added to the next login request, and
     * the account login clears it on any response so the choice applies to one request only.
     */
    private String mUserId = null;
    /**
     * caseid of the house picked in show_multi_case; only socialSignin sends it.
     */
    private String mMultiCaseId = null;
    /**
     * Request key for the social id, "fb_id" or "google_id", kept so show_multi_case can repeat
     * the same kind of social login after a house is chosen.
     */
    private String mSocialType = null;
    /**
     * Case field inside the forgot-password dialog; mChooseForgetCase writes the chosen complex
     * name into it.
     */
    private EditText mForgetTextCase = null;
    /**
     * Index into apartment_complexs picked in the forgot-password dialog. -1 means nothing picked,
     * which blocks the submit button.
     */
    private int mForgetCaseId = -1;
    private int LOCATION_REQUEST_CODE = 101;
    private List<WJSON> mCommunity = new ArrayList<>();
    private boolean onDismiss = false;

    /**
     * Registers the notice receiver each time the screen comes to the front, and onPause
     * unregisters it, so pushed notices only pop up while this screen is visible. Exceptions from
     * registering are swallowed. Utility.checkVersion runs afterwards, and onPause dismisses any
     * Utility.versionDialog it left open.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            IntentFilter intentFilter = new IntentFilter(AppMainTabActivity.OLA_NOTIFY_STRING);
            registerReceiver(mNotifyReceiver, intentFilter);

        } catch (Exception e) {
        }

        Utility.checkVersion(this);

    }

    /**
     * Turns a notice broadcast into an alert built from the extras title, body, type, image and
     * link. The close button and the optional details button both log the action together with
     * type and title.
     */
    private BroadcastReceiver mNotifyReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.e("onResume", "OLA_BROATCAST_STRING onReceive");

            Bundle extras = intent.getExtras();
            final String title = extras.getString("title");
            final String body = extras.getString("body");
            final String type = extras.getString("type");
            final String image = extras.getString("image");
            final String link = extras.getString("link");

             AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);

            LayoutInflater inflater = LayoutInflater.from(LoginActivity.this);

            View root_view = inflater.inflate(R.layout.view_notification,null);
            builder.setView(root_view);
            TextView tv_notitfy_title = (TextView) root_view.findViewById(R.id.tv_notitfy_title);
            TextView tv_content = (TextView) root_view.findViewById(R.id.tv_content);
            tv_notitfy_title.setText(title);
            tv_content.setText(body);

            if (image != null && image.length() > 0 && image.startsWith("http")){
                final ImageView iv = (ImageView) root_view.findViewById(R.id.iv_imageview);
                iv.setVisibility(View.VISIBLE);
                 Utility.loadImageWithUrl(LoginActivity.this, image, new Utility.onLoadImageCallback() {
                    @Override
                    public void done(Drawable drawable) {

                        // A null drawable leaves the view visible but empty; only a loaded image
                        // gets centre-crop scaling.
                        if (drawable != null){
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv.setImageDrawable(drawable);
                        }

                    }
                });

            }

            // The details button is added only for an "http" link and opens it in whatever
            // external app handles ACTION_VIEW.
            if (link != null && link.length() > 0 && link.startsWith("http")){
                builder.setNeutralButton("查看詳情", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.Config.firebase_logger(LoginActivity.this, "PushNotice", "Look", type, title);
                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(link));
                        startActivity(webIntent);
                    }
                });

            }

            builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Helper.Config.firebase_logger(LoginActivity.this, "PushNotice", "Close", type, title);
                }
            });
             builder.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The Facebook SDK is initialised before super.onCreate and the layout, so LoginManager is
        // ready when it is used further down.
        FacebookSdk.sdkInitialize(getApplicationContext());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Helper.Config.firebase_logger(this,  "LoginPage", "Pageview", "login");

         // Any cached Google account is signed out and the Facebook session logged out, so each
         // social button starts from a fresh sign-in rather than reusing a previous session.
         mGoogleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build());
         if (GoogleSignIn.getLastSignedInAccount(this) != null){
             mGoogleSignInClient.signOut();
         }
         LoginManager.getInstance().logOut();
        mCallbackManager = CallbackManager.Factory.create();

        ImageButton btn_fb_login = (ImageButton) findViewById(R.id.btn_fb_login);
        ImageButton btn_google_login = (ImageButton) findViewById(R.id.btn_google_login);
        mTextCase = (EditText) findViewById(R.id.et_case);
        mTextAccount = (EditText) findViewById(R.id.et_account);
        mTextPassword = (EditText) findViewById(R.id.et_password);

        // The same dialog instance is reused by every request on this screen.
        mProgressDialog = Utility.ProgressDialog(this, getString(R.string.connecting));

        // mConfigs starts as null in a new activity, so the config request runs here; the else
        // branch repeats the case restoration without a request.
        if (this.mConfigs == null) {
            mProgressDialog.show();

            HashMap<String, String> header = new HashMap<String, String>();
            header.put("Content-Type", "application/json");

            // On success the config response fills mConfigs, restores the last chosen complex and
            // sets the button text; on network failure an alert is shown and mConfigs stays null.
            HTTP.get("https://mobile-api.example/api/v1.7/config", header, new Request.CallBack() {
                @Override
                public void done(Request request, String response_string, Request.Status status) {
                    if (status == Request.Status.Finished) {
                        try {
                            // Dismissing can throw if the window is gone, so it is guarded and the
                            // parsing below still runs.
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        WJSON response = new WJSON(response_string);

                        // Any code other than 200 shows the server's reason and returns with
                        // mConfigs still null, leaving the case pickers and forgot-account link
                        // inert.
                        if (response.integer("code") != 200) {
                            Utility.alert(LoginActivity.this, response.string("reason"), LoginActivity.this.getString(R.string.yes));
                            return;
                        }

                        mConfigs = response.object("data");

                        // Restores the complex saved after the last successful login: the saved
                        // caseid is compared case-insensitively to each ac_id and the first match
                        // fills mCaseId and the visible name. For example a saved "a12" matches
                        // ac_id "A12" and mCaseId becomes "A12".
                        String caseid = Helper.Member.get_caseid(LoginActivity.this);
                         WJSON[] communitys = mConfigs.array("apartment_complexs");

                        
                        if (caseid != null) {
                            for (int i = 0 ; i < communitys.length ; i++) {
                                String _id = communitys[i].string("ac_id");
                                if (_id.equalsIgnoreCase(caseid)) {
                                    mCaseId = _id;
                                    mTextCase.setText(communitys[i].string("ac_name"));
                                    break;
                                }
                            }
                        }

                        

                        Button btn_other_info = (Button) findViewById(R.id.btn_other_info);
                        // The button text comes straight from the config's "message" field.
                        btn_other_info.setText(mConfigs.string("message"));
                    }

                    // Fail is checked separately from Finished; only these two statuses trigger
                    // any handling.
                    if (status == Request.Status.Fail) {
                        mProgressDialog.dismiss();
                        Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                    }
                }
            });
        } else {
            // Same restoration as in the config callback, run directly from the config already
            // held.
            String caseid = Helper.Member.get_caseid(this);
             WJSON[] communitys = mConfigs.array("apartment_complexs");


            if (caseid != null) {
                for (int i = 0 ; i < communitys.length ; i++) {
                     String _id = communitys[i].string("ac_id");
                    if (_id.equalsIgnoreCase(caseid)) {
                        mCaseId = _id;
                        mTextCase.setText(communitys[i].string("ac_name"));
                        break;
                    }
                }
            }
        }

         // Both listeners are fields so that show_multi_case can re-run mSignin and the case
         // picker can be shared.
         findViewById(R.id.btn_case).setOnClickListener(this.mChooseCase);
         findViewById(R.id.btn_login).setOnClickListener(this.mSignin);

         // Logs out first so the Facebook login screen opens fresh; the result comes back through
         // onActivityResult into mCallbackManager and then the callback registered below.
         btn_fb_login.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Helper.Config.firebase_logger(LoginActivity.this,  "LoginButton", "LoginClick", "FacebookLogin");
                 LoginManager.getInstance().logOut();
                 LoginManager.getInstance().logInWithReadPermissions(
                         LoginActivity.this,
                         null);
             }
         });

         // Signs out before each attempt so the account chooser is shown again; the result comes
         // back in onActivityResult under RC_SIGN_IN.
         btn_google_login.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 mGoogleSignInClient.signOut();
                 Helper.Config.firebase_logger(LoginActivity.this,  "LoginButton", "LoginClick", "GoogleLogin");
                 Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                 startActivityForResult(signInIntent, RC_SIGN_IN);
             }
         });

        // On success the Facebook user id becomes the social id sent under "fb_id"; cancel and
        // error only show a toast and leave the screen as it was.
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                ProgressDialog progressDialog = Utility.ProgressDialog(LoginActivity.this, getString(R.string.connecting));

                mAccessToken = loginResult.getAccessToken();

                mSocialAccountId = mAccessToken.getUserId();
                mSocialType = "fb_id";
                socialSignin(mSocialType);

            }

            @Override
            public void onCancel() {
                Helper.show_ftv_toast(LoginActivity.this, getString(R.string.cancel_to_login_facebook), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Helper.show_ftv_toast(LoginActivity.this, getString(R.string.fail_to_login_facebook), Toast.LENGTH_SHORT).show();
            }
        });

        // The selected state means the password is masked: a click while selected removes the
        // transformation and clears the flag, the next click masks again and sets it.
        findViewById(R.id.iv_toggle_pwd).setSelected(true);

        findViewById(R.id.iv_toggle_pwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    mTextPassword.setTransformationMethod(null);
                }else {
                    mTextPassword.setTransformationMethod(new PasswordTransformationMethod());
                }
                v.setSelected(!v.isSelected());
            }
        });

        // Opens the config's forgot_url in WebViewActivity; before the config has loaded the click
        // only logs the event and returns.
        findViewById(R.id.btn_forget_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.Config.firebase_logger(LoginActivity.this,  "ForgotAccount", "LinkClick", "Account");
                if (mConfigs == null) return;
                String url = mConfigs.string("forgot_url");
                Intent intent = new Intent(LoginActivity.this, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "忘記帳號");
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_forget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.Config.firebase_logger(LoginActivity.this,  "ForgotPassword", "LinkClick", "Password");
                show_forget();
            }
        });

        // Prefills the account remembered from the last successful account login.
        String account = Helper.Member.get_account(this);
        if(account != null) {
            mTextAccount.setText(account);

            mTextPassword.setHint(R.string.password);
        }


    }

    /**
     * Every result is passed to the Facebook callback manager first; only results tagged
     * RC_SIGN_IN are read as Google sign-in results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    /**
     * getResult throws ApiException for a failed or cancelled Google sign-in, which ends in a
     * toast. On success the Google account id becomes the social id and the login request is sent
     * under "google_id".
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            mSocialAccountId = account.getId();
            mSocialType = "google_id";
             socialSignin("google_id");

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            Helper.show_ftv_toast(LoginActivity.this, getString(R.string.fail_to_login_google), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows every complex from the config in a CastDialog. An empty list shows an error whose
     * button closes the activity. Picking a different complex switches mCaseId and clears the
     * password, and clears the account field only when it still holds the remembered account, so
     * an account the user typed by hand is kept.
     */
    private View.OnClickListener mChooseCase = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.hide_keyboard(LoginActivity.this);
            if (mConfigs == null) return;

             WJSON[] communitys = mConfigs.array("apartment_complexs");

            if (communitys.length == 0) {
                Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.unexpected_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, LoginActivity.this.getString(R.string.yes));
                return;
            }

            final String[] communitystring = new String[communitys.length];
            final List<WJSON> communityWJSON = new ArrayList<>();

            for (int i = 0 ; i < communitys.length ; i++) {
                communitystring[i] = communitys[i].string("ac_name");
                communityWJSON.add(communitys[i]);
            }

            CastDialog castDialog = new CastDialog(LoginActivity.this, communityWJSON) {
                @Override
                public void onOk(WJSON result) {
                    super.onOk(result);

                    mTextCase.setText(result.string("ac_name"));
                    // equalsIgnoreCase with a null argument is false, so while mCaseId is null the
                    // first pick always counts as a change; picking the same complex again only
                    // refreshes the displayed name.
                    if (!result.string("ac_id").equalsIgnoreCase(mCaseId)) {
                        mCaseId = result.string("ac_id");
                        String oldAccount = Helper.Member.get_account(LoginActivity.this);
                        if (oldAccount!= null && oldAccount.equalsIgnoreCase(mTextAccount.getText().toString())){
                            mTextAccount.setText("");
                        }
                        mTextPassword.setText("");
                    }

                }
            };

            castDialog.show();


        }
    };

    /**
     * Adapter of complex entries with a name filter. items is the list handed to the superclass,
     * so clear() and add() in publishResults change it and getView reads the filtered rows from
     * it, while tempItems is a separate copy taken at construction so every filter pass searches
     * the full original set.
     */
    public class CommunityAdapter extends ArrayAdapter<WJSON> {

        Context context; 
        int resource, textViewResourceId; 
        /**
         * suggestions is reused across filter passes and also returned as the result list, so each
         * pass clears it before filling it again.
         */
        List<WJSON> items, tempItems, suggestions;

        public CommunityAdapter(Context context, int resource, int textViewResourceId, List<WJSON> items) {
            super(context, resource, textViewResourceId, items);
            this.context = context;
            this.resource = resource;
            this.textViewResourceId = textViewResourceId;
            this.items = items;
            tempItems = new ArrayList<WJSON>(items); 
            suggestions = new ArrayList<WJSON>();
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_community, parent, false);
            }
            WJSON community = items.get(position);
            if (community != null) {
                TextView lblName = (TextView) view.findViewById(R.id.community_name);
                if (lblName != null)
                    lblName.setText(community.string("ac_name"));
            }
            return view;
        }

        @Override
        public Filter getFilter() {
            return nameFilter;
        }

        /**
         * Custom Filter implementation for custom suggestions we provide.
         */
        Filter nameFilter = new Filter() {
            @Override
            public CharSequence convertResultToString(Object resultValue) {
                return ((WJSON) resultValue).string("ac_name");
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                if (constraint != null) {
                    suggestions.clear();
                    for (WJSON community : tempItems) { 
                        String constStr = constraint.toString().replace("ㄧ", "一");
                        if (community.string("ac_name").toLowerCase().contains(constStr.toLowerCase())) {
                            suggestions.add(community);
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                } else {
                    suggestions.clear();
                    for (WJSON community : tempItems) {
                        suggestions.add(community);
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                    return filterResults;
                }
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                List<WJSON> c = (ArrayList<WJSON>) results.values;
                if (results != null && results.count > 0) {
                    clear();
                    for (WJSON cm : c) {
                        add(cm);
                    }
                    Log.e("NOTIFY", "SIZE");
                    notifyDataSetChanged();
                }
            }
        };
    }

    /**
     * Lists the houses returned by login by their addr, with the first one preselected. Confirming
     * stores that house's userid and caseid and sends the login again, through socialSignin with
     * the saved social type or by calling mSignin with a null view, which reads the account and
     * password still in the fields. Cancel only closes the dialog. An empty array shows an error
     * whose button closes the activity.
     */
    private void show_multi_case(final WJSON[] cases, final boolean is_social) {
        if (cases.length == 0) {
            Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.unexpected_error), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }, LoginActivity.this.getString(R.string.yes));
            return;
        }

        String[] data = new String[cases.length];
        for(int i=0; i<cases.length; i++) {
            data[i] = cases[i].string("addr");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
        builder.setSingleChoiceItems(data, 0, null)
                .setTitle("請選擇您要登入的住宅")
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        ListView lw = ((AlertDialog) dialog).getListView();
                        // Index 0 is checked from the start, so confirming without touching the
                        // list picks the first house.
                        int id = lw.getCheckedItemPosition();

                        mUserId = cases[id].string("userid");
                        mMultiCaseId = cases[id].string("caseid");

                        if (is_social) {
                            socialSignin(mSocialType);
                        } else {
                            mSignin.onClick(null);
                        }

                    }
                }).show();
    }

    /**
     * Checks in order that a complex is chosen, the account is not empty and the password is not
     * empty, stopping at the first failure with its own alert. It then posts caseid, account and
     * password to the login endpoint, plus userid when a house was picked in show_multi_case.
     */
    private View.OnClickListener mSignin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Helper.Config.firebase_logger(LoginActivity.this,  "LoginButton", "LoginClick", "Account");

            String account = mTextAccount.getText().toString();
            String password = mTextPassword.getText().toString();

            if (mCaseId == null) {
                Utility.alert(LoginActivity.this, getString(R.string.please_check_your_case), LoginActivity.this.getString(R.string.yes));
                return;
            }

            if (account.isEmpty()) {
                Utility.alert(LoginActivity.this, getString(R.string.please_check_your_mail_format), LoginActivity.this.getString(R.string.yes));
                return;
            }

            if (password.isEmpty()) {
                Utility.alert(LoginActivity.this, getString(R.string.please_check_your_pwd_format), LoginActivity.this.getString(R.string.yes));
                return;
            }

             WJSON[] communitys = mConfigs.array("apartment_complexs");
             String caseid = mCaseId;
            
            mProgressDialog.show();

            Map<String, String> params = new HashMap<>();
            params.put("caseid", caseid);
            params.put("account", account);
            params.put("password", password);

            Log.e("caseid", "caseid"+caseid+","+account);

            if (mUserId != null) {
                params.put("userid", mUserId);
            }

            JSONObject jsonObject =new JSONObject(params);

            // mUserId is cleared on both Finished and Fail, so a picked house applies to exactly
            // one login request.
            HTTP.post("https://mobile-api.example/api/v1.4/login", jsonObject.toString(), new Request.CallBack() {
                @Override
                public void done(Request request, String response_string, Request.Status status) {
                    if (status == Request.Status.Finished) {
                        mProgressDialog.dismiss();
                        mUserId = null;
                        WJSON response = new WJSON(response_string);
                        if (response.integer("code") != 200) {
                            // Code 312 comes with data.open_url; the alert's button opens that URL
                            // in an external app and closes this screen. Any other non-200 code
                            // clears the password field and shows the server's reason.
                            if (response.integer("code") == 312) {
                                WJSON data = response.object("data");
                                final String url = data.string("open_url");
                                Utility.alert(LoginActivity.this, response.string("reason"), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(url));
                                        startActivity(webIntent);
                                        finish();
                                    }
                                }, LoginActivity.this.getString(R.string.yes));
                                return;
                            }

                            mTextPassword.setText("");
                            Utility.alert(LoginActivity.this, response.string("reason"), LoginActivity.this.getString(R.string.yes));

                            return;
                        }

                        WJSON data = response.object("data");

                        // The whole data object is kept as the profile before any of the branches
                        // below, so the need_chpwd and multi-house paths already have a stored
                        // profile and token.
                        Helper.Member.keep_profile(LoginActivity.this, data.toString());
                        // When data has no access_token object, the token is read from
                        // data.user.access_token; otherwise data.access_token is read as a string.
                        if (data.object("access_token") == null){
                            Helper.Member.keep_token_alive(LoginActivity.this, data.object("user").string("access_token"));
                        }else{
                            Helper.Member.keep_token_alive(LoginActivity.this, data.string("access_token"));
                        }

                        // A forced password change takes priority; more than one house opens the
                        // picker; otherwise login completes below.
                        if (data.bool("need_chpwd")) {
                            show_chapwd();
                        }
                        else {
                            if (data.array("houses") != null && data.array("houses").length > 1) {
                                show_multi_case(data.array("houses"), false);
                            }
                            else {
                                try {
                                    Log.e("PROFILE", "PROFILE " + data.object("user").string("userid"));
                                    // The messaging token arrives asynchronously and is sent by
                                    // register_token_to_server with the token stored above; a
                                    // failed fetch is only logged.
                                    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                        @Override
                                        public void onComplete(@NonNull Task<String> task) {
                                            if (!task.isSuccessful()) {
                                                Log.w("Firebase", "Fetching FCM registration token failed", task.getException());
                                                return;
                                            }

                                            // Get new FCM registration token
                                            String token = task.getResult();
                                            Log.e("FCM", "Token: " + token);

                                            register_token_to_server(token, "android");

                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Remembers account and caseid so onCreate can prefill them on the
                                // next launch.
                                Helper.Member.keep_account(LoginActivity.this, account);
                                Helper.Member.keep_caseid(LoginActivity.this, String.valueOf(caseid));
                                mProgressDialog.show();

                                HashMap<String, String> header = new HashMap<>();
                                header.put("Content-Type", "application/json");
                                header.put("Access-Token", Helper.Member.token(LoginActivity.this));

                                // Fetches the config again, now with the Access-Token header; its
                                // data replaces the profile saved from the login response before
                                // the main tabs open and this screen finishes.
                                HTTP.get("https://mobile-api.example/api/v1.7/config", null, header, new Request.CallBack() {
                                    @Override
                                    public void done(Request request, String response_string, Request.Status status) {
                                        if (status == Request.Status.Finished) {
                                            mProgressDialog.dismiss();
                                            WJSON response = new WJSON(response_string);
                                            Helper.Member.keep_profile(LoginActivity.this, response.object("data").toString());

                                            Intent intent = new Intent(LoginActivity.this, AppMainTabActivity.class);
                                            startActivity(intent);

                                            finish();
                                        }
                                        if (status == Request.Status.Fail) {
                                            mProgressDialog.dismiss();
                                            Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                                        }
                                    }
                                });
                            }
                        }
                    }

                    if (status == Request.Status.Fail) {
                        mProgressDialog.dismiss();
                        mUserId = null;
                        Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                    }
                }
            });
        }
    };

    /**
     * While a forced password change is still pending, clean_profile is true and leaving the
     * screen clears the stored member data, so that login does not survive. The receiver is then
     * unregistered, with errors ignored, and any open version dialog is dismissed and released.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (this.clean_profile) {
            Helper.Member.clean(this);
        }

        try {
            unregisterReceiver(mNotifyReceiver);
        } catch (Exception e) {

        }

        if (Utility.versionDialog != null) {
            Utility.versionDialog.dismiss();
            Utility.versionDialog = null;
        }
    }

    /**
     * Posts the social id under the given key, plus userid and caseid when a house was picked.
     * Code handling matches the account login, but the token is always read from
     * data.user.access_token, there is no need_chpwd check, and account and caseid are not
     * remembered.
     */
    private void socialSignin(String socialType) {
        mProgressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put(socialType, mSocialAccountId);
        if (mUserId != null) {
            params.put("userid", mUserId);
        }
        if (mMultiCaseId != null) {
            params.put("caseid", mMultiCaseId);
        }

        JSONObject jsonObject =new JSONObject(params);
        HTTP.post("https://mobile-api.example/api/v1.4/login", jsonObject.toString(), new Request.CallBack() {
            @Override
            public void done(Request request, String response_string, Request.Status status) {
                if (status == Request.Status.Finished) {
                    mProgressDialog.dismiss();
                    WJSON response = new WJSON(response_string);
                    if (response.integer("code") != 200) {
                        if (response.integer("code") == 312) {
                            WJSON data = response.object("data");
                            final String url = data.string("open_url");
                            Utility.alert(LoginActivity.this, response.string("reason"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(url));
                                    startActivity(webIntent);
                                    finish();
                                }
                            }, LoginActivity.this.getString(R.string.yes));
                            return;
                        }
                        Utility.alert(LoginActivity.this, response.string("reason"), LoginActivity.this.getString(R.string.yes));

                        return;
                    }

                     WJSON data = response.object("data");

                    Helper.Member.keep_profile(LoginActivity.this, data.toString());
                    Helper.Member.keep_token_alive(LoginActivity.this, data.object("user").string("access_token"));

                    // More than one house opens the picker in social mode, which calls back into
                    // this method with mUserId and mMultiCaseId set.
                    if (data.array("houses") != null && data.array("houses").length > 1) {
                        show_multi_case(data.array("houses"), true);
                    }
                    else {

                        try {
                            Log.e("PROFILE", "PROFILE "+data.object("user").string("userid"));
                            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(@NonNull Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.w("Firebase", "Fetching FCM registration token failed", task.getException());
                                        return;
                                    }

                                    // Get new FCM registration token
                                    String token = task.getResult();
                                    Log.e("FCM", "Token: "+token);
                                    register_token_to_server(token, "android");
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        WJSON user_info = data.object("user");


                        mProgressDialog.show();

                        HashMap<String, String> header = new HashMap<>();
                        header.put("Content-Type", "application/json");
                        header.put("Access-Token", Helper.Member.token(LoginActivity.this));

                        // Same second config fetch as the account path: its data replaces the
                        // stored profile, then the main tabs open and this screen finishes.
                        HTTP.get("https://mobile-api.example/api/v1.7/config", null, header, new Request.CallBack() {
                            @Override
                            public void done(Request request, String response_string, Request.Status status) {
                                if (status == Request.Status.Finished) {
                                    mProgressDialog.dismiss();
                                    WJSON response = new WJSON(response_string);
                                    Helper.Member.keep_profile(LoginActivity.this, response.object("data").toString());

                                    Intent intent = new Intent(LoginActivity.this, AppMainTabActivity.class);
                                    startActivity(intent);

                                    finish();
                                }
                                if (status == Request.Status.Fail) {
                                    mProgressDialog.dismiss();
                                    Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                                }
                            }
                        });
                    }
                }

                if (status == Request.Status.Fail) {
                    mProgressDialog.dismiss();
                    Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                }
            }
        });
    }

    /**
     * Opens the forgot-password dialog and resets mForgetCaseId to -1, so every opening needs a
     * fresh complex choice. Submit checks complex, account and personal id in that order, then
     * posts caseid, account and personalid to the forgot endpoint.
     */
    private void show_forget() {
        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(LoginActivity.this.getString(R.string.forget_title));

        final Dialog dlg = Utility.show_dialog_by_layout_id(this, R.layout.view_forget_password);

        Utility.ProgressDialog(LoginActivity.this, getString(R.string.connecting));

        mForgetCaseId = -1;
        mForgetTextCase = dlg.findViewById(R.id.et_fg_case);

        dlg.findViewById(R.id.btn_fg_case).setOnClickListener(mChooseForgetCase);

         (dlg.findViewById(R.id.btn_fg_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        (dlg.findViewById(R.id.btn_fg_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String account = ((EditText) dlg.findViewById(R.id.et_fg_account)).getText().toString();
                String identify = ((EditText) dlg.findViewById(R.id.et_fg_identify)).getText().toString();

                hide_keyboard();

                if (mForgetCaseId == -1) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_case), LoginActivity.this.getString(R.string.yes));
                    return;
                }

                if (account.isEmpty()) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_mail_format), LoginActivity.this.getString(R.string.yes));
                    return;
                }

                if (identify.isEmpty()) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_id_format), LoginActivity.this.getString(R.string.yes));
                    return;
                }


                 // mForgetCaseId is a position in the same apartment_complexs array that
                 // mChooseForgetCase listed, so it maps back to that complex's ac_id.
                 String case_id = mConfigs.array("apartment_complexs")[mForgetCaseId].string("ac_id");

                Log.e("XXXXX", case_id);

                mProgressDialog.show();

                Map<String, String> params = new HashMap<>();
                params.put("caseid", case_id);
                params.put("account", account);
                params.put("personalid", identify);
                JSONObject jsonObject =new JSONObject(params);

                HTTP.post("https://mobile-api.example/api/v1.4/forgot", jsonObject.toString(), new Request.CallBack() {
                    @Override
                    public void done(Request request, String response_string, Request.Status status) {
                        // Any finished response closes the dialog and shows the server's reason,
                        // whatever its code.
                        if (status == Request.Status.Finished) {
                            mProgressDialog.dismiss();
                            WJSON response = new WJSON(response_string);
                             dlg.dismiss();
                            Utility.alert(LoginActivity.this, response.string("reason"), LoginActivity.this.getString(R.string.yes));

                        }
                        if (status == Request.Status.Fail) {
                            mProgressDialog.dismiss();
                            Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                        }
                    }
                });
            }
        });
    }

    /**
     * Lists complex names with the first preselected; confirming stores the checked position and
     * shows its name in the forgot dialog. For example picking the third name sets mForgetCaseId
     * to 2.
     */
    private View.OnClickListener mChooseForgetCase = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Helper.hide_keyboard(LoginActivity.this);
            if (mConfigs == null) return;

             WJSON[] communitys = mConfigs.array("apartment_complexs");

            // An empty complex list shows an error whose button closes the whole activity, not
            // just the dialog.
            if (communitys.length == 0) {
                Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.unexpected_error), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, LoginActivity.this.getString(R.string.yes));
                return;
            }

            final String[] data = new String[communitys.length];

            for (int i = 0 ; i < communitys.length ; i++) {
                data[i] = communitys[i].string("ac_name");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            builder.setSingleChoiceItems(data, 0, null)
                    .setTitle("請選擇社區")
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ListView lw = ((AlertDialog) dialog).getListView();
                            mForgetCaseId = lw.getCheckedItemPosition();

                            mForgetTextCase.setText(data[mForgetCaseId]);
                        }
                    }).show();
        }
    };

    /**
     * True while a forced password change is pending; onPause clears the stored member data when
     * it is set.
     */
    private boolean clean_profile = false;
    /**
     * Shows the change-password dialog after a login that requires it, and marks the stored login
     * for clearing until the change succeeds.
     */
    private void show_chapwd() {
        clean_profile = true;


        new AlertDialog.Builder(LoginActivity.this)
                .setTitle(LoginActivity.this.getString(R.string.changepwd_title));

        final Dialog dlg = Utility.show_dialog_by_layout_id(this, R.layout.view_change_password);

        final EditText et_old_password = (EditText) dlg.findViewById(R.id.et_old_password);
        final EditText et_new_password = (EditText) dlg.findViewById(R.id.et_new_password);
        final EditText et_new_c_password = (EditText) dlg.findViewById(R.id.et_new_c_password);


        // Focus and the soft keyboard are requested 200 ms later, after the dialog has been shown.
        et_old_password.postDelayed(new Runnable() {
            @Override
            public void run() {
                et_old_password.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) LoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                inputMethodManager.showSoftInput(et_old_password, 0);
            }
        }, 200);

        dlg.findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String old_password = et_old_password.getText().toString();
                String new_password = et_new_password.getText().toString();
                String new_c_password = et_new_c_password.getText().toString();

                // Checks run in order: old password present, new password present, confirmation
                // equal to the new one, new one different from the old one; the first failure
                // shows its alert and stops.
                if (old_password.isEmpty()) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_old_pwd), LoginActivity.this.getString(R.string.yes));
                    return;
                }

                if (new_password.isEmpty()) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_pwd_format), LoginActivity.this.getString(R.string.yes));
                    return;
                }

                if (!new_password.equals(new_c_password)) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_pwd_c_format), LoginActivity.this.getString(R.string.yes));
                    return;
                }
                if (old_password.equals(new_password)) {
                    Utility.alert(LoginActivity.this, getString(R.string.please_check_your_old_new_pwd), LoginActivity.this.getString(R.string.yes));
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("password", old_password);
                params.put("new_password", new_password);

                HashMap<String, String> header = new HashMap<>();
                header.put("Content-Type", "application/json");
                // Authenticates with the token stored by the login that demanded the change.
                header.put("Access-Token", Helper.Member.token(LoginActivity.this));

                Log.e("WWWW", ""+params.keySet());
                JSONObject jsonObject =new JSONObject(params);
                HTTP.post("https://mobile-api.example/api/v1.4/chpwd", header, jsonObject.toString(), new Request.CallBack() {
                    @Override
                    public void done(Request request, String response_string, Request.Status status) {
                        if (status == Request.Status.Finished) {
                            mProgressDialog.dismiss();
                            Log.e("WWWW", response_string);
                            WJSON response = new WJSON(response_string);
                            // A non-200 reply clears the stored member data and closes the dialog.
                            // On success the password field is emptied and clean_profile reset,
                            // and the user is told to sign in again with the new password.
                            if (response.integer("code") != 200) {
                                Helper.Member.clean(LoginActivity.this);
                                Utility.alert(LoginActivity.this, response.string("reason"), LoginActivity.this.getString(R.string.yes));
                                dlg.dismiss();
                                return;
                            }
                            mTextPassword.setText("");
                            clean_profile = false;
                            dlg.dismiss();
                            Utility.alert(LoginActivity.this, "密碼變更成功，請使用新密碼登入", LoginActivity.this.getString(R.string.yes));

                        }
                        if (status == Request.Status.Fail) {
                            mProgressDialog.dismiss();
                            Utility.alert(LoginActivity.this, LoginActivity.this.getString(R.string.please_check_your_network), LoginActivity.this.getString(R.string.yes));
                        }
                    }
                });

            }
        });

    }

    /**
     * Hides the soft keyboard using the focused view's window token, and only when the input
     * method is accepting text.
     */
    private void hide_keyboard() {
        InputMethodManager inputManager = (InputMethodManager)    getSystemService(Context.INPUT_METHOD_SERVICE);

        if (inputManager.isAcceptingText()) {
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }


    /**
     * Posts the messaging token and platform with the stored Access-Token; the reply is only
     * logged and a failed request is ignored.
     */
    private void register_token_to_server(String token, String platform) {
        HashMap<String, String> header = new HashMap<>();
        header.put("Access-Token", Helper.Member.token(LoginActivity.this));

        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("platform", platform);
        JSONObject jsonObject =new JSONObject(params);

        HTTP.post("https://mobile-api.example/api/v1.4/notification", header, jsonObject.toString(), new Request.CallBack() {
            @Override
            public void done(Request request, String response_string, Request.Status status) {
                if (status == Request.Status.Finished) {
                    Log.i("LANDING", ""+response_string);
                }
            }
        });
    }
}
