/*
 * Robolectric tests of FrameworkSyncManager's steps against a local ContentBackend, which runs
 * from a temporary folder and is stopped after each test. Each test calls one step and checks what
 * the chain left behind: the licence file, the tokens in BukiConstants, each grade's curriculum
 * database compared byte for byte with the backend's copy, and the framework files in the player
 * folder. Tests set static BukiConstants fields such as tokens, DEVICE_KEY and IS_ONLINE directly
 * to steer the chain.
 */
package app.framework.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.util.BukiConstants;

import contentbackend.ContentBackend;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The sync chain as SplashActivity's background task runs it: licence, device, tokens, curriculum
 * per grade, framework. The controllers use synchronous clients, so each call has finished its
 * whole chain when it returns.
 */
@RunWith(RobolectricTestRunner.class)
public class FrameworkSyncManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;
    private File backendDir;
    private final FrameworkSyncManager sync = new FrameworkSyncManager();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        backendDir = tmp.newFolder();
        backend = TestSupport.startBackend(backendDir);
        // behind the licence: with the client credentials set, a chain past a refusal would go on
        TestSupport.behindLicence();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void refusedLicenceStopsTheChain() {
        // The backend refuses the licence, and the log shows its 403 status. No licence file, no
        // access token and no grade 0 database follow, so the chain stopped at its first step.
        sync.ensureLicense();
        assertTrue(ShadowLog.getLogsForTag(FrameworkSyncManager.class.getName()).stream()
                .anyMatch(log -> log.msg.contains("(403)")));
        assertFalse(TestSupport.root(BukiConstants.LICENSE_KEY_FILE_NAME).exists());
        assertNull(BukiConstants.ACCESS_TOKEN);
        assertFalse(curriculumDb(0).exists());
    }

    @Test
    public void verifiedDeviceFetchesTokensAndSyncsContent() throws Exception {
        // With DEVICE_KEY cleared, verifyDevice must produce a key again, and a key of 16
        // characters is expected.
        BukiConstants.DEVICE_KEY = null;
        sync.verifyDevice();
        assertEquals(16, BukiConstants.DEVICE_KEY.length());
        assertTrue(BukiConstants.ACCESS_TOKEN != null && BukiConstants.REFRESH_TOKEN != null);
        assertCurriculumAsServed();
        // A framework head file of version 3 in the player folder shows the chain ran on to its
        // last step.
        assertTrue(playerFile("WIDGETFRAMEWORK/3_head.sco").exists());
    }

    @Test
    public void curriculumDownloadedWhenAbsentOrChangedAndKeptWhenChecksumMatches() throws Exception {
        // Grade 1 starts with bytes that differ from the served database and grade 0 with no file,
        // yet both end equal to the served files.
        TestSupport.write(curriculumDb(1), "an older database".getBytes());
        sync.fetchAccessTokens();
        assertCurriculumAsServed();

        // The set modification time survives a second downloadCurriculum, so a file whose checksum
        // matches is not rewritten.
        curriculumDb(0).setLastModified(1000);
        sync.downloadCurriculum(0);
        assertEquals(1000, curriculumDb(0).lastModified());
    }

    @Test
    public void newerFrameworkReplacesThePlayerFolder() throws Exception {
        // With the curriculum already as served, only the framework step has work: local version 2
        // against the served version 3.
        installServedCurriculum();
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 2);
        sync.fetchAccessTokens();
        assertTrue(TestSupport.read(playerFile("version.json")).contains("\"WidgetFrameworkVersion\":\"3\""));
        assertTrue(playerFile("QAFRAMEWORK/3_data.sco").exists());
        // The version 2 data file is gone, so the player folder was replaced, not merged.
        assertFalse(playerFile("QAFRAMEWORK/2_data.sco").exists());
    }

    @Test
    public void frameworkKeptWhenCurrentOrOffline() throws Exception {
        installServedCurriculum();
        File player = TestSupport.root(BukiConstants.PLAYER_PATH);
        TestSupport.writeFramework(player, 3);
        // The framework never contains this marker, so its presence shows whether the folder was
        // replaced.
        File marker = playerFile("keep.txt");
        TestSupport.write(marker, new byte[] {1});
        sync.fetchAccessTokens();
        // Local version 3 equals the served one, so the folder and the marker are kept.
        assertTrue(marker.exists());

        // offline only the local files are checked, even with a token and a newer server version
        TestSupport.writeFramework(player, 2);
        // With local version 2 written back, the marker and the version 2 json still being there
        // show that nothing was downloaded.
        BukiConstants.IS_ONLINE = false;
        sync.downloadCurriculum(0);
        assertTrue(marker.exists());
        assertTrue(TestSupport.read(playerFile("version.json")).contains("\"WidgetFrameworkVersion\":\"2\""));
    }

    @Test
    public void downloadRetriesWithRefreshedTokenAfter412() throws Exception {
        // A first full run gives valid tokens, and the refresh token is kept for the second
        // attempt.
        sync.fetchAccessTokens();
        String refreshToken = BukiConstants.REFRESH_TOKEN;
        curriculumDb(0).delete();

        // the stand-in answers 412 for a token it replaced; a refresh it refuses ends the chain
        BukiConstants.ACCESS_TOKEN = "replaced";
        BukiConstants.REFRESH_TOKEN = "unknown";
        sync.downloadCurriculum(0);
        // No curriculum file appears once the refresh is refused.
        assertFalse(curriculumDb(0).exists());

        // With the real refresh token back, the 412 leads to a refresh that replaces both tokens,
        // and the download is tried again and writes the file.
        BukiConstants.REFRESH_TOKEN = refreshToken;
        sync.downloadCurriculum(0);
        assertTrue(curriculumDb(0).exists());
        assertNotEquals("replaced", BukiConstants.ACCESS_TOKEN);
        assertNotEquals(refreshToken, BukiConstants.REFRESH_TOKEN);
    }

    /**
     * Local path of a grade's curriculum database under the app root, named by
     * BukiConstants.GRADE_LEVELS.
     */
    private static File curriculumDb(int grade) {
        return TestSupport.root(BukiConstants.CURRICULUM_DB_PATH + BukiConstants.GRADE_LEVELS[grade] + ".db");
    }

    private static File playerFile(String relative) {
        return TestSupport.root(BukiConstants.PLAYER_PATH + BukiConstants.FRAMEWORK_PATH + relative);
    }

    /**
     * The backend's copy of the same grade's database in its folder.
     */
    private File servedDb(int grade) {
        return new File(backendDir, "curriculum/" + BukiConstants.GRADE_LEVELS[grade] + ".db");
    }

    /**
     * Copies every served database into place so that the curriculum step finds nothing to change.
     */
    private void installServedCurriculum() throws Exception {
        for (int grade = 0; grade < BukiConstants.GRADE_LEVELS.length; grade++) {
            TestSupport.write(curriculumDb(grade), Files.readAllBytes(servedDb(grade).toPath()));
        }
    }

    private void assertCurriculumAsServed() throws Exception {
        for (int grade = 0; grade < BukiConstants.GRADE_LEVELS.length; grade++) {
            assertArrayEquals(Files.readAllBytes(servedDb(grade).toPath()), Files.readAllBytes(curriculumDb(grade).toPath()));
        }
    }
}
