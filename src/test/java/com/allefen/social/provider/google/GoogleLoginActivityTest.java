/*
 * Tests GoogleLoginActivity under Robolectric, with Google accounts added to the shadow
 * AccountManager. login builds the activity with an optional action, and settle drives the main
 * looper until the activity finishes. resolve plays the system's part when sign-in starts a
 * resolution: it builds that screen, answers its account chooser and hands the result back. The
 * tests cover the token result and the preferences it sets, logout followed by a cancelled and
 * then a completed choice, stopping while connecting, revoke, and the error dialog when no account
 * exists.
 */
package com.allefen.social.provider.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
        return settle(Robolectric.buildActivity(GoogleLoginActivity.class,
                new Intent(app, GoogleLoginActivity.class).setAction(action)).setup());
    }

    /** Runs the main looper until the activity finishes, 2 s at most. */
    private static ActivityController<GoogleLoginActivity> settle(ActivityController<GoogleLoginActivity> login)
            throws InterruptedException {
        // Each round idles the looper and then sleeps 20 ms, giving posted callbacks a chance to
        // land; 100 rounds make the two seconds.
        for (int i = 0; i < 100 && !login.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return login;
    }

    /**
     * Runs the resolution that the sign-in started, as the system would, answers the account
     * chooser that it shows with the given result and hands its result back to the sign-in.
     */
    private static void resolve(ActivityController<GoogleLoginActivity> login, int resultCode, Intent chosen) throws Exception {
        // This is the intent the sign-in started for a result, and it names the resolution
        // screen's class.
        Intent resolution = shadowOf(login.get()).getNextStartedActivityForResult().intent;
        // The screen is built by class name from that intent's component, which must be an
        // Activity subclass.
        Activity screen = Robolectric.buildActivity(Class.forName(resolution.getComponent().getClassName())
                .asSubclass(Activity.class), resolution).setup().get();
        // The resolution screen has itself started the chooser for a result. Here the chooser's
        // answer goes back to it.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, resultCode, chosen);
        // The screen's own result code and intent go back to the login as the answer to its
        // resolution request.
        shadowOf(login.get()).receiveResult(resolution, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        settle(login);
    }

    @Test
    public void signInReturnsAndStoresATokenForTheDevicesAccount() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> login = login(null);
        assertTrue(login.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login.get()).getResultCode());
        Intent result = shadowOf(login.get()).getResultIntent();
        // Provider 2 is expected; the default of 0 makes a missing extra fail.
        assertEquals(2, result.getIntExtra("provider", 0));
        String token = result.getStringExtra("access_token");
        assertNotNull(token);
        // Besides being returned, the token is stored under "access_token", next to the account
        // name.
        assertEquals(token, PrefUtil.getString(app, "access_token"));
        assertEquals("viewer@example.com", PrefUtil.getString(app, "google_account_name"));
    }

    @Test
    public void afterLogoutSignInAsksForTheAccountAndSignsInWithTheOneChosen() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> logout = login("logout_access");
        assertEquals("true", shadowOf(logout.get()).getResultIntent().getStringExtra("logout_access"));
        // the logout's reconnect opens nothing once it is done
        assertNull(shadowOf(logout.get()).getNextStartedActivityForResult());

        // the chooser cancelled
        ActivityController<GoogleLoginActivity> cancelled = login(null);
        // After logout, sign-in stops to let the user pick an account instead of finishing on its
        // own.
        assertTrue(!cancelled.get().isFinishing());
        resolve(cancelled, Activity.RESULT_CANCELED, null);
        // A cancelled chooser still ends with a result, marked by the user-cancel extra set to
        // "true".
        assertEquals("true", shadowOf(cancelled.get()).getResultIntent().getStringExtra(GoogleLoginActivity.userCancelExtra));

        // the chooser answered with the second of two accounts
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));
        ActivityController<GoogleLoginActivity> again = login(null);
        // The chosen account comes back in KEY_ACCOUNT_NAME, and it is this account, not the first
        // one, that is stored.
        resolve(again, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "other@example.com"));
        assertTrue(again.get().isFinishing());
        assertNotNull(shadowOf(again.get()).getResultIntent().getStringExtra("access_token"));
        assertEquals("other@example.com", PrefUtil.getString(app, "google_account_name"));
    }

    @Test
    public void stoppedWhileConnectingItSignsInOnlyOnceStartedAgain() throws Exception {
        addAccount();
        ActivityController<GoogleLoginActivity> login = Robolectric.buildActivity(GoogleLoginActivity.class,
                new Intent(app, GoogleLoginActivity.class)).create().start().stop();
        settle(login);
        assertFalse(login.get().isFinishing());
        settle(login.start());
        assertTrue(login.get().isFinishing());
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
        // With no account at all, an error dialog shows and the activity stays open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(!login.get().isFinishing());
    }
}
