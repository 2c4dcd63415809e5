/*
 * Serves one process-wide ScormSyncAdapter to binding clients: onCreate creates it at most once
 * under a static lock, and onBind returns that adapter's binder.
 */
package com.drabetec.bukiphone.services.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.sync.ScormSyncAdapter;

import java.lang.ref.WeakReference;

public class SyncService extends Service {

    private static final Object _lock = new Object();
    public static ScormSyncAdapter syncAdapter = null;

    public SyncService() {
    }

    @Override
    public void onCreate() {
        synchronized (_lock) {
            // The static field outlives this service instance, so a re-created service reuses the
            // existing adapter; the adapter is given only a WeakReference to the application
            // Context.
            if (syncAdapter == null) {
                syncAdapter = new ScormSyncAdapter(new WeakReference<>(getApplicationContext()), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
