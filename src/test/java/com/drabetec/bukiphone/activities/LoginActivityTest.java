/*
 * Drives the sign-in form through Robolectric against a content backend started fresh for each
 * test in a temporary folder and stopped afterwards. open starts the screen with a "tc" extra, and
 * submit fills the name fields, optionally picks a date through the real date picker, presses
 * sign-in and waits for the answer. The tests cover three cases: a completed form that signs a new
 * number in, a form that is incomplete or refused followed by going back, and a date that survives
 * a recreation. TestSupport.reset runs before the backend starts.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;

import contentbackend.ContentBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The three tests show how this number is treated: a completed form with it signs in and opens
     * the splash, so the backend has no prior record blocking it.
     */
    private static final String NEW_TC = "98765432109";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // The backend keeps its data in a folder of the temporary-folder rule, so nothing it
        // writes outlives the test.
        backend = TestSupport.startBackend(tmp.newFolder());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and the "tc" extra
     * are ready when this returns.
     */
    private static LoginActivity open(String tc) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("tc", tc);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** Fills in the form (the date through the picker, when given) and presses sign-in. */
    private static void submit(LoginActivity activity, String name, String surname, int... date) {
        ((EditText) activity.findViewById(R.id.edit_txt_ad)).setText(name);
        ((EditText) activity.findViewById(R.id.edit_txt_soyad)).setText(surname);
        if (date.length == 3) {
            activity.findViewById(R.id.edit_txt_date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePicker months are zero-based while callers pass 1-12: for 5, 3, 2016 this calls
            // updateDate(2016, 2, 5), which the field then shows as "5/3/2016".
            picker.updateDate(date[2], date[1] - 1, date[0]);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs whatever the positive button posted to the main looper, so the date is in the
            // field before sign-in is pressed.
            shadowOf(Looper.getMainLooper()).idle();
        }
        activity.findViewById(R.id.login_btn).performClick();
        View overlay = activity.findViewById(R.id.login_overlay);
        // Finishing marks a successful sign-in and a hidden overlay marks a refused one, so this
        // one wait covers both outcomes.
        TestSupport.waitFor("answer", () -> activity.isFinishing() || overlay.getVisibility() == View.GONE);
    }

    @Test
    public void completeFormSignsInNewUserAndOpensSplash() {
        LoginActivity activity = open(NEW_TC);
        submit(activity, "Ayşe", "Kaya", 5, 3, 2016);

        // The field text proves the zero-based month from the picker was turned back into 3.
        assertEquals("5/3/2016", ((EditText) activity.findViewById(R.id.edit_txt_date)).getText().toString());
        assertEquals(SplashActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful sign-in also stores the number under "tckn" in the "user_data" preferences.
        assertEquals(NEW_TC, activity.getSharedPreferences("user_data", Context.MODE_PRIVATE).getString("tckn", null));
    }

    @Test
    public void incompleteOrRefusedFormShowsDialogAndBackReturns() {
        LoginActivity activity = open(TestSupport.KNOWN_TC);
        assertEquals(TestSupport.KNOWN_TC, ((EditText) activity.findViewById(R.id.edit_txt_tc)).getText().toString());
        // No date is given, so the form is incomplete and only the warning dialog is expected.
        submit(activity, "Ali", "Yılmaz");
        assertEquals(activity.getString(R.string.login_warning), TestSupport.latestDialogMessage());

        // This time the form is complete, but for the already known number the backend answers
        // with the error shown in this dialog, and no screen starts.
        submit(activity, "Veli", "Yılmaz", 5, 3, 2016);
        assertEquals(activity.getString(R.string.login_error_code_1007), TestSupport.latestDialogMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Back does not simply close the screen: it starts WelcomeActivity with
        // FLAG_ACTIVITY_CLEAR_TOP and finishes itself.
        activity.onBackPressed();
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    /** A date picked before a recreation (rotation) still signs in: the picked values come back. */
    @Test
    public void datePickedBeforeRecreationSignsIn() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("tc", NEW_TC);
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, intent).setup();
        controller.get().findViewById(R.id.edit_txt_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // This is called directly with the zero-based month, so 2 here means March, matching
        // "5/3/2016" below.
        picker.updateDate(2016, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // recreate() destroys the screen and builds a new one from its saved state, the path a
        // rotation takes.
        LoginActivity recreated = controller.recreate().get();
        assertEquals("5/3/2016", ((EditText) recreated.findViewById(R.id.edit_txt_date)).getText().toString());

        // No date is passed, so signing in succeeds only if the value restored after recreation is
        // actually used.
        submit(recreated, "Ayşe", "Kaya");
        assertEquals(SplashActivity.class.getName(),
                shadowOf(recreated).getNextStartedActivity().getComponent().getClassName());
    }
}
