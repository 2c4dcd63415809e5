/*
 * Robolectric tests of the data layer against the curriculum that TestSupport installs before each
 * test. They cover curriculum nodes and playables read through CurriculumRepositoryImpl, download
 * records kept by ContentDao, and Scorm records handled through ScormControllerImpl. Tests also
 * check how failures behave: a database that cannot be opened, a recreated table, and a curriculum
 * file without tables. The private save helper writes Scorm rows with the same user and empty
 * data.
 */
package app.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import app.api.ScormController;
import app.content.download.ContentDownloadCtrl;
import app.content.download.CurriculumRepositoryImpl;
import app.content.download.ScormControllerImpl;
import app.database.ContentDatabaseHelper;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.CurriculumNode;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.cache.CacheUtil;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * JUnit makes a new test instance per test method, so these controllers are fresh for each
     * test.
     */
    private final ScormController scorms = new ScormControllerImpl();
    private final CurriculumRepositoryImpl curriculum = new CurriculumRepositoryImpl();

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.installCurriculum();
    }

    @Test
    public void curriculumAsTheHomeAndLessonPlanScreensLoadIt() {
        // the plan's completion record, as the player screen stores it
        save(TestSupport.PLAN_ID, "completed", null);
        // The top node's children come back in TestSupport.TOPICS order, and the one at index 6
        // holds the lesson plan.
        List<CurriculumNode> nodes = curriculum.getCurriculumNodes(TestSupport.GRADE, BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID);
        assertEquals(Arrays.asList(TestSupport.TOPICS), nodes.stream().map(CurriculumNode::getName).collect(Collectors.toList()));

        CurriculumNode colours = nodes.get(6);
        // Counts and status roll up from the plan. The colours topic reports the plan's two
        // objects and its completed status, while a topic with no objects reports 0 and an empty
        // status, not null.
        assertEquals(2, colours.getObjectCount());
        assertEquals("completed", colours.getScormStatus());
        CurriculumNode plan = colours.getChildNodes().get(0);
        assertEquals(TestSupport.PLAN_ID, plan.getLessonPlanFk());
        assertEquals(2, plan.getObjectCount());
        assertEquals("completed", plan.getScormStatus());
        assertEquals(0, nodes.get(0).getObjectCount());
        assertEquals("", nodes.get(0).getScormStatus());

        // The playables come back in this order with item numbers such as c1, and none is
        // downloaded while no content row or files exist.
        List<Playable> playables = curriculum.getPlayables(TestSupport.GRADE, TestSupport.PLAN_ID);
        assertEquals(Arrays.asList("Kırmızı", "Mavi"), playables.stream().map(Playable::getTitle).collect(Collectors.toList()));
        assertEquals("c1", playables.get(0).getItemNum());
        assertFalse(playables.get(0).isDownloaded());
    }

    @Test
    public void contentVersionsDecideWhatCountsAsDownloaded() throws Exception {
        ContentDao contents = new ContentDao(new ContentDatabaseHelper(RuntimeEnvironment.getApplication()));
        Playable p1 = curriculum.getPlayables(TestSupport.GRADE, TestSupport.PLAN_ID).get(0);
        // savePlayable stores p1 with its version 1. p2 was never saved and so reads as version 0.
        new ContentDownloadCtrl().savePlayable(p1);
        assertEquals(1, contents.getVersion("p1"));
        assertEquals(0, contents.getVersion("p2"));
        assertFalse(contents.isDownloaded("p1", 1)); // no files yet

        // Once the learning object's files exist under the plan's repository folder, isDownloaded
        // is true, but only for the stored version; asking for version 2 still gives false.
        TestSupport.writeLearningObject(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID), "c1", "<html/>");
        assertTrue(contents.isDownloaded("p1", 1));
        assertFalse(contents.isDownloaded("p1", 2));

        // a newer stored version updates the row, and the catalogue entry adopts it
        p1.setVersion(2);
        new ContentDownloadCtrl().savePlayable(p1);
        assertEquals(2, contents.getVersion("p1"));
        // Clearing the cache makes getPlayables read again, so the first playable takes the stored
        // version 2 and its downloaded state while the second stays not downloaded.
        CacheUtil.clearAllCache();
        List<Playable> playables = curriculum.getPlayables(TestSupport.GRADE, TestSupport.PLAN_ID);
        assertTrue(playables.get(0).isDownloaded());
        assertEquals(2, playables.get(0).getVersion());
        assertFalse(playables.get(1).isDownloaded());
    }

    @Test
    public void scormRecordsFoundMarkedAndLimited() {
        // With no Scorm rows, getAllScorm returns null rather than an empty list.
        assertNull(scorms.getAllScorm());
        for (int i = 0; i < 12; i++) {
            // s0 is saved completed and s1 to s11 incomplete, all with the synchronised flag 0.
            save("s" + i, i == 0 ? "completed" : "incomplete", 0);
        }
        // hasScorm is true for the completed s0 and false for the incomplete s1, so it does not
        // just test whether a row exists.
        assertTrue(scorms.hasScorm("s0"));
        assertFalse(scorms.hasScorm("s1"));
        List<Scorm> unsynchronised = scorms.getAllScorm();
        // Twelve unsynchronised rows are stored, but getAllScorm returns 10 of them.
        assertEquals(10, unsynchronised.size());

        Scorm first = unsynchronised.get(0);
        first.setIsSynchronized(1);
        // After updateScorm the stored row carries the new flag, while user and update date keep
        // their earlier values.
        scorms.updateScorm(first);
        Scorm stored = scorms.getScorm(first.getScormId());
        assertEquals(Integer.valueOf(1), stored.getIsSynchronized());
        assertEquals("ali", stored.getScormUser());
        assertEquals(first.getUpdateDate(), stored.getUpdateDate());
    }

    @Test
    public void downloadedContentOfVersionZeroUpdatedAndTableRecreated() {
        ContentDatabaseHelper helper = new ContentDatabaseHelper(RuntimeEnvironment.getApplication());
        ContentDao contents = new ContentDao(helper);
        Playable p1 = new Playable();
        p1.setId("p1");
        p1.setItemNum("c1");
        contents.save(p1); // a widget info without a version
        // A second save with version 1 updates the existing row from version 0 to 1 instead of
        // adding one.
        p1.setVersion(1);
        contents.save(p1);
        assertEquals(1, contents.getVersion("p1"));

        // an upgrade of the content database: drop, then create
        SQLiteDatabase db = helper.getWritableDatabase();
        // The drop and create run on the helper's own database, leaving the table empty, so
        // getVersion falls back to 0 for p1.
        db.execSQL(Playable.DOWNLOADED_DB_DROP_SCRIPT);
        db.execSQL(Playable.DOWNLOADED_DB_CREATE_SCRIPT);
        db.close();
        assertEquals(0, contents.getVersion("p1"));
    }

    @Test
    public void failedCurriculumLoadsNotCachedAndDatabaseClosed() {
        // the content database cannot be opened, so each child's Scorm lookup fails
        File contentDb = RuntimeEnvironment.getApplication().getDatabasePath("buki.db");
        // A directory in place of the database file makes opening it fail, and the curriculum load
        // then gives an empty list.
        contentDb.delete();
        contentDb.mkdirs();
        assertTrue(curriculum.getCurriculumNodes(TestSupport.GRADE, BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID).isEmpty());
        // Once the directory is removed, the next load works again, so the empty result was not
        // cached. The colours topic has its one child back, with an empty status because no Scorm
        // row exists.
        contentDb.delete();
        List<CurriculumNode> nodes = curriculum.getCurriculumNodes(TestSupport.GRADE, BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID);
        assertEquals(1, nodes.get(6).getChildNodes().size());
        assertEquals("", nodes.get(6).getScormStatus());

        // a load served from the cache closes the database its DAO opened
        CurriculumDao dao = new CurriculumDao(TestSupport.GRADE + ".db");
        // The private database field is read by reflection, as the DAO exposes no open state.
        dao.getNodes(BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID);
        assertFalse(((SQLiteDatabase) ReflectionHelpers.getField(dao, "database")).isOpen());

        // a curriculum file without tables
        File file = TestSupport.root(BukiConstants.CURRICULUM_DB_PATH + TestSupport.GRADE + ".db");
        // An empty SQLite file replaces the grade's curriculum and the cache is cleared.
        // getCurriculumNodes then gives an empty list, while getPlayables lets the SQLiteException
        // for the missing table through.
        file.delete();
        SQLiteDatabase.openOrCreateDatabase(file, null).close();
        CacheUtil.clearAllCache();
        assertTrue(curriculum.getCurriculumNodes(TestSupport.GRADE, BukiConstants.CONTENT_CURRICULUM_TOPNODE_ID).isEmpty());
        try {
            curriculum.getPlayables(TestSupport.GRADE, TestSupport.PLAN_ID);
            fail();
        } catch (SQLiteException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no such table"));
        }
    }

    /**
     * Writes one Scorm row. A null synchronised value is passed on as given, as the first test
     * does for the plan's record.
     */
    private void save(String id, String status, Integer synchronised) {
        Scorm scorm = new Scorm();
        scorm.setScormId(id);
        scorm.setScormUser("ali");
        scorm.setScormData("");
        scorm.setLessonStatus(status);
        scorm.setIsSynchronized(synchronised);
        scorms.saveScorm(scorm);
    }
}
