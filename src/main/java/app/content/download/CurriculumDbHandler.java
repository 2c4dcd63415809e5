/*
 * Receives a downloaded curriculum database in a temp file and moves it into the curriculum
 * database folder, or handles the failure. On success an archive is first extracted next to
 * itself. The file tmp/gl.db is then copied to CURRICULUM_DB_PATH/gl.db after any existing copy is
 * deleted, and the temp files are removed. Failures go through 412 refresh, then the alternate
 * server, then a report.
 */
package app.content.download;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.util.HashMap;

class CurriculumDbHandler extends FileAsyncHttpResponseHandler {
    final ContentDownloadCtrl ctrl;
    final String gl;
    final boolean zip;
    final ResponseHandler h;
    final HashMap params;
    final boolean useAltServer;

    CurriculumDbHandler(ContentDownloadCtrl ctrl, File target, String gl, boolean zip, ResponseHandler h, HashMap params, boolean useAltServer) {
        super(target);
        this.ctrl = ctrl;
        this.gl = gl;
        this.zip = zip;
        this.h = h;
        this.params = params;
        this.useAltServer = useAltServer;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final File target) {
        final String dbPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH + gl + ".db";
        final File curriculumDb = new File(dbPath);
        final String parentPath = target.getParent() + File.separator + gl + ".db";
        // Extraction must leave gl.db in the temp folder because the copy below reads that name;
        // when zip is false, the download already is tmp/gl.db, so parentCurriculumDb and target
        // are the same file.
        if (zip) {
            FileUtils.exportZipFile(target, target.getParent());
        }
        final File parentCurriculumDb = new File(parentPath);
        // The copy runs only if no database exists or the old one was deleted; if deletion fails,
        // the status and the temp path go to onFailure and the temp files stay.
        if (!curriculumDb.exists() || curriculumDb.delete()) {
            FileUtils.copyFile(parentCurriculumDb, curriculumDb);
            FileUtils.deleteFile(parentCurriculumDb);
            FileUtils.deleteFile(target);
            h.onSuccess(curriculumDb);
        } else {
            h.onFailure(statusCode, parentCurriculumDb.getAbsolutePath());
        }
    }

    @Override
    public void onProgress(final long bytesWritten, final long totalSize) {
        // Log the progress of the file transfer
        Log.d("ContentDownloadCtrl", "Downloaded: " + bytesWritten + " / " + totalSize);
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable error, final File file) {
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new CurriculumRetryCall(this), new CurriculumFailureCall(this, statusCode, error));
        } else if (useAltServer) {
            params.put("useSchoolServer", Boolean.toString(true));
            params.put("useSchoolServerOnFailure", Boolean.toString(false));
            ctrl.downloadFile(params, h);
        } else {
            // Unlike FrameworkHandler, the final failure message is only the temp file path.
            h.onFailure(statusCode, file.getAbsolutePath());
        }
    }
}
