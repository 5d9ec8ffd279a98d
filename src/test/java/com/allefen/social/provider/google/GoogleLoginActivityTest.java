package com.allefen.social.provider.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.allefen.remo.RemoTestSupport;
import com.allefen.util.PrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        RemoTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private void addAccount() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("viewer@example.com", "com.google"));
    }

    private ActivityController<GoogleLoginActivity> login(String action) throws InterruptedException {
        ActivityController<GoogleLoginActivity> login = Robolectric.buildActivity(GoogleLoginActivity.class,
                new Intent(app, GoogleLoginActivity.class).setAction(action)).setup();
        for (int i = 0; i < 100 && !login.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return login;
    }

    @Test
    public void signInReturnsAndStoresATokenForTheDevicesAccount() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> login = login(null);
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        Intent result = shadowOf(login.get()).getResultIntent();
        assertEquals(2, result.getIntExtra("provider", 0));
        String token = result.getStringExtra("access_token");
        assertNotNull(token);
        assertEquals(token, PrefUtil.getString(app, "access_token"));
        assertEquals("viewer@example.com", PrefUtil.getString(app, "google_account_name"));
    }

    @Test
    public void logoutReturnsItsExtraAndTheNextSignInAsksForTheAccount() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> logout = login("logout_access");
        assertEquals("true", shadowOf(logout.get()).getResultIntent().getStringExtra("logout_access"));

        ActivityController<GoogleLoginActivity> again = Robolectric.buildActivity(GoogleLoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(again.get()).getNextStartedActivityForResult().intent;
        assertNotNull(chooser);
        assertTrue(!again.get().isFinishing());
    }

    @Test
    public void revokeReturnsItsExtra() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> revoke = login("revoke_access");
        assertEquals(Activity.RESULT_OK, shadowOf(revoke.get()).getResultCode());
        assertEquals("true", shadowOf(revoke.get()).getResultIntent().getStringExtra("revoke_access"));
    }

    @Test
    public void withoutAnAccountTheErrorDialogShows() throws Exception {
        ActivityController<GoogleLoginActivity> login = login(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!login.get().isFinishing());
    }
}
