/*
 * Drives the disk management screen the way a user reaches it: from the home screen's disk icon,
 * with one downloaded plan in place. It then checks the memory labels, playback, multi-selection
 * and deletion on the screen's list. Every test starts from setUp, which resets shared state and
 * builds the activity from the intent the home screen started. Selection flags live on the
 * LessonPlan objects returned by LessonSession.getLessonPlans(). The tests read and extend that
 * same list to check what the adapter shows, so the screen and the assertions share it.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 17: disk management, opened from the home screen's disk scan with one plan downloaded. */
@RunWith(RobolectricTestRunner.class)
public class DiskManagementActivityTest {
    private DiskManagementActivity activity;

    @Before
    public void setUp() throws Exception {
        // The reset runs first so the later setup builds on clean state. All of it is in place
        // before the home screen is created, so the disk screen finds the plan when it loads.
        TestSupport.reset();
        TestSupport.behindLicence();
        TestSupport.installCurriculum();
        TestSupport.downloadedPlan();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_disk_management).performClick();
        // The started intent is awaited rather than expected at once. The disk screen is then
        // built from that very intent, so whatever extras the home screen put on it are used.
        TestSupport.waitFor("disk management", () -> shadowOf(main).peekNextStartedActivity() != null);
        activity = Robolectric.buildActivity(DiskManagementActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Row 0 of the downloaded list, which holds the plan set up in setUp.
     */
    private View row() {
        return TestSupport.row(activity.findViewById(R.id.rv_downloaded_content_list), 0);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void listsPlaysSelectsAndDeletesDownloadedPlan() throws Exception {
        // Both memory labels are checked only by shape: a number with dots or commas, a unit, a
        // slash, then another number with a unit, such as "1,5 GB / 32 GB". Checking the shape
        // keeps the test independent of the host's real sizes.
        assertTrue(text(R.id.tv_phone_memory_usage).matches("[\\d.,]+ \\w+ / [\\d.,]+ \\w+"));
        String appMemory = text(R.id.tv_app_memory_usage);
        // The app's usage is expected in Kb. Its text is kept so that, after deletion, the test
        // can show the label was recomputed.
        assertTrue(appMemory.matches("[\\d.,]+ Kb / [\\d.,]+ \\w+"));
        assertEquals("Renkler", ((TextView) row().findViewById(R.id.tv_object_title)).getText().toString());
        assertEquals("2", ((TextView) row().findViewById(R.id.tv_object_count)).getText().toString());

        // The player framework is written before the click; in the lesson plan screen tests, a
        // play click without it starts nothing.
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 3);
        row().findViewById(R.id.rl_play).performClick();
        Application app = RuntimeEnvironment.getApplication();
        // The player is looked for among activities started on the application, not on this
        // activity.
        TestSupport.waitFor("player", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", intent.getStringExtra("code"));
        assertEquals("p1", intent.getStringExtra("objectId"));
        assertEquals(TestSupport.PLAN_ID, intent.getStringExtra("lessonPlanId"));
        // The overlay must be hidden again once the player has been started.
        assertEquals(View.GONE, shown(R.id.dManagement_overlay));

        // A long click enters multi-selection: the selection bar replaces the back button.
        row().performLongClick();
        assertEquals(View.VISIBLE, shown(R.id.cl_multi_selection));
        assertEquals(View.GONE, shown(R.id.iv_back));
        activity.findViewById(R.id.iv_select_all).performClick();
        // After select all, the toggle shows the remove-all text, and the flag is set on the plan
        // object itself as well as the row's tick.
        assertEquals(activity.getString(R.string.remove_all), text(R.id.tv_select_all));
        assertEquals(View.VISIBLE, row().findViewById(R.id.cl_selected_item).getVisibility());
        assertTrue(LessonSession.getLessonPlans().get(0).isSelected());

        activity.findViewById(R.id.iv_delete_all).performClick();
        // The plan folder must still exist while the confirmation dialog is open, which shows that
        // nothing is deleted before the positive button.
        File plan = TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID);
        assertTrue(plan.isDirectory());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is awaited rather than assumed to be immediate. Only then are the row count,
        // memory label and selection mode checked.
        TestSupport.waitFor("delete", () -> !plan.exists());
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rv_downloaded_content_list)).getAdapter().getItemCount());
        assertNotEquals(appMemory, text(R.id.tv_app_memory_usage));
        // Deleting also leaves multi-selection and brings the back button back.
        assertEquals(View.GONE, shown(R.id.cl_multi_selection));
        assertEquals(View.VISIBLE, shown(R.id.iv_back));
    }

    @Test
    public void selectAllTogglesAndCloseOrBackLeaveSelection() {
        row().performLongClick();
        activity.findViewById(R.id.iv_select_all).performClick();
        activity.findViewById(R.id.iv_select_all).performClick();
        // The second click on select all clears every selection and restores the select-all label.
        assertEquals(activity.getString(R.string.select_all), text(R.id.tv_select_all));
        row();
        assertFalse(LessonSession.getLessonPlans().get(0).isSelected());

        // Closing multi-selection hides the row's tick as well as the bar.
        activity.findViewById(R.id.iv_close_multi_selection).performClick();
        assertEquals(View.GONE, shown(R.id.cl_multi_selection));
        assertEquals(View.GONE, row().findViewById(R.id.cl_selected_item).getVisibility());

        row().performLongClick();
        // Back works in two steps: the first only leaves multi-selection and keeps the activity,
        // and the second finishes it.
        activity.onBackPressed();
        assertEquals(View.GONE, shown(R.id.cl_multi_selection));
        assertEquals(View.VISIBLE, shown(R.id.iv_back));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private View scrolledTo(RecyclerView list, int position) {
        // scrollToPosition takes effect on the next layout pass. The row lookup is relied on to
        // lay the list out before the holder is fetched; otherwise
        // findViewHolderForAdapterPosition finds no holder for a row that was off screen.
        list.scrollToPosition(position);
        TestSupport.row(list, 0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void scrollingKeepsTickedRowsAndUnopenableClipHidesOverlay() {
        List<LessonPlan> plans = LessonSession.getLessonPlans();
        // no raw clip has this title
        plans.get(0).setTitle("Yok");
        // Playing a clip that cannot be opened must not leave the overlay showing.
        row().findViewById(R.id.rl_play).performClick();
        assertEquals(View.GONE, shown(R.id.dManagement_overlay));

        // Thirty-nine copies give 40 rows. Scrolling to row 39 and back then makes the check read
        // row 1's state as bound again, not from a view that stayed in place.
        for (int i = 1; i < 40; i++) {
            LessonPlan plan = new LessonPlan();
            plan.setId("x" + i);
            plan.setTitle("Renkler");
            plan.setSize("1 MB");
            plan.setScormStatus("");
            plan.setPlayables(plans.get(0).getPlayables());
            plans.add(plan);
        }
        RecyclerView list = activity.findViewById(R.id.rv_downloaded_content_list);
        // The rows were added straight to the session list, so the adapter is told of the change
        // by hand.
        list.getAdapter().notifyDataSetChanged();
        row().performLongClick();
        View selectAll = activity.findViewById(R.id.iv_select_all);
        // all selected, one row unticked; then none selected, one row ticked
        for (boolean all : new boolean[] {true, false}) {
            selectAll.performClick();
            scrolledTo(list, 1).findViewById(R.id.cl_selected_item).performClick();
            scrolledTo(list, 39);
            scrolledTo(list, 0);
            // First pass: select all, then untick, leaves row 1 unselected. Second pass: the click
            // clears all, then a tick leaves it selected. Either way the flag must survive the
            // scroll.
            assertEquals(!all, plans.get(1).isSelected());
        }
        // select all, leave the mode, start it again on the first row: only that row is selected
        selectAll.performClick();
        scrolledTo(list, 0);
        // Closing must clear the flags of every plan, including rows not on screen; if it did not,
        // the count below would reach 40 instead of 1.
        activity.findViewById(R.id.iv_close_multi_selection).performClick();
        scrolledTo(list, 0).performLongClick();
        scrolledTo(list, 0);
        assertEquals(1, plans.stream().filter(LessonPlan::isSelected).count());
    }
}
