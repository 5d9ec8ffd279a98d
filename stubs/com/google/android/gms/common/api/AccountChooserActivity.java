/*
 * Stand-in for the Play Services screen that resolves a sign-in failure (it runs inside Play
 * Services on a device): it shows the device's account chooser and makes the chosen account the
 * default, so that the next connect signs in with it. Its result is the chooser's.
 */
package com.google.android.gms.common.api;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AccountChooserActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[] {"com.google"}, null, null, null, null), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            GoogleApiClient.Accounts.setDefaultAccount(this, data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
        }
        setResult(resultCode, data);
        finish();
    }
}
