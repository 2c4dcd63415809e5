/*
 * Receives the framework zip fetched by downloadFramework, replaces the player folder with its
 * contents and reports the folder path. On failure it refreshes the token for a 412, repeats the
 * download once with the alternate-server flags set, or reports the error.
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

class FrameworkHandler extends FileAsyncHttpResponseHandler {
    final ContentDownloadCtrl ctrl;
    final ResponseHandler h;
    final HashMap params;
    final boolean useAltServer;

    FrameworkHandler(ContentDownloadCtrl ctrl, File target, ResponseHandler h, HashMap params, boolean useAltServer) {
        super(target);
        this.ctrl = ctrl;
        this.h = h;
        this.params = params;
        this.useAltServer = useAltServer;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File target) {
        final String destPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.PLAYER_PATH;
        final File playerDir = new File(destPath);
        // The old folder is removed first so that files missing from the new package do not remain
        // beside the extracted ones.
        FileUtils.deleteDir(playerDir);
        FileUtils.exportZipFile(target, destPath);
        FileUtils.deleteFile(target);
        // The callback gets the player folder path, not the zip.
        h.onSuccess(destPath);
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
        Log.d("ContentDownloadCtrl", "Downloaded: " + bytesWritten + " / " + totalSize);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new FrameworkRetryCall(this), new FrameworkFailureCall(this, statusCode, error));
        } else if (useAltServer) {
            // Setting useSchoolServerOnFailure to false in the shared map makes the repeated
            // download read useAltServer as false, so a later non-412 failure is reported instead
            // of falling back again.
            params.put("useSchoolServer", Boolean.toString(true));
            params.put("useSchoolServerOnFailure", Boolean.toString(false));
            ctrl.downloadFramework(params, h);
        } else {
            // The message joins the error text and the temp zip path with " - ".
            h.onFailure(statusCode, error.getMessage() + " - " + file.getAbsolutePath());
        }
    }
}
