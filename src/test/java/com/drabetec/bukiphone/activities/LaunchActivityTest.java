/*
 * Checks the launch screen's outcomes. When a readable settings file is named by the system
 * property, the screen stores the three service URLs and moves on to the welcome screen. When the
 * settings cannot be read, or no network is reported, it stays where it is. setUp clears the URLs
 * so a pass proves they came from the fetch, and tearDown removes the property so later tests do
 * not read it.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        TestSupport.reset();
        // The URLs are static fields, so they are nulled here; a value left by an earlier test
        // could otherwise make the assertions pass.
        BukiConstants.CONTENT_BASE_URL = null;
        BukiConstants.CONTENT_THUMBNAIL_URL = null;
        BukiConstants.OAUTH_BASE_URL = null;
    }

    @After
    public void tearDown() {
        // System properties are global to the JVM and would otherwise reach later tests.
        System.clearProperty("firebase.settings");
    }

    @Test
    public void fetchedConfigSetsUrlsAndOpensWelcome() throws Exception {
        File settings = tmp.newFile("firebase.properties");
        // Three key=value lines, one per URL, each ending in a different path, so a mixed-up
        // assignment would be caught.
        TestSupport.write(settings, ("content_base_url=http://localhost:8092/c\n"
                + "content_thumbnail_url=http://localhost:8092/t\n"
                + "oauth_base_url=http://localhost:8092/o\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.settings", settings.getPath());

        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The welcome screen's start is awaited, not expected right after setup.
        TestSupport.waitFor("welcome screen", () -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("http://localhost:8092/c", BukiConstants.CONTENT_BASE_URL);
        assertEquals("http://localhost:8092/t", BukiConstants.CONTENT_THUMBNAIL_URL);
        assertEquals("http://localhost:8092/o", BukiConstants.OAUTH_BASE_URL);
        // After handing over, the launch screen finishes itself.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void launchStaysWhenFetchFailsOrOffline() throws Exception {
        // A path in the temporary folder that was never created, so reading the settings fails.
        System.setProperty("firebase.settings", new File(tmp.getRoot(), "missing.properties").getPath());
        LaunchActivity failed = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // A failed fetch shows only the toast: no activity is started and the launch screen stays
        // open.
        TestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Fetch Failed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(failed).getNextStartedActivity());
        assertFalse(failed.isFinishing());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked disconnected, so neither connection type counts as
        // online.
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        LaunchActivity offline = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // Offline, the launch screen shows the internet warning dialog and clears the shared
        // online flag, without starting anything.
        assertEquals(offline.getString(R.string.check_internet_connection), TestSupport.latestDialogMessage());
        assertFalse(BukiConstants.IS_ONLINE);
        assertNull(shadowOf(offline).getNextStartedActivity());
    }
}
