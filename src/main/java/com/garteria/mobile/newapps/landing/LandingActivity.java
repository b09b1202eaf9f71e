/*
 * Splash screen that, on launch, sends a page-view event, asks for notification permission on
 * Android 13 and later, and fetches the messaging token to register it with the backend. After a
 * two-second delay on a worker thread, it routes to the login screen or the main tab screen. When
 * the launch intent carries extras with both a title and a body, as a tapped push does, it first
 * shows that message in a dialog. Closing or cancelling the dialog resumes the delayed routing,
 * while the dialog's detail button routes at once and opens the message link in a browser.
 */
package com.garteria.mobile.newapps.landing;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garteria.mobile.newapps.AppMainTabActivity;
import com.garteria.mobile.newapps.HTTP;
import com.garteria.mobile.newapps.Helper;
import com.garteria.mobile.newapps.R;
import com.garteria.mobile.newapps.member.LoginActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;

import org.json.JSONObject;

import rocks.wildmud.android.libs.Request;
import rocks.wildmud.android.libs.Utility;

public class LandingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_landing);
        // The intent's data URI is read once here and captured by both routing paths; any non-null
        // URI makes the main screen open with the profile extra.
        Intent intent = getIntent();
        String action = intent.getAction();
        Uri data = intent.getData();
        Bundle bundle = intent.getExtras();


        Log.e("XXXXX", action + "|DATA|" + data);


        Helper.Config.firebase_logger(LandingActivity.this, "WelcomePage", "Pageview", "welcome");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //API LEVEL 33 or Above
            // The request is asynchronous and its outcome does not hold back routing; 1 is the
            // request code the result comes back with.
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Request Permission
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
            }
        }

        // The token may arrive after this activity has already routed away; a failed fetch is only
        // logged, so no token is sent.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("Firebase", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        String token = task.getResult();
                        Log.e("FCM", "Token received");
                        register_token_to_server(token, "android");
                    }
                });

        // The routing thread is built here but started on exactly one path below: no extras,
        // extras without title or body, the close button, or a cancel. A Thread can be started
        // only once.
        final Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // The sleep is the splash delay and runs off the UI thread; the routing itself
                    // is posted back to the main thread with runOnUiThread.
                    Thread.sleep(2 * 1000);
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A splash that was left or recreated meanwhile routes no more.
                            if (isDestroyed()) {
                                return;
                            }
                            // Login state is checked when the delay ends, not when the splash
                            // opens.
                            if(!Helper.Member.is_login(LandingActivity.this)){
                                Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                                startActivity(intent);
                            }else{
                                Intent intent = new Intent(LandingActivity.this, AppMainTabActivity.class);
                                if (data != null) {
                                    intent.putExtra("profile", true);
                                }
                                startActivity(intent);
                            }
                            // Finishing removes the splash from the back stack, so Back from the
                            // next screen does not return here.
                            finish();
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (bundle != null) {
            Log.e("onResume", "OLA_BROATCAST_STRING onReceive");

            for (String key : bundle.keySet()) {
                Log.e("PISH", (key + " : " + (bundle.get(key) != null ? bundle.get(key) : "NULL")));
            }

            final String title = bundle.getString("title");
            final String body = bundle.getString("body");
            final String type = bundle.getString("type");
            final String image          = bundle.getString("image");
            final String link           = bundle.getString("link");
            // Extras lacking a title or a body are treated like a plain launch and go straight to
            // the delayed routing; returning here also skips the dialog setup below.
            if(title == null || body == null){
                t.start();
                return;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LandingActivity.this);
            LayoutInflater inflater= LayoutInflater.from(LandingActivity.this);
            View view = inflater.inflate(R.layout.view_notification, null);
            builder.setView(view);

            TextView tv_notify_title = (TextView)view.findViewById(R.id.tv_notitfy_title);
            TextView tv_content = (TextView) view.findViewById(R.id.tv_content);
            tv_notify_title.setText(title);
            tv_content.setText(body);

            // The image is loaded only for a non-empty value starting with http, which also admits
            // https; otherwise the image view keeps the visibility set in its layout.
            if (image != null && image.length() > 0 && image.startsWith("http")) {
                final ImageView iv = (ImageView) view.findViewById(R.id.iv_imageview);
                iv.setVisibility(View.VISIBLE);
                Utility.loadImageWithUrl(LandingActivity.this, image, new Utility.onLoadImageCallback() {
                    @Override
                    public void done(final Drawable drawable) {
                        // A null drawable leaves the now visible image view unchanged.
                        if (drawable != null) {
                            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            iv.setImageDrawable(drawable);
                        }
                    }
                });
            }
            // The detail button is added only for a link starting with http; without it the dialog
            // can only be closed or cancelled.
            if (link != null && link.length() > 0 && link.startsWith("http")) {
                builder.setNeutralButton("查看詳情", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Helper.Config.firebase_logger(LandingActivity.this, "PushNotice", "Look", type, title);

                        // This path never starts the routing thread, so it picks the same target
                        // screen itself, at once and without the delay; the browser is started
                        // afterwards so it sits on top, and leaving it returns to the app screen.
                        if(!Helper.Member.is_login(LandingActivity.this)){
                            Intent intent = new Intent(LandingActivity.this, LoginActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }else{
                            Intent intent = new Intent(LandingActivity.this, AppMainTabActivity.class);
                            if (data != null) {
                                intent.putExtra("profile", true);
                            }
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                            startActivity(intent);
                        }

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                        startActivity(intent);
                        // Finishing drops the splash from beneath the two screens just started.
                        finish();
                    }
                });
            }

            // Closing the dialog, or cancelling it, resumes the normal delayed routing.
            builder.setNegativeButton("關閉", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Helper.Config.firebase_logger(LandingActivity.this, "PushNotice", "Close", type, title);
                    t.start();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    t.start();
                }
            });

            // show returns at once; the routing thread waits for a button or a cancel, so the
            // splash stays up while the dialog is open.
            builder.show();
        }else {
            t.start();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Posts the messaging token to the notification endpoint, authenticated by the logged-in
     * member's token in an Access-Token header; for a guest it returns early and nothing is sent.
     * The body is a JSON object of the two strings, for example
     * {"token":"abc","platform":"android"}.
     */
    private void register_token_to_server(String token, String platform){
        Log.e("FCM", "register_token_to_server");

        if(!Helper.Member.is_login(LandingActivity.this)){
            return;
        }

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("Access-Token", Helper.Member.token(LandingActivity.this));

        HashMap<String,String> dict = new HashMap<String, String>();
        dict.put("token", token);
        dict.put("platform", platform);

        Log.e("TOKEN", "platform: " + platform);

        HTTP.post("https://appservice.estate-portal.example/api/v1.4/notification", header,
                new JSONObject(dict).toString(), new Request.CallBack() {
                    @Override
                    public void done(Request request, String result, Request.Status status) {
                        // Only a finished request's response is logged; other statuses, including
                        // a failure, are ignored and nothing is retried.
                        if (status == Request.Status.Finished) {
                            Log.i("LANDING", "" + result);
                        }
                    }
                });
    }
}
