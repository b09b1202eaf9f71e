// Stand-in for the Facebook SDK's FacebookSdk: the sign-in service is not rebuilt here, so there is
// nothing to set up; the call is kept so that the app's start-up code runs as written.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
    }
}
