package com.telvabex.vahs.calfbook.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service the account manager binds to for accounts of R.string.account_type.
 */
public class AuthenticationService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
