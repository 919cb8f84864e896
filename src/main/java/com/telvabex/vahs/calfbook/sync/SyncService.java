package com.telvabex.vahs.calfbook.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The bound service the sync framework starts: it creates the SyncAdapter and hands out its binder.
 */
public class SyncService extends Service {

    private SyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        mSyncAdapter = new SyncAdapter(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
