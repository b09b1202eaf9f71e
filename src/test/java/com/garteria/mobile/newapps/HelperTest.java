/*
 * Checks that Helper.Member.clean ends the session while keeping what the login form remembers. It
 * seeds a profile, a token, an account and a case id, then expects the login flag, the profile and
 * the closing flag to be gone while the account and case id survive.
 */
package com.garteria.mobile.newapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    @Test
    public void cleanDropsSessionButKeepsAccountAndCase() {
        Context context = RuntimeEnvironment.getApplication();
        Helper.Member.keep_profile(context, "{\"user\":{\"house_closing\":1}}");
        Helper.Member.keep_token_alive(context, "t1");
        Helper.Member.keep_account(context, "a120503");
        Helper.Member.keep_caseid(context, "A12");

        Helper.Member.clean(context);

        assertFalse(Helper.Member.is_login(context));
        assertNull(Helper.Member.profile(context));
        // is_closing reads false once the profile holding house_closing 1 has been dropped.
        assertFalse(Helper.Member.is_closing(context));
        assertEquals("a120503", Helper.Member.get_account(context));
        assertEquals("A12", Helper.Member.get_caseid(context));
    }
}
