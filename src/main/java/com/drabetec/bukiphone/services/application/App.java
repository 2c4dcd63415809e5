/*
 * Application subclass that, once Android creates the process, publishes itself as a static
 * context and sends uncaught exceptions from every thread to a file logger.
 */
package com.drabetec.bukiphone.services.application;

import android.app.Application;
import android.content.Context;

import core.common.app.diagnostics.file.logging.UncaughtExceptionLogger;

import com.drabetec.bukiphone.services.util.BukiConstants;

public class App extends Application {
    /**
     * Null until onCreate runs, so getAppContext returns null if it is called before that.
     */
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        // Uncaught exceptions are written to the log file under the app's root path
        Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionLogger(BukiConstants.ROOT_FILE_PATH + BukiConstants.LOG_BASE));
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }
}
