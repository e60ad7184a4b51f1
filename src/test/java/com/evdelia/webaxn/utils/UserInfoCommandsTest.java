package com.evdelia.webaxn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The fill command's values: the phone's number and the first e-mail among the accounts. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoCommandsTest {

    @Test
    public void theUsersNumberAndEmailComeFromThePhone() {
        Application app = RuntimeEnvironment.getApplication();
        assertNull(UserInfo.getEmail(app));
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number("+15550100");
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("handle", "com.example"));
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        assertEquals("+15550100", UserInfo.lookupValue(app, "msisdn"));
        assertEquals("ann@example.com", UserInfo.lookupValue(app, "email"));
        assertNull(UserInfo.lookupValue(app, "pin"));
    }
}
