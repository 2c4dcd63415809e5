/*
 * Tests the first sign-in screen against a content backend started in a temporary folder for each
 * test. signIn types a number, presses sign-in and waits until the screen either finishes or hides
 * its overlay, and started reads the class of the next screen, null when none started. The tests
 * cover a known number going to the splash and being stored, an unknown number going to the
 * user-info form, and three refusals with their dialogs. setUp saves the static OAuth client
 * secret and tearDown restores it before stopping the backend, because one test overwrites it.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;

import contentbackend.ContentBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;
    private String clientSecret;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        clientSecret = BukiConstants.OAUTH_CLIENT_SECRET;
        backend = TestSupport.startBackend(tmp.newFolder());
    }

    @After
    public void tearDown() {
        BukiConstants.OAUTH_CLIENT_SECRET = clientSecret;
        backend.stop();
    }

    /** Types the number, presses sign-in and waits until the request has been answered. */
    private static WelcomeActivity signIn(String tc) {
        // A new screen per sign-in, so each result and dialog belongs to this attempt alone.
        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_txt)).setText(tc);
        activity.findViewById(R.id.login_btn).performClick();
        View overlay = activity.findViewById(R.id.welcome_overlay);
        // Finishing marks success and a hidden overlay marks a refusal; either ends the wait.
        TestSupport.waitFor("answer", () -> activity.isFinishing() || overlay.getVisibility() == View.GONE);
        return activity;
    }

    private static String started(WelcomeActivity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void knownNumberIsStoredAndLeadsToSplash() {
        WelcomeActivity activity = signIn(TestSupport.KNOWN_TC);

        assertEquals(SplashActivity.class.getName(), started(activity));
        // The number is kept under "tckn" in the "user_data" preferences.
        assertEquals(TestSupport.KNOWN_TC, activity.getSharedPreferences("user_data", Context.MODE_PRIVATE)
                .getString("tckn", null));
        // With the number already stored, a new welcome screen skips the form, goes straight to
        // the splash and finishes.
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(SplashActivity.class.getName(), started(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void unknownNumberOpensUserInfoScreen() {
        // The backend does not know this number, so the user-info form opens with it passed on as
        // "tc".
        WelcomeActivity activity = signIn("98765432109");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("98765432109", intent.getStringExtra("tc"));
    }

    @Test
    public void refusedSignInsShowTheirDialogs() {
        // A four-digit number is refused with the 1003 message.
        WelcomeActivity shortNumber = signIn("1234");
        assertEquals(shortNumber.getString(R.string.login_error_code_1003), TestSupport.latestDialogMessage());

        // A wrong client secret is refused by the backend with the 1001 message, and no screen
        // starts.
        BukiConstants.OAUTH_CLIENT_SECRET = "wrong";
        WelcomeActivity badClient = signIn(TestSupport.KNOWN_TC);
        assertEquals(badClient.getString(R.string.login_error_code_1001), TestSupport.latestDialogMessage());
        assertNull(started(badClient));

        // With IS_ONLINE false the check-connection dialog shows, and nothing starts.
        BukiConstants.IS_ONLINE = false;
        WelcomeActivity offline = signIn(TestSupport.KNOWN_TC);
        assertEquals(offline.getString(R.string.check_internet_connection), TestSupport.latestDialogMessage());
        assertNull(started(offline));
    }
}
