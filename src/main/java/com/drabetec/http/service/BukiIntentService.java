/*
 * Starts a ContentServer when the service gets a start command and stops it when the service is
 * destroyed. The server sits in a static field guarded by the class lock, so a repeated start
 * command reuses a live server instead of binding a second one, and destruction clears the field
 * so a later start makes a new one.
 */
package com.drabetec.http.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import app.server.ContentServer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Keeps the local content server running on ServerConfig.port while the service lives.
 */
public class BukiIntentService extends Service {

    private static final String logTag = "BukiIntentService";

    // One server per process, even if the service object is recreated.
    private static ContentServer server;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (BukiIntentService.class) {
            // A server that has stopped running is replaced. If create returns null, the field is
            // left as it was and nothing is started.
            if (server == null || !server.isAlive()) {
                // ContentServer ignores the key arguments.
                ContentServer created = ContentServer.create(
                        new WeakReference<>(getApplicationContext()), null, null, null, null);
                if (created != null) {
                    try {
                        created.start();
                        // The server is stored only after start succeeds, so a failed start never
                        // leaves an unstarted server in the field.
                        server = created;
                    } catch (IOException e) {
                        Log.e(logTag, "Could not start the content server", e);
                    }
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (BukiIntentService.class) {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
