/*
 * Takes a username and password, sends them with details of this device to the server on a
 * background task, and on success sets up the account, its token and its syncing before handing
 * the account back to the caller. The click handler disables the button and starts SignInTask.
 * onPostExecute enables the button again and then either shows the task's error text or calls
 * finishSignIn. SignInTask keeps the username and the error text in its own fields, because
 * doInBackground returns only the token.
 */
package com.telvabex.vahs.calfbook.activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.db.DummyProvider;
import com.telvabex.vahs.calfbook.sync.NetworkUtilities;
import com.telvabex.vahs.calfbook.sync.SyncServerException;

import java.io.IOException;

import org.apache.http.auth.AuthenticationException;

/**
 * The sign-in screen that Authenticator.addAccount opens: registers this device with the server,
 * adds the account with the token the server issues and requests the first sync.
 */
public class SignInActivity extends AccountAuthenticatorActivity {

    private EditText mUsernameField;
    private EditText mPasswordField;
    private TextView mMessage;
    private Button mSignInButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        mUsernameField = (EditText) findViewById(R.id.usernameField);
        mPasswordField = (EditText) findViewById(R.id.passwordField);
        mMessage = (TextView) findViewById(R.id.signInMessage);
        mSignInButton = (Button) findViewById(R.id.signInButton);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMessage.setText("");
                // Disabled so a second tap cannot start another SignInTask while one is running;
                // onPostExecute enables it again after success or failure.
                mSignInButton.setEnabled(false);
                // The order matters: doInBackground reads the username as credentials[0] and the
                // password as credentials[1].
                new SignInTask().execute(mUsernameField.getText().toString(), mPasswordField.getText().toString());
            }
        });
    }

    private void finishSignIn(String username, String authToken) {
        // The account name is the typed username, so signing in again with the same name reaches
        // the same account.
        Account account = new Account(username, getString(R.string.account_type));
        AccountManager accountManager = AccountManager.get(this);
        // false when the account is already there; its token is renewed below
        accountManager.addAccountExplicitly(account, null, null);
        accountManager.setAuthToken(account, getString(R.string.authtoken_type), authToken);
        // Marks the account syncable for the provider's authority and lets the framework schedule
        // syncs on its own; the requestSync below adds one at once.
        ContentResolver.setIsSyncable(account, DummyProvider.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, DummyProvider.AUTHORITY, true);
        Bundle extras = new Bundle();
        // SYNC_EXTRAS_MANUAL marks the request as made by the user, so the first sync is not held
        // back by backoff or by the auto-sync setting.
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(account, DummyProvider.AUTHORITY, extras);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        // Passes the bundle to the AccountAuthenticatorResponse that Authenticator put in the
        // intent, so whoever called addAccount or getAuthToken receives the name, type and token;
        // setResult gives the same to an activity caller.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK, new Intent().putExtras(result));
        finish();
    }

    /**
     * Calls NetworkUtilities.authenticate off the UI thread; the server's refusal is shown on the
     * screen.
     */
    private class SignInTask extends AsyncTask<String, Void, String> {
        private String mUsername;
        private String mError;

        @Override
        protected String doInBackground(String... credentials) {
            // Kept for onPostExecute, which needs the name to build the Account but receives only
            // the token.
            mUsername = credentials[0];
            try {
                PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
                // True for a debuggable build, read from the flags of this app's installed
                // package.
                boolean debug = (info.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Sends the maker and model, ANDROID_ID, OS release, build fingerprint, both
                // credentials, the app's versionCode and the debug flag; the returned string is
                // the auth token.
                return NetworkUtilities.authenticate(Build.MANUFACTURER + " " + Build.MODEL, androidId,
                        "Android " + Build.VERSION.RELEASE, Build.FINGERPRINT, credentials[0], credentials[1],
                        info.versionCode, debug);
            } catch (PackageManager.NameNotFoundException e) { // should never occur
                throw new RuntimeException(e);
            } catch (AuthenticationException e) {
                // Each catch leaves user-facing text in mError and falls through to return null,
                // which onPostExecute treats as failure.
                mError = getString(R.string.sign_in_refused);
            } catch (SyncServerException e) {
                // The server's own message text is shown as given.
                mError = e.getMessage();
            } catch (IOException e) {
                mError = getString(R.string.sign_in_no_server);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String authToken) {
            mSignInButton.setEnabled(true);
            // A null token leaves the screen open with the error shown, so the user can try again.
            if (authToken == null) {
                mMessage.setText(mError);
            } else {
                finishSignIn(mUsername, authToken);
            }
        }
    }
}
