/*
 * Lets a signed-in member link or unlink a Facebook and a Google account. onCreateView reads the
 * stored profile to set each provider's bound flag, button text and name label, then wires the
 * buttons. On a bound provider a click sends an empty id and name to unlink; on an unbound one it
 * starts that provider's sign-in. A successful sign-in fills mSocialAccountId and
 * mSocialAccountName and calls socialBind, which posts them, updates flag and labels, and
 * refetches the config to store the new profile. Sign-in results arrive through onActivityResult,
 * so the host activity has to pass them on.
 */
package com.garteria.mobile.newapps.member;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.garteria.mobile.newapps.BaseFragment;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;
import rocks.wildmud.android.libs.WJSON;
import rocks.wildmud.android.libs.WLog;

public class SocialFragment extends BaseFragment {
    private CallbackManager mCallbackManager = null;
    private GoogleSignInClient mGoogleSignInClient = null;
    private AccessToken mAccessToken = null;
    /**
     * Request code tagging the Google sign-in intent. onActivityResult uses it to tell that result
     * apart from Facebook's.
     */
    private int RC_SIGN_IN = 1234;
    /**
     * Id and name of the account to bind, shared by both providers. Each sign-in or unlink click
     * sets them right before socialBind reads them.
     */
    private String mSocialAccountId = null;
    private String mSocialAccountName = null;
    private View mView = null;
    private TextView mFbTextView = null;
    private TextView mGoogleTextView = null;
    private Button mBtnFBLogin = null;
    private Button mBtnGoogleLogin = null;
    /**
     * Bound flags. Each click handler reads them to choose between unlinking and signing in, and
     * socialBind updates them together with the button text.
     */
    private boolean is_bind_fb;
    private boolean is_bind_google;
    /**
     * Suffix for analytics event names, set in onCreateView, e.g. "SocialConnectFBSet_PS" when
     * is_closing is false.
     */
    private String ga_key = "RAHouse";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        View view = inflater.inflate(R.layout.app_bind_layout, viewGroup, false);

        mView = view;
        setTitle("社群帳號連結");
        ga_key = Helper.Member.is_closing(getActivity()) ? "RAHouse" : "PS";

        Button btnFbLogin = (Button) view.findViewById(R.id.btn_facebook_login);
        Button btnGoogleLogin = (Button) view.findViewById(R.id.btn_google_login);
        mBtnFBLogin = btnFbLogin;
        mBtnGoogleLogin = btnGoogleLogin;
        TextView tvFbAccount = (TextView) view.findViewById(R.id.tv_fb_account);
        mFbTextView = tvFbAccount;
        TextView tvGoogleAccount = (TextView) view.findViewById(R.id.tv_google_account);
        mGoogleTextView = tvGoogleAccount;

        WJSON profile = Helper.Member.profile(getActivity());

        // A provider counts as bound only when its id is non-null, non-empty and not the literal
        // text "null". Any other value leaves the flag false and the button text as the layout set
        // it.
        if (profile.object("user").string("google_id") != null && profile.object("user").string("google_id").length() > 0 && !"null".equals(profile.object("user").string("google_id"))) {
            is_bind_google = true;
        } else {
            is_bind_google = false;
        }

        if (profile.object("user").string("fb_id") != null && profile.object("user").string("fb_id").length() > 0 && !"null".equals(profile.object("user").string("fb_id"))) {
            is_bind_fb = true;
        } else {
            is_bind_fb = false;
        }

        // Exceptions while filling the button texts and name labels are printed and skipped, so
        // the view is still built and returned.
        try {
            if (is_bind_fb) {
                btnFbLogin.setText("解除");
            }

            if (profile.object("user").string("fb_name") != null && profile.object("user").string("fb_name").length() > 0 && !"null".equals(profile.object("user").string("fb_name"))) {
                tvFbAccount.setText(profile.object("user").string("fb_name"));
                tvFbAccount.setVisibility(View.VISIBLE);
            }

            if (is_bind_google) {
                btnGoogleLogin.setText("解除");
            }

            if (profile.object("user").string("google_name") != null && profile.object("user").string("google_name").length() > 0 && !"null".equals(profile.object("user").string("google_name"))) {
                tvGoogleAccount.setText(profile.object("user").string("google_name"));
                tvGoogleAccount.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The Facebook SDK is initialized before the login manager and callback manager below are
        // used.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(getActivity(), gso);
        // Any cached Google account is signed out, so a later Google sign-in does not start from a
        // remembered account.
        if (GoogleSignIn.getLastSignedInAccount(getActivity()) != null) {
            mGoogleSignInClient.signOut();
        }

        // Logging out first clears any existing Facebook token. The callback manager created next
        // is the one registered below and fed by onActivityResult.
        LoginManager.getInstance().logOut();
        mCallbackManager = CallbackManager.Factory.create();

        btnFbLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlinking sends empty strings as id and name. socialBind sees the empty name and
                // flips the flag and button back to unbound.
                if(is_bind_fb) {
                    Helper.Config.firebase_logger(getActivity(),"SocialConnectFBCancel_"+ga_key,"Hmb");
                    mSocialAccountId = "";
                    mSocialAccountName = "";
                    socialBind("fb_id", "fb_name");
                } else {
                    Helper.Config.firebase_logger(getActivity(),"SocialConnectFBSet_"+ga_key,"Hmb");
                    LoginManager.getInstance().logOut();
                    // Starts Facebook login with no extra permissions named. Its outcome comes
                    // back through onActivityResult to mCallbackManager, then to the callback
                    // registered below.
                    LoginManager.getInstance().logInWithReadPermissions(getActivity(), null);
                }
            }
        });

        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    if (is_bind_google) {
                        Helper.Config.firebase_logger(getActivity(),"SocialConnectGCancel_"+ga_key,"Hmb");
                        mSocialAccountId = "";
                        mSocialAccountName = "";
                        socialBind("google_id", "google_name");
                    } else {
                        Helper.Config.firebase_logger(getActivity(),"SocialConnectGSet_"+ga_key,"Hmb");
                        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                        // Launched from the activity, so the result lands in the activity's
                        // onActivityResult and reaches this fragment only if forwarded there.
                        getActivity().startActivityForResult(signInIntent, RC_SIGN_IN);
                    }
            }
        });

        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // Only the user id comes from the token. The name needs a Graph "me"
                        // request, and binding waits for that asynchronous reply.
                        mAccessToken = loginResult.getAccessToken();
                        mSocialAccountId = mAccessToken.getUserId();
                        Log.i("LoginActivity", "AAAAA123");

                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                Log.e("LoginActivity", response.toString());
                                // If the reply holds no JSON or no name, the exception is
                                // swallowed and no bind request is sent.
                                try {
                                    JSONObject jsonObject =  response.getJSONObject();
                                    mSocialAccountName = jsonObject.getString("name");
                                    socialBind("fb_id", "fb_name");
                                } catch (Exception e) {
                                }
                            }

                        });

                        request.executeAsync();
                    }

                    @Override
                    public void onCancel() {
                        // Cancel and error only show a toast; the bound state and labels stay as
                        // they were.
                        Helper.show_ftv_toast(getActivity(), getString(R.string.cancel_to_login_facebook), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Helper.show_ftv_toast(getActivity(), getString(R.string.fail_to_login_facebook), Toast.LENGTH_SHORT).show();
                    }
                });
        return view;
    }

    /**
     * Sends mSocialAccountId and mSocialAccountName under the given keys. Example:
     * ("fb_id","fb_name") posts {"fb_id":id,"fb_name":name,"froce":"1"}.
     */
    private void socialBind(String idKey, String nameKey) {
        // One progress dialog covers both requests. Each failure path below dismisses it, and on
        // success it stays up until the config fetch ends.
        ProgressDialog pg=Utility.ProgressDialog(mActivity, getString(R.string.connecting));

        HashMap<String,String> header=new HashMap<String,String>();

        header.put("Content-Type","application/json");
        header.put("Access-Token", Helper.Member.token(mActivity));
        Log.e("BIND","data");

        HashMap<String,String> map = new HashMap<String, String>();
        map.put(idKey,mSocialAccountId);
        map.put(nameKey,mSocialAccountName);
        map.put("froce","1");
        pg.show();

        // Finished and Fail statuses are handled below, while End does nothing.
        HTTP.post("https://api.service.example/api/v1.4/bind", header, new JSONObject(map).toString(), new Request.CallBack() {
            @Override
            public void done(Request request, String json, Request.Status status) {
                if(status== Request.Status.Finished){
                    WJSON obj=new WJSON(json);
                    WLog.write(json);

                    // A reply whose code is not 200 shows the server's reason and returns before
                    // any flag or label changes.
                    if(obj.integer("code")!=200){
                        pg.dismiss();
                        Utility.alert(getActivity(),obj.string("reason"),getString(R.string.yes));
                        return;
                    }

                    // A fresh header map for the config request, with the token looked up again.
                    HashMap<String, String> header=new HashMap<String,String>();
                    header.put("Content-Type","application/json");
                    header.put("Access-Token", Helper.Member.token(getActivity()));

                    if(!mSocialAccountName.isEmpty()){

                    }

                    // The state comes from the name, not the id: an empty name means unbound and a
                    // non-empty one bound. For example, an unlink click sends "" and resets the
                    // button to 綁定.
                    if (nameKey.equalsIgnoreCase("fb_name")){
                        if(mSocialAccountName.isEmpty()){
                            is_bind_fb = false;
                            mBtnFBLogin.setText("綁定");
                        } else {
                            is_bind_fb = true;
                            mBtnFBLogin.setText("解除");
                        }
                        mFbTextView.setText(mSocialAccountName);
                    }

                    if (nameKey.equalsIgnoreCase("google_name")) {
                        if(mSocialAccountName.isEmpty()){
                            is_bind_google = false;
                            mBtnGoogleLogin.setText("綁定");
                        } else {
                            is_bind_google = true;
                            mBtnGoogleLogin.setText("解除");
                        }
                        mGoogleTextView.setText(mSocialAccountName);
                    }

                    // The config reply's data is stored as the profile, so the next onCreateView
                    // reads the changed ids. A non-200 code leaves the stored profile unchanged.
                    HTTP.get("https://api.service.example/api/v1.7/config",null,header,new Request.CallBack() {
                        @Override
                        public void done(Request request, String json, Request.Status status) {
                            if(status== Request.Status.Finished){
                                pg.dismiss();
                                WJSON obj=new WJSON(json);

                                if(obj.integer("code")!=200){
                                    return;
                                }
                                Helper.Member.keep_profile(getActivity(), obj.object("data").toString());
                            }

                            if(status== Request.Status.Fail){
                                pg.dismiss();
                            }
                        }
                    });
                }

                // On network failure, the alert's confirm button finishes the whole host activity.
                if(status== Request.Status.Fail){
                    pg.dismiss();
                    Utility.alert(getActivity(), getString(R.string.please_check_your_network), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int i) {
                            mActivity.finish();
                        }
                    }, getString(R.string.yes));
                }

                if(status== Request.Status.End){
                }

            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("onActivityResult","CABA"+requestCode);

        // The Google request code goes to the sign-in handler. Any other code is passed to
        // Facebook's callback manager, which drives the callback registered in onCreateView.
        if (requestCode == RC_SIGN_IN) {
            Log.e("GOOGLE","123"+RC_SIGN_IN);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
            try {
                // getResult throws ApiException when sign-in failed or was cancelled, which lands
                // in the catch and shows a toast.
                GoogleSignInAccount account = completedTask.getResult(ApiException.class);
                Log.e("AXXXX",""+account.getDisplayName());
                mSocialAccountId = account.getId();
                // A missing display name becomes "", and socialBind reads an empty name as
                // unbound.
                mSocialAccountName = account.getDisplayName() != null ? account.getDisplayName() : "";
                socialBind("google_id", "google_name");
            } catch (ApiException e) {
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode()+","+e.getMessage());
                Helper.show_ftv_toast(getActivity(), getString(R.string.fail_to_login_google), Toast.LENGTH_SHORT).show();
            }
    }
}
