/*
 * Signs the user in to Google through a Play services client with the Plus API and reports back to
 * the calling activity through its result intent. onCreate picks one of three modes from the
 * intent action: logout, revoke or, by default, token fetch. onStart connects the client, and
 * onConnected then runs the chosen mode. In token mode a background thread gets an OAuth token,
 * saves it with the account name in preferences and returns both. Connection failures go through a
 * resolution screen with request code 0 and missing consent through one with code 90; cancelling
 * either returns a user-cancel extra.
 */
package com.allefen.social.provider.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.RelativeLayout;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.allefen.util.PrefUtil;
import com.allefen.util.Log2;

import java.io.IOException;
import java.util.Arrays;

public class GoogleLoginActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Extra key set to the text true in the result when the user backs out of a Google screen.
     */
    public static String userCancelExtra = "user_cancel";
    /**
     * Set once the user cancels. After that, onConnectionFailed finishes with the cancel result
     * instead of trying another resolution.
     */
    private boolean cancelled;

    /**
     * Provider ids reported to the caller in the provider extra. Only GOOGLE_PLUS is used here,
     * which gives 2.
     */
    private enum SocialProvider
    {
        FACEBOOK (1),
        GOOGLE_PLUS (2),
        SAMSUNG(3);

        private int providerId;
        SocialProvider(int id){
            providerId = id;
        }
        public int getProviderId () {
            return providerId;
        }
    }
    private static final String TAG = GoogleLoginActivity.class.getName();

    private GoogleApiClient apiClient;

    /**
     * True while a resolution screen started by resolveConnectionFailure is open, so
     * onConnectionFailed does not start a second one.
     */
    private boolean isResolving;
    private ConnectionResult connectionResult;
    /**
     * Selects sign-out mode. The same text is also the result extra key for a logout and for the
     * started_google failure case.
     */
    private static String logoutAction = "logout_access";
    private static String revokeAction = "revoke_access";
    private boolean logoutRequested;
    private boolean revokeRequested;
    /**
     * When true, any connection failure ends the activity with the logout extra instead of trying
     * to resolve it.
     */
    private boolean startedFromGoogle;
    /**
     * Keeps fetchToken from launching the consent screen twice. It is cleared when that screen
     * returns.
     */
    boolean authIntentLaunched;
    int authRequestCode = 90;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        RelativeLayout lo = new RelativeLayout(this);
        setContentView(lo);

        Intent i = getIntent();
        // Logout takes precedence over revoke, and any other action, or none, selects token-fetch
        // mode.
        if (i.getAction() != null && i.getAction().equals(logoutAction))
        {
            logoutRequested = true;
        }
        else
        if (i.getAction() != null && i.getAction().equals(revokeAction))
        {
            revokeRequested = true;
        }
        else {
            logoutRequested = false;
            revokeRequested = false;
        }

        startedFromGoogle = getIntent().hasExtra("started_google") && getIntent().getBooleanExtra("started_google", false);
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .addScope(Plus.SCOPE_PLUS_PROFILE)
                .build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        apiClient.connect();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Disconnecting here pairs with connect in onStart, so the activity makes a fresh
        // connection each time it starts.
        if (apiClient.isConnected() || apiClient.isConnecting()) {
            apiClient.disconnect();
        }
    }

    /**
     * Opens Google's resolution screen with request code 0, and onActivityResult clears
     * isResolving and reconnects when it returns. If the intent cannot be sent, the flag is
     * cleared and a plain reconnect is tried. Does nothing when the result has no resolution.
     */
    private void resolveConnectionFailure() {
        if (connectionResult.hasResolution()) {
            try {
                isResolving = true;
                connectionResult.startResolutionForResult(this, 0);
            } catch (IntentSender.SendIntentException e) {
                isResolving = false;
                apiClient.connect();
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Checks run in this order: started from Google, cancelled, no resolution (error dialog,
        // activity stays open), then resolution.
        if(startedFromGoogle){
            Intent i = new Intent();
            i.putExtra(logoutAction, "true");
            setResult(RESULT_OK, i);
            finish();
        }else if(cancelled){
            Intent i = new Intent();
            i.putExtra(userCancelExtra, "true");
            setResult(RESULT_OK, i);
            finish();

        }
        else if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this, 0).show();
        } else if(!isResolving && !isFinishing()){
            connectionResult = result;

            // A stored google_access_token in the social_accounts_setup preferences skips the
            // resolution step.
            SharedPreferences prefs = getSharedPreferences("social_accounts_setup", Context.MODE_PRIVATE);
            String accessToken = prefs.getString("google_access_token", null);
            if (accessToken == null) {
                resolveConnectionFailure();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Code 0 is the resolution screen; the client reconnects unless a connection is already
        // under way.
        if (requestCode == 0) {
            isResolving = false;
            if (!apiClient.isConnecting()) {
                apiClient.connect();
            }
        }else
        if (requestCode == authRequestCode) {
            authIntentLaunched = false;
            // For code 90, calling onStop then onStart disconnects and reconnects, so onConnected
            // runs fetchToken again with the consent just given. On any other response the client
            // stays disconnected.
            onStop();
            if (responseCode == Activity.RESULT_OK){
                onStart();
            }
        }

        // This check runs after the branches above, so a cancelled screen first clears its flags
        // and may reconnect, and then the activity finishes anyway.
        if((requestCode == 0 || requestCode == authRequestCode) && responseCode == RESULT_CANCELED){
            // User cancelled the Google login/signup UI: close it and return to the app
            cancelled = true;
            Intent i = new Intent();
            i.putExtra(userCancelExtra, "true");
            setResult(RESULT_OK, i);
            this.finish();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The logout's reconnect can arrive once the activity is done: nothing more is to be done.
        if (isFinishing()) {
            return;
        }

        // GoogleAuthUtil.getToken blocks on the network and throws on the main thread, so the
        // token fetch gets its own thread. It is skipped in logout and revoke modes.
        if (!logoutRequested && !revokeRequested) new Thread() { @Override public void run() {
            fetchToken();
        }}.start();

        // Sign-out and revoke each finish at once, with their action name set to true in the
        // result. The client work they start completes after finish.
        if(logoutRequested){
            signOut();
            Intent i = new Intent();
            i.putExtra(logoutAction, "true");
            setResult(RESULT_OK, i);
            finish();
        }

        if(revokeRequested){
            revokeAccess();
            Intent i = new Intent();
            i.putExtra(revokeAction, "true");
            setResult(RESULT_OK, i);
            finish();
        }
    }

    /**
     * The scope string is "oauth2:" followed by the scopes joined by spaces. On success it saves
     * the account name that YouTubeFeed reads, returns the token and finishes. Auth errors are
     * logged and leave the activity open, but an IO error or any other exception finishes it.
     */
    public void fetchToken() {
        // Example: scopes A and B give oauth2:A B. Besides Plus login, the request covers profile,
        // email and the two YouTube scopes.
        String scope = "oauth2:" + TextUtils.join(" ", Arrays.asList("https://www.googleapis.com/auth/plus.login", Scopes.PROFILE,
                Scopes.PLUS_LOGIN, "https://www.googleapis.com/auth/userinfo.profile", "https://www.googleapis.com/auth/userinfo.email",
                "https://www.googleapis.com/auth/youtube", "https://www.googleapis.com/auth/youtube.readonly"));
        try {

            String token = GoogleAuthUtil.getToken(this, Plus.AccountApi.getAccountName(apiClient), scope);
            // An empty token leaves the activity open with no result set.
            if (!token.isEmpty()) {
                PrefUtil.putString(this, "google_account_name", Plus.AccountApi.getAccountName(apiClient));
                PrefUtil.putString(this, "access_token", token);
                Intent i = new Intent();
                i.putExtra("provider", SocialProvider.GOOGLE_PLUS.getProviderId());
                i.putExtra("access_token", token);
                setResult(RESULT_OK, i);
                this.finish();
            }
        } catch (final IOException e) {
            Log2.error(TAG, TAG, e);
            finish();
        } catch (final UserRecoverableAuthException e) {
            // Launches the consent screen only once. onActivityResult resets the flag and
            // reconnects, which retries the fetch.
            if (!authIntentLaunched) {
                startActivityForResult(e.getIntent(), authRequestCode);
                authIntentLaunched = true;
            }
            Log2.error(TAG, TAG, e);
        } catch (GoogleAuthException e) {
            Log2.error(TAG, TAG, e);
        } catch (Exception e) {
            Log2.error(TAG, TAG, e);
            finish();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Clears the default account, then disconnects and reconnects so the earlier account choice is
     * not reused. Does nothing unless the client is connected.
     */
    private void signOut() {
        if (apiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(apiClient);
            apiClient.disconnect();
            apiClient.connect();
        }
    }

    /**
     * Clears the default account, then revokes the app's grant and disconnects. The callback only
     * logs and disconnects again, and nothing happens when the client is not connected.
     */
    private void revokeAccess() {
        if (apiClient.isConnected()) {
            Plus.AccountApi.clearDefaultAccount(apiClient);

            Plus.AccountApi.revokeAccessAndDisconnect(apiClient).setResultCallback(new ResultCallback() {
                @Override
                public void onResult(Result result) {
                    handleRevokeResult((Status)result);
                }

                public void handleRevokeResult(Status status) {
                    Log2.error(TAG, "User access revoked!");
                    apiClient.disconnect();
                }
            });
        }
    }


}
