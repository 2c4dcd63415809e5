/*
 * Shows a fullscreen splash screen, then loads the curriculum and opens MainActivity. onCreate
 * sets contextRef, registers a sync account through requestSync and, from Android M on, makes sure
 * four runtime permissions are held before proceed runs. proceed picks one of two paths by
 * BukiConstants.IS_ONLINE: LoadDataTask, or a three-second wait on a plain thread that is used
 * only when AppUtil reports the required files present. Both paths run prepareSync off the main
 * thread, then store the curriculum nodes in LessonSession, start MainActivity and finish. Static
 * fields carry the account values, the context and the activity between these steps, so their
 * setup order matters.
 */
package com.drabetec.bukiphone.activities;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.content.download.CurriculumRepositoryImpl;
import app.framework.sync.FrameworkSyncManager;
import app.lesson.AppUtil;
import app.lesson.DialogUtils;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;
import com.drabetec.http.service.BukiIntentService;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    /**
     * Static, so it outlives this activity instance; both load paths overwrite it just before
     * passing the same list to LessonSession.
     */
    private static List<CurriculumNode> curriculumNodes;
    /**
     * Shared by LoadDataTask and the offline thread; each overwrites it with the current activity
     * before prepareSync reads it, and being static it is shared across all instances.
     */
    private static WeakReference<SplashActivity> activityRef;

    /**
     * Set by requestSync and read by createAccount, so requestSync must assign them before the
     * account is built.
     */
    static String accountName;
    static String accountType;
    static String authority;

    /**
     * A reference to the context
     */
    static WeakReference<Context> contextRef;

    private final static String TAG = SplashActivity.class.getName();

    /**
     * Reads the static account name and type and dereferences contextRef, so both must be set
     * first. The boolean returned by addAccountExplicitly is not checked, so the same Account
     * value is returned whether or not it was newly added.
     */
    private static Account createAccount(WeakReference<Context> context) {
        Account newAccount;
        newAccount = new Account(accountName, accountType);
        AccountManager accountManager = (AccountManager) context.get().getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(newAccount, null, null);
        return newAccount;
    }

    /**
     * Called on a background thread in both load paths. The service is stopped before it is
     * started, so a running instance is ended before the new start, and the cache is cleared only
     * after both.
     */
    private static void prepareSync(WeakReference<SplashActivity> activityRef) {
        FrameworkSyncManager frameworkSyncManager = new FrameworkSyncManager();

        frameworkSyncManager.ensureLicense();

        stopSyncService(activityRef);
        startSyncService(activityRef);
        CacheUtil.clearAllCache();
    }

    private static void startSyncService(WeakReference<SplashActivity> activityRef) {
        Intent intent = new Intent(activityRef.get(), BukiIntentService.class);
        activityRef.get().startService(intent);
    }

    private static void stopSyncService(WeakReference<SplashActivity> activityRef) {
        Intent intent = new Intent(activityRef.get(), BukiIntentService.class);
        activityRef.get().stopService(intent);
    }

    /**
     * A static nested class holds no hidden reference to the activity; it reaches it only through
     * the weak activityRef, which its constructor overwrites.
     */
    private static class LoadDataTask extends AsyncTask<Void, Void, Void> {

        LoadDataTask(SplashActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            prepareSync(activityRef);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Runs on the main thread after doInBackground returns. It stops if the activity has been
         * collected or is finishing, so a splash screen left during preparation opens nothing.
         */
        @Override
        protected void onPostExecute(Void dummy) {
            super.onPostExecute(dummy);

            SplashActivity activity = activityRef.get();

            if (activity == null || activity.isFinishing()) {
                return;
            }

            curriculumNodes = new CurriculumRepositoryImpl().getCurriculumNodes(BukiConstants.GRADE_LEVELS[0], BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID);
            LessonSession.setCurriculumNodes(curriculumNodes);

            Intent i = new Intent(activity, MainActivity.class);
            activity.startActivity(i);
            activity.finish();
        }
    }

    /**
     * Proceeds only when all four permissions are granted; if any one is missing, all four are
     * requested again together.
     */
    private void checkPermissions() {
        int writeStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int wifiStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_WIFI_STATE);
        int networkStateResult = ContextCompat.checkSelfPermission(getApplicationContext(), ACCESS_NETWORK_STATE);
        int readStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), READ_EXTERNAL_STORAGE);
        if (writeStorageResult == PackageManager.PERMISSION_GRANTED &&
                wifiStateResult == PackageManager.PERMISSION_GRANTED &&
                networkStateResult == PackageManager.PERMISSION_GRANTED &&
                readStorageResult == PackageManager.PERMISSION_GRANTED) {
            proceed();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        // The array order fixes the grantResults indices read in onRequestPermissionsResult (0
        // write storage, 1 Wi-Fi state, 2 network state, 3 read storage), and the request code 200
        // must match the one checked there.
        ActivityCompat.requestPermissions(SplashActivity.this,
                new String[]{WRITE_EXTERNAL_STORAGE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, READ_EXTERNAL_STORAGE},
                200);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, as when the request is interrupted, is ignored: no dialog is
        // shown and no screen is opened.
        if (requestCode == 200 && grantResults.length > 0) {
            boolean storageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean wifiStateAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            boolean networkStateAccepted = grantResults[2] == PackageManager.PERMISSION_GRANTED;
            boolean readStorageAccepted = grantResults[3] == PackageManager.PERMISSION_GRANTED;
            if (storageAccepted && wifiStateAccepted && networkStateAccepted && readStorageAccepted) {
                // Re-runs the check instead of calling proceed directly, so proceed starts from a
                // fresh read of the granted state.
                checkPermissions();
            } else {
                DialogUtils.showErrorDialog(SplashActivity.this, getApplicationContext().getString(R.string.permission_message), true);
            }
        }
    }

    /**
     * Example: with IS_ONLINE true, LoadDataTask runs. With it false and the files missing, only
     * an error dialog appears. With it false and the files present, the screen waits 3000 ms and
     * then loads.
     */
    private void proceed() {

        if (BukiConstants.IS_ONLINE) {
            new LoadDataTask(SplashActivity.this).execute();
        } else {
            if (!AppUtil.hasRequiredFiles()) {
                DialogUtils.showErrorDialog(SplashActivity.this, getApplicationContext().getString(R.string.check_internet_connection), true);
            } else {
                // Shows the splash screen for three seconds, then loads the offline content
                Thread splashScreenThread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            synchronized (this) {
                                // Waits on the thread object itself inside its own monitor. The
                                // code here never calls notify on it, so the wait normally ends at
                                // the 3000 ms timeout.
                                wait(3000);
                            }
                        } catch (final InterruptedException e) {
                            Log.e(TAG, e.getMessage());
                        } finally {
                            // This is in finally, so an interrupted wait still syncs and
                            // navigates. All of it, including startActivity and finish, runs on
                            // this background thread. As in LoadDataTask, a screen left or
                            // recreated during the wait opens nothing.
                            activityRef = new WeakReference<>(SplashActivity.this);

                            prepareSync(activityRef);
                            // This path also checks isDestroyed, which LoadDataTask does not; the
                            // curriculum load and navigation run only while the activity is still
                            // alive.
                            if (!isFinishing() && !isDestroyed()) {
                                curriculumNodes = new CurriculumRepositoryImpl().getCurriculumNodes(BukiConstants.GRADE_LEVELS[0], BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID);
                                LessonSession.setCurriculumNodes(curriculumNodes);

                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }
                    }
                };
                splashScreenThread.start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature has to be called before setContentView, so these steps run first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash);

        // Must be assigned before requestSync, because createAccount dereferences contextRef.
        contextRef = new WeakReference<Context>(this);
        requestSync("buki");

        // Below API 23 permissions are granted at install time, so proceed is called without a
        // runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkPermissions();
        } else {
            proceed();
        }
    }

    /**
     * Builds the account from BukiConstants, cancels any sync already running for it, then turns
     * on automatic sync and registers a periodic sync every SYNC_FREQUENCY seconds. An immediate
     * sync is also requested with the same extras. Any exception is only logged, so the splash
     * flow continues without sync.
     */
    public static void requestSync(String operation) {
        try {
            accountName = BukiConstants.ACCOUNT_BUKI;
            accountType = BukiConstants.ACCOUNT_TYPE_BUKI;
            authority = BukiConstants.AUTHORITY_BUKI;

            Account newAccount;
            newAccount = createAccount(contextRef);

            if (ContentResolver.isSyncActive(newAccount, authority)) {
                Log.e("ContentResolver", "SyncPending, canceling");
                ContentResolver.cancelSync(newAccount, authority);
                ContentResolver.removePeriodicSync(newAccount, authority, new Bundle());
            }

            final Bundle bundle = new Bundle();
            bundle.putString("accessToken", BukiConstants.ACCESS_TOKEN);
            bundle.putString("refreshToken", BukiConstants.REFRESH_TOKEN);
            bundle.putString("clientId", BukiConstants.CLIENT_ID);
            bundle.putString("clientSecret", BukiConstants.CLIENT_SECRET);
            bundle.putString("operation", operation);

            ContentResolver.setSyncAutomatically(newAccount, authority, true);

            ContentResolver.addPeriodicSync(newAccount, authority, bundle, BukiConstants.SYNC_FREQUENCY);

            // Added after the periodic registration, this flag applies to the one-off request
            // below and makes the framework run it regardless of the user's sync settings.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(newAccount, authority, bundle);
        } catch (Exception e) {
            Log.e(TAG, "SyncAdapter could not started");
        }
    }
}
