/*
 * Stand-in for Play Services' Google+ API (it runs inside Play Services on a device): the API and
 * scopes a client asks for, and the signed-in account.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Plus {
    public static final Api API = new Api("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope(Scopes.PLUS_LOGIN);
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");
    public static final AccountApi AccountApi = new AccountApi();

    private Plus() {
    }

    public static final class AccountApi {
        AccountApi() {
        }

        /** The connected account's name, or null when not connected. */
        public String getAccountName(GoogleApiClient client) {
            return GoogleApiClient.Accounts.getAccountName(client);
        }

        /** The next connect asks the user to choose an account. */
        public void clearDefaultAccount(GoogleApiClient client) {
            GoogleApiClient.Accounts.setDefaultAccountCleared(client, true);
        }

        /** Revokes the app's access for the account and disconnects; the result says it succeeded. */
        public PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client) {
            GoogleApiClient.Accounts.setDefaultAccountCleared(client, true);
            client.disconnect();
            return PendingResult.of(new Status(0));
        }
    }
}
