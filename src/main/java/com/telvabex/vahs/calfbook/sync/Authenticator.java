/*
 * Answers the account manager for this app's accounts. addAccount, and getAuthToken when no token
 * is stored, both return a bundle holding an intent for SignInActivity with the response inside,
 * so the account manager shows the sign-in screen and SignInActivity replies through that
 * response. getAuthToken accepts only R.string.authtoken_type and returns the token the account
 * manager has stored; it never contacts the server itself. The remaining operations throw, return
 * null or report false.
 */
package com.telvabex.vahs.calfbook.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telvabex.vahs.calfbook.R;
import com.telvabex.vahs.calfbook.activity.SignInActivity;

/**
 * Account authenticator for R.string.account_type. Adding an account opens the sign-in screen,
 * which stores the token the server issues; getAuthToken answers with that token.
 */
public class Authenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        return signInIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        // Any other token type gets an error bundle rather than a sign-in screen.
        if (!authTokenType.equals(mContext.getString(R.string.authtoken_type))) {
            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }
        // peekAuthToken reads only the stored token and does not call back into this
        // authenticator, so nothing here recurses.
        String authToken = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (authToken == null) {
            // No token stored: the user signs in again
            return signInIntent(response);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
        return result;
    }

    private Bundle signInIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(mContext, SignInActivity.class);
        // The response travels in the intent so that SignInActivity, an
        // AccountAuthenticatorActivity, can send its result back to the waiting caller.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        // Reports that the account has none of the requested features.
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
