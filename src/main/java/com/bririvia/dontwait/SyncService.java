/*
 * The static lock makes adapter creation happen once per process, even if several SyncService
 * instances are created. onBind then returns the shared adapter's binder.
 */
package com.bririvia.dontwait;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Creates the one SyncAdapter and hands Android its binder, so that Android's sync runs it for the
 * app's account.
 */
public class SyncService extends Service {
    private static final Object sSyncAdapterLock = new Object();
    static SyncAdapter sSyncAdapter;

    @Override
    public void onCreate() {
        synchronized (sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // Uses the application context, so the static adapter, which outlives this
                // service, holds no reference to the service.
                sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sSyncAdapter.getSyncAdapterBinder();
    }
}
