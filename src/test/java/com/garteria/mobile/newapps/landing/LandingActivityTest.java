package com.garteria.mobile.newapps.landing;

import static org.junit.Assert.assertNotNull;

import com.garteria.mobile.newapps.AppTestBase;
import com.garteria.mobile.newapps.member.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest extends AppTestBase {
    @Test
    public void splashOpensLoginWhenSignedOut() {
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        assertNotNull(waitForStarted(activity, LoginActivity.class));
    }
}
