/*
 * Tests the player screen as it opens from a tap on the first row of the lesson plan list. setUp
 * installs a curriculum, a downloaded plan and a player framework, presses play on the list and
 * builds PlayActivity from the intent the list started. The player's web view is inspected through
 * its shadow, and player console output is simulated by feeding messages to its chrome client,
 * which is how completion is reported. The tests cover the carousel and recording completion only
 * once, a tap after the bottom sheet has collapsed, and that a destroyed screen can be
 * garbage-collected.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.content.download.ScormControllerImpl;
import app.database.ContentDatabaseHelper;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.util.BukiConstants;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

/** Job 15: the player screen, as a play from the lesson plan list opens it. */
@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    /**
     * Every object's URL starts with this prefix followed by the object's folder, such as
     * "c1/1/index.html".
     */
    private static final String CONTAINER = "http://localhost:8091/container.html?params=RICHBOOKEXPORT/lp1/";
    private ActivityController<PlayActivity> controller;
    private PlayActivity play;
    private XWalkView webView;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.behindLicence();
        // The known user key must be set before the list opens, since Scorm records are tied to
        // that user.
        LessonSession.setUserKey(TestSupport.KNOWN_TC);
        TestSupport.installCurriculum();
        TestSupport.downloadedPlan();
        // Writes the player framework into the player folder; without it the player has nothing to
        // serve.
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 3);
        LessonPlanActivity list = TestSupport.openPlanList();
        TestSupport.row(list.findViewById(R.id.playableList), 0).findViewById(R.id.playLayout).performClick();
        TestSupport.waitFor("player", () -> shadowOf(list).peekNextStartedActivity() != null);
        controller = Robolectric.buildActivity(PlayActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        play = controller.get();
        webView = play.findViewById(R.id.playChromium);
    }

    /** The carousel page of the object at position, once the pager has laid out its pages. */
    private View page(int position) {
        // Called only for its side effect of laying out the pager; the returned row is discarded.
        TestSupport.row(play.findViewById(R.id.activity_main_view_pager), 0);
        for (Fragment fragment : play.getSupportFragmentManager().getFragments()) {
            // Pages whose view has not been created yet are skipped, and a page is matched by the
            // "position" argument it was created with.
            if (fragment.getView() != null && fragment.getArguments().getInt("position") == position) {
                return fragment.getView();
            }
        }
        // Reached when no laid-out page has that position, such as a position beyond the two
        // objects.
        throw new AssertionError("no carousel page " + position);
    }

    /**
     * Delivers a log message to the chrome client exactly as the page's console output would reach
     * it.
     */
    private void console(String message) {
        shadowOf(webView).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage(message, "container.html", 1, ConsoleMessage.MessageLevel.LOG));
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void carouselPlaysObjectsAndCompletionIsRecordedOnce() throws Exception {
        assertEquals(CONTAINER + "c1/1/index.html&lang=tr", lastUrl());
        assertEquals(2, ((ViewPager) play.findViewById(R.id.activity_main_view_pager)).getAdapter().getCount());
        assertEquals("Kırmızı", ((TextView) page(0).findViewById(R.id.item_text)).getText().toString());
        assertEquals("Mavi", ((TextView) page(1).findViewById(R.id.item_text)).getText().toString());

        page(1).findViewById(R.id.playLayout).performClick();
        assertEquals(CONTAINER + "c2/1/index.html", lastUrl());
        // The object id of the one playing is kept in the static PlayActivity.objectId.
        assertEquals("p2", PlayActivity.objectId);
        // Finishing the second object marks only that playable completed, and the plan gets no
        // Scorm row while the first is unfinished.
        console("LMSFinish: success");
        List<Playable> playables = LessonSession.getCurrentLessonPlan().getPlayables();
        assertEquals("completed", playables.get(1).getScormStatus());
        assertEquals("", playables.get(0).getScormStatus());
        assertNull(new ScormControllerImpl().getScorm(TestSupport.PLAN_ID));

        page(0).findViewById(R.id.playLayout).performClick();
        assertEquals(CONTAINER + "c1/1/index.html&lang=tr", lastUrl());
        // The second "LMSFinish: success" for the same object must not add another row: the count
        // below stays at one.
        console("LMSFinish: success");
        console("LMSFinish: success");
        assertEquals("completed", new ScormControllerImpl().getScorm(TestSupport.PLAN_ID).getLessonStatus());
        assertEquals(1, DatabaseUtils.queryNumEntries(
                new ContentDatabaseHelper(App.getAppContext()).getReadableDatabase(), "Scorm"));

        // A file in the temp download folder must be removed once the player is destroyed.
        File temp = TestSupport.root(BukiConstants.TEMP_DOWNLOAD_PATH + "audio.mp3");
        TestSupport.write(temp, new byte[1]);
        // Back is handled by the screen (true is returned) and finishes it.
        assertTrue(play.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(play.isFinishing());
        controller.pause().stop().destroy();
        assertFalse(temp.exists());
        // On destroy the web view is pointed at about:blank.
        assertEquals("about:blank", lastUrl());
    }

    /** A tap collapses the sheet; the timer then finds it collapsed, and so does the next tap. */
    @Test
    public void tapAfterSheetCollapsedPlaysObject() {
        page(0).findViewById(R.id.playLayout).performClick();
        // Six seconds lets the timer started by the first tap run after the sheet has collapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        page(1).findViewById(R.id.playLayout).performClick();
        // The second tap must still load its object even though both the tap and the timer found
        // the sheet collapsed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CONTAINER + "c2/1/index.html", lastUrl());
    }

    /** A destroyed player screen is not kept alive by its carousel pages. */
    @Test
    public void destroyedPlayerScreenIsFreed() throws Exception {
        // Lays out the pages first, so the fragments that might hold the activity really exist.
        page(0);
        WeakReference<PlayActivity> destroyed = new WeakReference<>(play);
        controller.pause().stop().destroy();
        // Dropping the test's own strong references leaves only the weak reference, so anything
        // still keeping the screen alive can only be the app's own code.
        controller = null;
        play = null;
        webView = null;
        // Runs the delayed main-thread work, such as the six-second timer, so pending callbacks no
        // longer hold the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Up to 50 rounds of GC with 20 ms pauses, about one second in all, stopping as soon as
        // the screen has been collected.
        for (int i = 0; i < 50 && destroyed.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(destroyed.get());
    }
}
