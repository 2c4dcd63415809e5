/*
 * Exercises the home screen in the state the splash leaves it: a curriculum database, one
 * completed Scorm record for "p0", and curriculum nodes loaded into LessonSession before
 * MainActivity is built. complete writes a completed Scorm record through ScormControllerImpl, and
 * these records decide which topic marks are visible. The tests follow a topic tap to the lesson
 * plan list and back, the disk icon to disk management, and a plan without playables being left
 * out of the list. A last test checks that destroying the home screen while a clip runs opens
 * nothing. The two text helpers read a TextView's text from either an activity or a row view.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.content.download.CurriculumRepositoryImpl;
import app.content.download.ScormControllerImpl;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity main;

    /** The state the splash leaves: a curriculum DB behind the licence, its nodes in LessonSession. */
    @Before
    public void setUp() {
        // reset must come before installCurriculum and the Scorm write, so each test starts from
        // the same files and database.
        TestSupport.reset();
        TestSupport.behindLicence();
        TestSupport.installCurriculum();
        complete("p0");
        // The nodes are taken for the first grade level under the curriculum top node, the same
        // list the splash stores.
        LessonSession.setCurriculumNodes(new CurriculumRepositoryImpl()
                .getCurriculumNodes(BukiConstants.GRADE_LEVELS[0], BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Job 11: marks of completed topics; a topic plays its clip, then lists its plans; RESULT_OK recomputes the marks. */
    @Test
    public void topicPlaysClipThenListsItsLessonPlans() {
        // Initially only the topic with a completed plan shows its mark.
        assertEquals(View.VISIBLE, main.findViewById(R.id.boyutMiktarScormIcon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.renklerScormIcon).getVisibility());

        // The topic buttons are found by view tag; "6" is the Renkler topic, as the header title
        // asserted below shows.
        main.getWindow().getDecorView().findViewWithTag("6").performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_overlay).getVisibility());
        TestSupport.waitFor("lesson plan screen", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LessonPlanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("Renkler", started.intent.getStringExtra("header_title"));
        TestSupport.waitFor("overlay hidden", () -> main.findViewById(R.id.main_overlay).getVisibility() == View.GONE);

        // The plan screen is built from the exact intent the home screen started, so its extras,
        // such as header_title, are the ones under test.
        LessonPlanActivity plans = Robolectric.buildActivity(LessonPlanActivity.class, started.intent).setup().get();
        assertEquals("Renkler", text(plans, R.id.playable_list_header_title));
        View row = ((ListView) plans.findViewById(R.id.playableList)).getChildAt(0);
        assertEquals("Renkler", text(row, R.id.learningObjectTitle));
        assertEquals("2", text(row, R.id.playableCount));
        // The row's count and size come from the installed curriculum, which has two playables for
        // this plan.
        assertEquals("2.00 MB", text(row, R.id.lessonPlanSize));

        complete(TestSupport.PLAN_ID);
        plans.onBackPressed();
        // The two screens are built separately, so the plan screen's result is handed to the home
        // screen by hand, which calls its onActivityResult.
        shadowOf(main).receiveResult(started.intent, shadowOf(plans).getResultCode(), null);
        assertEquals(Activity.RESULT_OK, shadowOf(plans).getResultCode());
        // After the result the marks are worked out again: PLAN_ID is now completed, so renkler
        // shows while sayilar stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.renklerScormIcon).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.sayilarScormIcon).getVisibility());
    }

    /** Job 12: the disk icon lists the plans found in the repository folder and opens disk management. */
    @Test
    public void diskIconListsDownloadedPlans() throws Exception {
        // A learning object under the repository folder named after PLAN_ID is what makes that
        // plan count as downloaded.
        TestSupport.writeLearningObject(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID), "c1", "<html></html>");

        main.findViewById(R.id.iv_disk_management).performClick();
        TestSupport.waitFor("disk management", () -> shadowOf(main).peekNextStartedActivity() != null);

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DiskManagementActivity.class.getName(), next.getComponent().getClassName());
        // The scan stores the plans it found in LessonSession before disk management starts, and
        // that list is what DiskManagementActivity later shows.
        List<LessonPlan> found = LessonSession.getLessonPlans();
        assertEquals(1, found.size());
        assertEquals(TestSupport.PLAN_ID, found.get(0).getId());
        assertEquals("Renkler", found.get(0).getTitle());
        assertEquals(2, found.get(0).getObjectCount());
        assertTrue(found.get(0).isDownloaded());
        DiskManagementActivity disk = Robolectric.buildActivity(DiskManagementActivity.class, next).setup().get();
        // The disk screen lists exactly the one downloaded plan found by the scan.
        assertEquals(1, ((RecyclerView) disk.findViewById(R.id.rv_downloaded_content_list)).getAdapter().getItemCount());
    }

    /**
     * Saves the Scorm row with isSynchronized 0 for the known user, so the home screen treats the
     * plan as completed.
     */
    private static void complete(String planId) {
        Scorm scorm = new Scorm();
        scorm.setScormId(planId);
        scorm.setScormUser(TestSupport.KNOWN_TC);
        scorm.setScormData("{}");
        scorm.setLessonStatus("completed");
        scorm.setIsSynchronized(0);
        new ScormControllerImpl().saveScorm(scorm);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A plan of the topic without playables is left out; the topic's other plans are listed. */
    @Test
    public void planWithoutPlayablesIsLeftOut() {
        // Writes straight into the grade's curriculum database file under the test root, outside
        // the app's repository classes.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(TestSupport.root(BukiConstants.CURRICULUM_DB_PATH
                + BukiConstants.GRADE_LEVELS[0] + ".db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Adds a unit u6b under topic t6 and a plan p6b under it, with no playables attached to
        // p6b.
        db.execSQL("INSERT INTO CM_CURRICULUM VALUES ('u6b', 's', 'Boş', 't6', -1, '1', 0, ',1,t6,u6b,')");
        db.execSQL("INSERT INTO CM_CURRICULUM VALUES ('p6b', 's', 'Plan', 'u6b', 0, '1', 0, ',1,t6,u6b,p6b,')");
        db.close();
        // Cached curriculum lists would otherwise hide the rows just inserted.
        CacheUtil.clearAllCache();

        ListView list = TestSupport.openPlanList().findViewById(R.id.playableList);
        // Only the existing Renkler plan remains; p6b is dropped because it has no playables.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Renkler", ((LessonPlan) list.getAdapter().getItem(0)).getTitle());
    }

    /** The clip of a home screen destroyed while it plays is released: no plan list opens from it. */
    @Test
    public void clipOfDestroyedHomeScreenOpensNothing() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getWindow().getDecorView().findViewWithTag("6").performClick();
        // The screen is destroyed while the clip started by the tap is still running.
        controller.pause().stop().destroy();
        // Waits up to ten seconds for each thread with this name to end before checking results.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("player-stand-in")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // SERIAL_EXECUTOR runs tasks one at a time in order, so once this task has run, every
        // AsyncTask queued before it has finished too.
        CountDownLatch tasksDone = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(tasksDone::countDown);
        assertTrue(tasksDone.await(10, TimeUnit.SECONDS));
        // Runs the main-thread callbacks those tasks posted, so a late attempt to open the plan
        // list would already show below.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).peekNextStartedActivityForResult());
    }
}
