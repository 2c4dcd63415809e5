/*
 * Runs as an Android sync adapter that uploads the SCORM records not yet synchronized.
 * onPerformSync copies tokens and client credentials from the sync extras into the shared
 * constants when no access token is set, resets the failure budget and starts the first pass. A
 * pass sends each record with its own handler, which is given the record's index. The handlers
 * count results in the adapter's fields, and when the whole batch has answered they start another
 * pass, which fetches again. This repeats until the list comes back empty or ten failures have
 * built up since onPerformSync.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import app.api.ScormController;
import app.content.download.ScormControllerImpl;

import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.lang.ref.WeakReference;
import java.util.List;

public class ScormSyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Reset only in onPerformSync and never on a success, so it counts every failure of one sync
     * run; once it reaches ten, no new pass starts.
     */
    private int consecutiveFailures;
    /**
     * Reset with successCount at the start of each pass, so comparing their sum with the batch
     * size shows when every upload of that pass has answered.
     */
    private int failureCount;
    private int successCount;

    /* Counts the result of one upload and starts another pass once the whole batch has answered. */
    class ScormUploadHandler implements ResponseHandler<String> {
        private final List<Scorm> scorms;
        final ScormController controller;
        final int index;

        ScormUploadHandler(List<Scorm> scorms, ScormController controller, int index) {
            this.scorms = scorms;
            this.controller = controller;
            this.index = index;
        }

        @Override
        public void onSuccess(String response) {
            // Only a body of "true", in any letter case, counts as stored on the server; any other
            // text counts as a failure.
            if (response.equalsIgnoreCase("true")) {
                Scorm localScorm = this.scorms.get(this.index);
                // Saving the record as synchronized keeps it out of the list fetched by the next
                // pass.
                localScorm.setIsSynchronized(1);
                this.controller.updateScorm(localScorm);
                ScormSyncAdapter.this.successCount = ScormSyncAdapter.this.successCount + 1;
                Log.i("SyncAdapter", "Scorm data synchronized to server");
            } else {
                ScormSyncAdapter.this.failureCount = ScormSyncAdapter.this.failureCount + 1;
                ScormSyncAdapter.this.consecutiveFailures = ScormSyncAdapter.this.consecutiveFailures + 1;
                Log.i("SyncAdapter", "Scorm data could not synchronized to server");
            }
            // For example, a batch of 3 with 2 successes and 1 failure starts a new pass, which
            // uploads only the record that is still unsynchronized.
            if ((ScormSyncAdapter.this.successCount + ScormSyncAdapter.this.failureCount) == this.scorms.size() && ScormSyncAdapter.this.consecutiveFailures < 10) {
                ScormSyncAdapter.this.syncScormData();
            }
        }

        @Override
        public void onFailure(int statusCode, String error) {
            ScormSyncAdapter.this.failureCount = ScormSyncAdapter.this.failureCount + 1;
            ScormSyncAdapter.this.consecutiveFailures = ScormSyncAdapter.this.consecutiveFailures + 1;
            if ((ScormSyncAdapter.this.successCount + ScormSyncAdapter.this.failureCount) == this.scorms.size() && ScormSyncAdapter.this.consecutiveFailures < 10) {
                ScormSyncAdapter.this.syncScormData();
            }
        }

        @Override
        public void onProgress(int totalDownloaded, int totalToDownload) {
        }
    }

    public ScormSyncAdapter(WeakReference<Context> context, boolean autoInitialize) {
        super(context.get(), autoInitialize);
        this.failureCount = 0;
        this.successCount = 0;
        this.consecutiveFailures = 0;
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        Log.i("SyncAdapter", "SyncAdapter is Running");
        try {
            extras.getString("operation");
            // The extras seed the shared values only when no token is held yet, so a token already
            // set or refreshed earlier is kept.
            if (BukiConstants.ACCESS_TOKEN == null) {
                BukiConstants.ACCESS_TOKEN = extras.getString("accessToken");
                BukiConstants.REFRESH_TOKEN = extras.getString("refreshToken");
                BukiConstants.CLIENT_ID = extras.getString("clientId");
                BukiConstants.CLIENT_SECRET = extras.getString("clientSecret");
            }
            // Each sync run starts with a fresh budget of ten failures.
            this.consecutiveFailures = 0;
            syncScormData();
            Log.e("SyncAdapter", "Scorm Data Sync operation finished");
        } catch (Exception e) {
            Log.e("SyncAdapter", "Synchronize operation interrupted.", e);
            // Any exception while seeding or while sending the first pass marks this run as a
            // database error for the sync framework.
            syncResult.databaseError = true;
        }
    }

    /**
     * The counters are reset before any upload is sent, so the handlers of this pass compare their
     * sum against this batch's size.
     */
    private void syncScormData() {
        this.failureCount = 0;
        this.successCount = 0;
        ScormController c = new ScormControllerImpl();
        List<Scorm> scorms = c.getAllScorm();
        // A null or empty list ends the cycle, because no handler is left to start another pass.
        if (scorms != null && scorms.size() > 0) {
            for (int p = 0; p < scorms.size(); p++) {
                c.uploadScorm(scorms.get(p), new ScormUploadHandler(scorms, c, p));
            }
        }
    }
}
