// Stand-in for the Facebook SDK's CallbackManager: routes the activity result of a sign-in started
// by LoginManager to the callback registered for its request code.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    /** What a registered request code does with its result; true when it was handled. */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    private int requestCode;
    private Callback callback = null;

    private CallbackManager() {
    }

    public void registerCallback(int requestCode, Callback callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }

    /** Returns true when the request code is the one registered, false for any other. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callback == null || requestCode != this.requestCode) return false;
        return callback.onActivityResult(resultCode, data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
