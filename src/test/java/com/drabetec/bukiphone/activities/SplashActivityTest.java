/*
 * Covers the splash screen's three ways forward: online with all permissions, with permissions
 * requested and refused, and offline with or without the required files. setUp resets shared
 * state, puts the app behind a licence and starts a content backend in a temporary folder, which
 * tearDown stops. nextActivity waits until a screen has been started and returns it, and
 * dialogMessage asserts the latest dialog is showing and reads its message text. The online test
 * checks the sync account, the service restart, the cleared caches and the loaded curriculum nodes
 * before home opens.
 */
package com.drabetec.bukiphone.activities;

import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;
import com.drabetec.http.service.BukiIntentService;

import contentbackend.ContentBackend;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String[] PERMISSIONS = {WRITE_EXTERNAL_STORAGE, ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE, READ_EXTERNAL_STORAGE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;
    /**
     * The application is read once here because most checks use its shadow for permissions,
     * services and accounts.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.behindLicence();
        backend = TestSupport.startBackend(tmp.newFolder());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Job 5: sync account and request, prepare sync (licence refused, service restarted, caches cleared), nodes → home. */
    @Test
    public void onlineSplashPreparesSyncAndOpensHome() {
        TestSupport.installCurriculum();
        // A stale entry is put in the cache first so the test can see the splash clear it.
        CacheUtil.getInstance().getPlayableListCache().put("playablelist-old", new ArrayList<>());
        shadowOf(app).grantPermissions(PERMISSIONS);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Account account = new Account(BukiConstants.ACCOUNT_BUKI, BukiConstants.ACCOUNT_TYPE_BUKI);
        // Exactly one account with the Buki name and type exists after the splash.
        assertArrayEquals(new Account[] {account}, AccountManager.get(app).getAccountsByType(BukiConstants.ACCOUNT_TYPE_BUKI));
        // One sync request is made for that account and authority, and automatic sync is turned
        // on.
        assertEquals(1, ShadowContentResolver.getStatus(account, BukiConstants.AUTHORITY_BUKI).syncRequests);
        assertTrue(ContentResolver.getSyncAutomatically(account, BukiConstants.AUTHORITY_BUKI));
        ShadowApplication shadowApp = shadowOf(app);
        // The intent service is stopped and then started again, in that order on the shadow's
        // queues.
        assertEquals(BukiIntentService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(BukiIntentService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(CacheUtil.getInstance().getPlayableListCache().get("playablelist-old"));
        // A refused licence removes the licence key file and leaves no access token.
        assertFalse(TestSupport.root(BukiConstants.LICENSE_KEY_FILE_NAME).exists());
        assertNull(BukiConstants.ACCESS_TOKEN);
        // Ten top nodes are loaded; node 6 is Renkler with one child, the topic MainActivityTest
        // taps.
        assertEquals(10, LessonSession.getCurriculumNodes().size());
        assertEquals("Renkler", LessonSession.getCurriculumNodes().get(6).getName());
        assertEquals(1, LessonSession.getCurriculumNodes().get(6).getChildNodes().size());
    }

    /** Missing permissions are requested; a refusal shows the permission dialog, a grant goes on. */
    @Test
    public void permissionsRequestedRefusalShowsDialog() {
        TestSupport.installCurriculum();
        // Two permissions are granted and two denied, so the splash has to ask.
        shadowOf(app).grantPermissions(ACCESS_WIFI_STATE, ACCESS_NETWORK_STATE);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        ShadowActivity.PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        // All four permissions are asked for, not only the two denied ones.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(splash).getNextStartedActivity().getAction());
        int denied = PackageManager.PERMISSION_DENIED;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Denied in positions 0 and 3, that is WRITE and READ external storage, so the permission
        // dialog shows and nothing else starts.
        splash.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {denied, granted, granted, denied});
        assertEquals(app.getString(R.string.permission_message), dialogMessage());
        // The condition is already true, so the wait ends on its first check.
        TestSupport.waitFor("nothing", () -> true);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // Once all four are granted, the same callback goes on to home.
        splash.onRequestPermissionsResult(request.requestCode, PERMISSIONS, new int[] {granted, granted, granted, granted});
        assertEquals(MainActivity.class.getName(), nextActivity(splash).getComponent().getClassName());
    }

    /** Offline: without the required files a dialog; with them (licence file, PLAYER, CURRICULUM) home after the wait, once. */
    @Test
    public void offlineNeedsRequiredFiles() throws Exception {
        // A static flag, so the splash takes its offline path from here on.
        BukiConstants.IS_ONLINE = false;
        shadowOf(app).grantPermissions(PERMISSIONS);
        TestSupport.installCurriculum();
        TestSupport.root(BukiConstants.PLAYER_PATH).mkdirs();
        SplashActivity withoutLicence = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The curriculum and player folder are present but the licence file is not, so the dialog
        // shows and no screen starts.
        assertEquals(app.getString(R.string.check_internet_connection), dialogMessage());
        TestSupport.waitFor("nothing", () -> true);
        assertNull(shadowOf(withoutLicence).peekNextStartedActivity());

        // only the file's presence is checked: an empty placeholder, not a working key; a screen
        // recreated during the wait opens home once, from the new screen only
        TestSupport.write(TestSupport.root(BukiConstants.LICENSE_KEY_FILE_NAME), new byte[0]);
        // recreate() runs while the splash waits, so the screen is replaced before the wait ends.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().recreate().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Joins only threads whose class is declared inside SplashActivity, which lets the
            // wait finish before the main looper runs.
            if (thread.getClass().getEnclosingClass() == SplashActivity.class) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Home opens once from the recreated screen; the second read is null, so no duplicate
        // start.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The offline path also loads the ten curriculum nodes.
        assertEquals(10, LessonSession.getCurriculumNodes().size());
    }

    private static Intent nextActivity(SplashActivity splash) {
        TestSupport.waitFor("next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
