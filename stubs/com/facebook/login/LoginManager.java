// Stand-in for the Facebook SDK's LoginManager: sign-in is an activity started for a result (an
// Intent with action ACTION_SIGN_IN and request code REQUEST_CODE). The result comes back through
// CallbackManager.onActivityResult: RESULT_OK with extras "id" and "name" signs that account in,
// RESULT_CANCELED cancels, anything else is an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    public static final String ACTION_SIGN_IN = "com.facebook.stub.SIGN_IN";
    public static final int REQUEST_CODE = 64206;

    private static final LoginManager instance = new LoginManager();

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** The stand-in keeps no session, so there is nothing to drop. */
    public void logOut() {
    }

    /** The permissions are not used by the stand-in; the callers pass null. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(ACTION_SIGN_IN), REQUEST_CODE);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("id") != null) {
                    AccessToken token = new AccessToken(data.getStringExtra("id"), data.getStringExtra("name"));
                    callback.onSuccess(new LoginResult(token));
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else {
                    callback.onError(new FacebookException("Sign-in failed, result code " + resultCode));
                }
                return true;
            }
        });
    }
}
