/*
 * These tests run the SCORM upload the way the system's sync framework would. Each test saves
 * Scorm records through ScormController, then sync() binds SyncService, calls startSync on its
 * ISyncAdapter binder and waits for onFinished. The checks read the backend's scorm-uploads.txt
 * log and the records ScormController still lists as unsynchronised. setUp must run its steps in
 * order: reset shared state, start the backend in a fresh folder, set the licence fields, and
 * fetch access tokens before any sync runs.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import app.api.ScormController;
import app.content.download.ScormControllerImpl;
import app.framework.sync.FrameworkSyncManager;

import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.service.AuthenticatorService;
import com.drabetec.bukiphone.services.service.SyncService;
import com.drabetec.bukiphone.services.util.BukiConstants;

import contentbackend.ContentBackend;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The SCORM upload as the sync framework runs it: through SyncService's sync adapter binder. */
@RunWith(RobolectricTestRunner.class)
public class ScormSyncAdapterTest {
    /**
     * Each test gets a new folder, so the backend's upload log starts out empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;
    /**
     * The backend's data folder, which uploads() reads scorm-uploads.txt from.
     */
    private File backendDir;
    private final ScormController scorms = new ScormControllerImpl();
    /**
     * The account passed to both startSync and getAuthToken.
     */
    private final Account account = new Account("Buki", "com.drabetec.bukiphone.account");

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        backendDir = tmp.newFolder();
        backend = TestSupport.startBackend(backendDir);
        TestSupport.behindLicence();
        // Sets the access token before any sync runs; the 412 test then overwrites it.
        new FrameworkSyncManager().fetchAccessTokens();
        // Clears the static adapter field so no adapter from an earlier test carries into this
        // one.
        SyncService.syncAdapter = null;
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void unsynchronisedRecordsUploadedAndMarked() throws Exception {
        save("lp1", "cmi.core.lesson_status=completed");
        save("lp2", "cmi.core.score.raw=80");
        assertFalse(sync().databaseError);
        // Each upload is logged as one line in the form id, user and data model joined by tabs, in
        // the order the records were saved.
        assertEquals(Arrays.asList("lp1\tali\tcmi.core.lesson_status=completed", "lp2\tali\tcmi.core.score.raw=80"),
                uploads());
        assertEquals(Integer.valueOf(1), scorms.getScorm("lp2").getIsSynchronized());
        // getAllScorm gives null, not an empty list, once no record is left unsynchronised.
        assertNull(scorms.getAllScorm());
    }

    @Test
    public void uploadRetriesWithRefreshedTokenAfter412() throws Exception {
        save("lp1", "cmi.core.lesson_status=completed");
        // The backend rejects this token, so the upload can only succeed if the adapter refreshes
        // its token and sends again.
        BukiConstants.ACCESS_TOKEN = "replaced";
        sync();
        assertEquals(1, uploads().size());
        assertNull(scorms.getAllScorm());
        // The token is left refreshed after the sync, not restored to the rejected value.
        assertNotEquals("replaced", BukiConstants.ACCESS_TOKEN);
    }

    @Test
    public void refusedRecordStaysUnsynchronisedAndPassesEnd() throws Exception {
        save("lp1", "cmi.core.lesson_status=completed");
        save("lp2", ""); // the stand-in answers "false" to an empty data model
        sync();
        // The refused lp2 is the only record left pending, and the log holds only lp1's line.
        List<Scorm> left = scorms.getAllScorm();
        assertEquals(1, left.size());
        assertEquals("lp2", left.get(0).getScormId());
        assertEquals(1, uploads().size());
    }

    @Test
    public void recordWithoutJsonDataFailsSoTheNextPassUploadsTheRest() throws Exception {
        Scorm scorm = new Scorm();
        scorm.setScormId("lp0");
        scorm.setScormUser("ali");
        // An empty string is not JSON, so this record has no data model to upload.
        scorm.setScormData(""); // as the player screen stores it
        scorm.setLessonStatus("completed");
        scorm.setIsSynchronized(0);
        scorms.saveScorm(scorm);
        // With lp0 this makes 11 unsynchronised records: lp0 plus lp1 to lp10.
        for (int i = 1; i <= 10; i++) {
            save("lp" + i, "cmi.core.score.raw=" + i);
        }
        sync(); // a pass takes at most 10 records
        assertEquals(10, uploads().size());
        // Ten lines are logged and lp0 is still listed first among the unsynchronised records.
        assertEquals("lp0", scorms.getAllScorm().get(0).getScormId());
    }

    @Test
    public void unreadableDatabaseReportedInSyncResult() throws Exception {
        File db = RuntimeEnvironment.getApplication().getDatabasePath("buki.db");
        // A directory in place of the database file makes opening it fail, and the sync must
        // report that as databaseError.
        db.delete();
        db.mkdirs();
        assertTrue(sync().databaseError);
    }

    @Test
    public void authenticatorServiceBindsTheAccountAuthenticator() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        // A one-element array, so the anonymous callback can record the error code.
        int[] error = {0};
        authenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                error[0] = errorCode;
            }
        }, account, "token", new Bundle());
        // The authenticator reports token requests as unsupported through onError, not onResult.
        assertEquals(AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION, error[0]);
    }

    private void save(String id, String dataModel) {
        Scorm scorm = new Scorm();
        scorm.setScormId(id);
        scorm.setScormUser("ali");
        // The data model goes into the JSON unescaped, so save("lp1", "cmi.core.score.raw=80")
        // stores {"dataModel":"cmi.core.score.raw=80"}.
        scorm.setScormData("{\"dataModel\":\"" + dataModel + "\"}");
        scorm.setLessonStatus("completed");
        scorm.setIsSynchronized(0);
        scorms.saveScorm(scorm);
    }

    /** Binds SyncService and starts a sync as the system does; waits for its result. */
    private SyncResult sync() throws Exception {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(service.onBind(new Intent("android.content.SyncAdapter")));
        AtomicReference<SyncResult> result = new AtomicReference<>();
        // Makes startSync appear to come from the system uid, as calls from the sync framework do.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result.set(syncResult);
            }
        }, BukiConstants.AUTHORITY_BUKI, account, new Bundle());
        // waitFor idles the main looper until onFinished sets the result, and fails the test after
        // 20 seconds.
        TestSupport.waitFor("the sync to finish", () -> result.get() != null);
        return result.get();
    }

    private List<String> uploads() throws Exception {
        File file = new File(backendDir, "scorm-uploads.txt");
        // No log file means the backend received no uploads.
        return file.exists() ? Files.readAllLines(file.toPath()) : List.of();
    }
}
