/*
 * Exercises the lesson plan list against a local content backend that each test starts over its
 * own temporary folder. The cases cover downloading and unpacking a plan, refreshing an expired
 * token, cancelling, offline and failed downloads, a missing plan list, playing, recreation,
 * package lookup failures and row binding. Tokens and the online flag are static fields in
 * BukiConstants, which the tests set directly to steer each case. Where a test needs replies the
 * backend cannot give, it stops the backend and binds its own HttpServer on loopback port 8092.
 * Asynchronous work is awaited with TestSupport.waitFor, or with stepUntil and settle, which run
 * the main looper's tasks by hand.
 */
package com.drabetec.bukiphone.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.content.download.ContentDownloadCtrl;
import app.data.dao.ContentDao;
import app.database.ContentDatabaseHelper;
import app.lesson.LessonSession;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.TestSupport;
import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.LessonPlan;
import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import com.sun.net.httpserver.HttpServer;

import contentbackend.ContentBackend;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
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

/** Jobs 13 (lesson plan list) and 14 (playing a plan). */
@RunWith(RobolectricTestRunner.class)
public class LessonPlanActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ContentBackend backend;
    private File backendData;
    private LessonPlanActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        TestSupport.behindLicence();
        TestSupport.installCurriculum();
        backendData = tmp.newFolder();
        // backendData is kept so a test can change what the backend serves, as deleting its
        // lessonplans folder does.
        backend = TestSupport.startBackend(backendData);
    }

    @After
    public void tearDown() {
        // Stopped after each test so the next one can start its own backend.
        backend.stop();
    }

    /** The content access token, as the app gets it behind the licence. */
    private void fetchAccessToken() {
        // On success, both tokens are copied into the static fields that later requests read. A
        // failure reply fails the test from inside the callback.
        HashMap<String, String> params = new HashMap<>();
        params.put("clientId", BukiConstants.CLIENT_ID);
        params.put("clientSecret", BukiConstants.CLIENT_SECRET);
        new ContentDownloadCtrl().fetchOAuthCredentials(params, new ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                BukiConstants.ACCESS_TOKEN = response.optString("access_token");
                BukiConstants.REFRESH_TOKEN = response.optString("refresh_token");
            }

            @Override
            public void onFailure(int statusCode, String message) {
                fail(message);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
    }

    /**
     * Row 0 of the plan list, which holds the plan titled "Renkler" in these tests.
     */
    private View row() {
        return TestSupport.row(activity.findViewById(R.id.playableList), 0);
    }

    /**
     * The row is looked up again on each call, so the check sees the view the list currently
     * shows.
     */
    private int shown(int id) {
        return row().findViewById(id).getVisibility();
    }

    /**
     * Reads the latest dialog's text through the platform's standard message view id.
     */
    private String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The resource id the header drawable was created from, so the icon can be compared with an
     * R.drawable constant.
     */
    private int headerIcon() {
        return shadowOf(((ImageView) activity.findViewById(R.id.playable_list_header_icon)).getDrawable()).getCreatedFromResId();
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static void stepUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20 second deadline. When the looper is idle, a 5 ms sleep gives background threads
        // time to post work. Otherwise exactly one task runs, so the condition is checked between
        // tasks and short-lived states such as the first progress value are not stepped over.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
    }

    @Test
    public void downloadUnpacksRecordsVersionsAndDeleteRemoves() throws Exception {
        fetchAccessToken();
        activity = TestSupport.openPlanList();
        // Before download, the header and row show the plan, the download button is visible and
        // the play layout is hidden.
        assertEquals("Renkler", ((TextView) activity.findViewById(R.id.playable_list_header_title)).getText().toString());
        assertEquals(R.drawable.header_renkler, headerIcon());
        assertEquals("Renkler", ((TextView) row().findViewById(R.id.learningObjectTitle)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.downloadLearningObjectButton));
        assertEquals(View.GONE, shown(R.id.playLayout));

        View row = row();
        row.findViewById(R.id.downloadLearningObjectButton).performClick();
        // The progress bar must appear at once on click, before any data has arrived.
        assertEquals(View.VISIBLE, row.findViewById(R.id.downloadObjectProgressBar).getVisibility());
        // The delete button showing marks a finished download.
        stepUntil("download", () -> row.findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, shown(R.id.playLayout));
        assertEquals(View.GONE, shown(R.id.downloadObjectProgressBar));
        File plan = TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID);
        // The archive is unpacked into the plan folder, one folder per content and version such as
        // c2/1, and the temporary zip is removed afterwards.
        assertTrue(new File(plan, "c2/1/c2_data.sco").isFile());
        assertFalse(TestSupport.root(BukiConstants.TEMP_DOWNLOAD_PATH + TestSupport.PLAN_ID + ".zip").exists());
        ContentDao contentDao = new ContentDao(new ContentDatabaseHelper(App.getAppContext()));
        // Both objects' versions are recorded as 1 in the content database.
        assertEquals(1, contentDao.getVersion("p1"));
        assertEquals(1, contentDao.getVersion("p2"));

        row().findViewById(R.id.btn_delete).performClick();
        // The plan folder remains while the confirmation dialog is open; only the positive button
        // deletes it, and the row then offers download again.
        assertTrue(plan.isDirectory());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("delete", () -> !plan.exists());
        assertEquals(View.VISIBLE, shown(R.id.downloadLearningObjectButton));
        assertEquals(View.GONE, shown(R.id.btn_delete));
    }

    @Test
    public void downloadWithExpiredTokenRefreshesItAndCompletes() throws Exception {
        fetchAccessToken();
        activity = TestSupport.openPlanList();
        // The token is spoiled only after the list is open, so the download itself meets the stale
        // token. It must still complete, and the field must end up holding a different token.
        BukiConstants.ACCESS_TOKEN = "expired";
        View row = row();
        row.findViewById(R.id.downloadLearningObjectButton).performClick();
        stepUntil("download", () -> row.findViewById(R.id.btn_delete).getVisibility() == View.VISIBLE);
        assertTrue(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID + "/c2/1/c2_data.sco").isFile());
        assertFalse("expired".equals(BukiConstants.ACCESS_TOKEN));
    }

    @Test
    public void cancelStopsDownloadAndRemovesPartialFile() throws Exception {
        BukiConstants.ACCESS_TOKEN = "token";
        // The backend is stopped so this test's own server can bind the same address.
        backend.stop();
        // a backend that sends the first 1000 of 100000 bytes, then holds the answer
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8092), 0);
        CountDownLatch done = new CountDownLatch(1);
        server.createContext("/", exchange -> {
            // Declares 100000 bytes, sends 1000, then blocks. The client therefore sees 1000 /
            // 100000 = 1 % and shows "%1 " while the transfer is still open.
            exchange.sendResponseHeaders(200, 100000);
            exchange.getResponseBody().write(new byte[1000]);
            exchange.getResponseBody().flush();
            try {
                // Blocks until the finally block counts the latch down, or 20 seconds pass.
                done.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // the test ended
            }
            exchange.close();
        });
        // A cached pool lets the blocked handler hold one thread while further requests still get
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        try {
            activity = TestSupport.openPlanList();
            View row = row();
            row.findViewById(R.id.downloadLearningObjectButton).performClick();
            File partial = TestSupport.root(BukiConstants.TEMP_DOWNLOAD_PATH + TestSupport.PLAN_ID + ".zip");
            // stepUntil checks between single looper tasks, so the 1 % state is caught while the
            // transfer is held open.
            stepUntil("progress", () -> "%1 ".equals(((TextView) row.findViewById(R.id.percentage)).getText().toString()));
            assertEquals(View.VISIBLE, row.findViewById(R.id.cancelButton).getVisibility());
            // The temporary zip already holds the 1000 bytes, so data reaches disk as it arrives.
            assertEquals(1000, partial.length());

            // a touch that slides away is no click and cancels nothing
            row.findViewById(R.id.cancelButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            row.findViewById(R.id.cancelButton).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
            assertTrue(partial.exists());
            // A real click removes the partial zip at once; the row's reset is then awaited on the
            // looper.
            row.findViewById(R.id.cancelButton).performClick();
            assertFalse(partial.exists());
            stepUntil("row reset", () -> shown(R.id.downloadLearningObjectButton) == View.VISIBLE);
            assertEquals(View.GONE, shown(R.id.cancelButton));
            // Nothing was unpacked into the repository.
            assertFalse(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID).exists());
        } finally {
            // Releases the blocked handler before the server is stopped with no delay.
            done.countDown();
            server.stop(0);
        }
    }

    @Test
    public void downloadOfflineOrFailedWarnsAndKeepsDownloadButton() throws Exception {
        activity = TestSupport.openPlanList();
        // The online flag is read on click, so setting it false yields the internet warning
        // without any request, and no progress bar appears.
        BukiConstants.IS_ONLINE = false;
        row().findViewById(R.id.downloadLearningObjectButton).performClick();
        assertEquals(activity.getString(R.string.check_internet_connection), dialogMessage());
        assertEquals(View.GONE, shown(R.id.downloadObjectProgressBar));

        // the backend has no such plan
        BukiConstants.IS_ONLINE = true;
        fetchAccessToken();
        // Without the backend's lessonplans folder the plan is unknown to it, so the download ends
        // in the content error dialog.
        FileUtils.deleteDir(new File(backendData, "lessonplans"));
        row().findViewById(R.id.downloadLearningObjectButton).performClick();
        stepUntil("failure", () -> activity.getString(R.string.error_content_download).equals(dialogMessage()));
        // After the failure the plan's downloading flag is reset, the download button returns, the
        // overlay is hidden and no plan folder is left.
        assertFalse(((LessonPlan) ((ListView) activity.findViewById(R.id.playableList)).getAdapter().getItem(0)).isDownloading());
        assertEquals(View.VISIBLE, shown(R.id.downloadLearningObjectButton));
        assertEquals(View.GONE, activity.findViewById(R.id.lp_overlay).getVisibility());
        assertFalse(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID).exists());
    }

    @Test
    public void emptyPlanStackCleansAndShowsResetDialog() throws Exception {
        // A one-byte file in the temporary download folder, which the screen is expected to
        // delete.
        File file = TestSupport.root(BukiConstants.TEMP_DOWNLOAD_PATH + "x");
        TestSupport.write(file, new byte[1]);
        // The intent carries only the header title "Başka" and no plan. The screen is then
        // expected to show the could-not-load warning, delete the temporary file and use the
        // header_zitliklar icon.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LessonPlanActivity.class)
                .putExtra("header_title", "Başka");
        activity = Robolectric.buildActivity(LessonPlanActivity.class, intent).setup().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.warning_data_couldnt_be_loaded), dialogMessage());
        assertFalse(file.exists());
        assertEquals(R.drawable.header_zitliklar, headerIcon());
    }

    @Test
    public void playOpensPlayerOnFirstObjectOnlyWithFramework() throws Exception {
        TestSupport.downloadedPlan();
        activity = TestSupport.openPlanList();
        assertEquals(View.VISIBLE, shown(R.id.btn_delete));
        View overlay = activity.findViewById(R.id.lp_overlay);
        // Without the player framework, the overlay appears on click and is hidden again without
        // starting any activity.
        row().findViewById(R.id.playLayout).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        TestSupport.waitFor("clip without framework", () -> overlay.getVisibility() == View.GONE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once the framework is written, the same click starts the player on the plan's first
        // object, p1 at version 1.
        TestSupport.writeFramework(TestSupport.root(BukiConstants.PLAYER_PATH), 3);
        row().findViewById(R.id.playLayout).performClick();
        TestSupport.waitFor("player", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1", intent.getStringExtra("code"));
        assertEquals(1, intent.getIntExtra("objectVersion", 0));
        // The URI path contains the object id and its version, p1 and 1, followed by lang=tr.
        assertEquals("BASE_URL/VIT_LO/REPOSITORY/p1/1/index.html?lang=tr", intent.getStringExtra("objectUri"));
        assertEquals("p1", intent.getStringExtra("objectId"));
        assertEquals(TestSupport.PLAN_ID, intent.getStringExtra("lessonPlanId"));
        // Playing also makes this plan the session's current plan, with its two playables counted.
        assertEquals(TestSupport.PLAN_ID, LessonSession.getCurrentLessonPlan().getId());
        assertEquals(2, LessonSession.getPlayableCount());
        assertEquals(View.GONE, overlay.getVisibility());
    }

    /** A recreated list (rotation) shows the same plans again and keeps the downloaded content. */
    @Test
    public void recreatedListKeepsPlansAndContent() throws Exception {
        TestSupport.downloadedPlan();
        // The controller is kept so the activity can be recreated, as on rotation, from the intent
        // the list was first opened with.
        ActivityController<LessonPlanActivity> controller = Robolectric.buildActivity(
                LessonPlanActivity.class, TestSupport.openPlanList().getIntent()).setup();
        activity = controller.recreate().get();
        assertEquals("Renkler", ((TextView) row().findViewById(R.id.learningObjectTitle)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.btn_delete));
        // Recreation keeps the downloaded files on disk.
        assertTrue(TestSupport.root(BukiConstants.REPOSITORY_PATH + TestSupport.PLAN_ID + "/c1/1/c1_data.sco").isFile());
    }

    /** Asks for the lesson plan package id with the current token; gives "success" or "failure <status>". */
    private static String fetchWidgets(String id) {
        // The one-element array lets the anonymous callback hand back its answer. waitFor polls
        // until it is set, so the method returns only after one of the callbacks has run.
        String[] answer = {null};
        HashMap<String, String> params = new HashMap<>();
        params.put("id", id);
        params.put("accessToken", BukiConstants.ACCESS_TOKEN);
        new ContentDownloadCtrl().fetchWidgets(params, new ResponseHandler<List<WidgetInfo>>() {
            @Override
            public void onSuccess(List<WidgetInfo> widgets) {
                answer[0] = "success";
            }

            @Override
            public void onFailure(int statusCode, String message) {
                answer[0] = "failure " + statusCode;
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }
        });
        TestSupport.waitFor("the package answer", () -> answer[0] != null);
        return answer[0];
    }

    @Test
    public void packageWithoutVersionFolderEmptyAnswerOrPartialTokenReplyFails() throws Exception {
        fetchAccessToken();
        // c3 holds only a file with no numbered version folder, unlike c1/1 and c2/1 in the other
        // tests. The package lookup must then fail with status -1.
        TestSupport.write(new File(backendData, "lessonplans/" + TestSupport.PLAN_ID + "/c3/notes.txt"), new byte[1]);
        assertEquals("failure -1", fetchWidgets(TestSupport.PLAN_ID));

        backend.stop();
        // a backend that answers the package with nothing, and a token refresh without refresh token
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8092), 0);
        server.createContext("/", exchange -> {
            // A refresh request gets a reply holding only an access token. Any other request gets
            // 200 if its Authorization header is "fresh", and 412 otherwise; a length of -1 sends
            // no body.
            byte[] reply = "{\"access_token\":\"fresh\"}".getBytes(StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/refresh")) {
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } else {
                exchange.sendResponseHeaders("fresh".equals(exchange.getRequestHeaders().getFirst("Authorization")) ? 200 : 412, -1);
            }
            exchange.close();
        });
        server.start();
        try {
            BukiConstants.ACCESS_TOKEN = "fresh";
            // With the accepted token, the empty 200 answer is still reported as failure -1.
            assertEquals("failure -1", fetchWidgets("lp2"));
            BukiConstants.ACCESS_TOKEN = "expired";
            // With a stale token, the caller sees the 412 even though the refresh endpoint
            // answers.
            assertEquals("failure 412", fetchWidgets("lp2"));
        } finally {
            server.stop(0);
        }
    }

    /** Runs at most 200 of the main looper's tasks: a list that keeps redrawing itself never runs out of them. */
    private static void settle() {
        // Unlike stepUntil, this stops after 200 tasks or when the looper is idle, because a list
        // that keeps posting redraws would never become idle.
        for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    @Test
    public void boundRowsLeaveTheListAtRestAndUnopenableClipHidesOverlay() throws Exception {
        TestSupport.downloadedPlan();
        activity = TestSupport.openPlanList();
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) ((ListView) activity.findViewById(R.id.playableList)).getAdapter();
        LessonPlan plan = (LessonPlan) adapter.getItem(0);
        // Counts every onChanged call. The only one expected is the test's own
        // notifyDataSetChanged, so binding a row must never notify the list by itself.
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // a downloaded row, then a downloading one, is bound and shown without telling the list it changed
        row();
        settle();
        // The plan is put into a downloading state at 40 %, so the next bind shows its percentage
        // and the cancel button.
        plan.setDownloaded(false);
        plan.setDownloading(true);
        plan.setProgress(40);
        plan.setPercentage("%40 ");
        adapter.notifyDataSetChanged();
        row();
        settle();
        assertEquals("%40 ", ((TextView) row().findViewById(R.id.percentage)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.cancelButton));
        // One change only: binding the downloaded row and then the downloading row added none of
        // their own.
        assertEquals(1, changes[0]);

        // no raw clip has this title
        plan.setDownloading(false);
        plan.setDownloaded(true);
        plan.setTitle("Yok");
        adapter.notifyDataSetChanged();
        row().findViewById(R.id.playLayout).performClick();
        // The overlay is checked right after the click, without waiting, so it must be hidden
        // again at once.
        assertEquals(View.GONE, activity.findViewById(R.id.lp_overlay).getVisibility());
    }
}
