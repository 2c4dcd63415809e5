/*
 * Receives a lesson plan package zip from fetchWidgets, extracts it to the repository folder for
 * its id, and reports one WidgetInfo per top-level entry, read from that entry's highest numbered
 * version folder. Progress is logged and passed on to the caller. On failure a 412 leads to a
 * token refresh and a new fetchWidgets call, and other errors are reported with the temp file
 * path.
 */
package app.content.download;

import android.util.Log;

import com.loopj.android.http.FileAsyncHttpResponseHandler;

import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class RepositoryHandler extends FileAsyncHttpResponseHandler {
    final ContentDownloadCtrl ctrl;
    final ResponseHandler h;
    final String id;
    final List widgets;
    final HashMap params;

    RepositoryHandler(ContentDownloadCtrl ctrl, File target, ResponseHandler h, String id, List widgets, HashMap params) {
        super(target);
        this.ctrl = ctrl;
        this.h = h;
        this.id = id;
        this.widgets = widgets;
        this.params = params;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final File target) {
        final String destPath = BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + id;
        // A zero-length download is rejected before extraction.
        if (target.length() != 0L) {
            try {
                // Extract the repository
                FileUtils.exportZipFile(target, destPath);
                // Read the widgetinfo.json of the latest version of each downloaded widget
                final File repoPath = new File(destPath);
                if (repoPath.listFiles() != null) {
                    // Each entry lPR should hold integer-named version folders. A plain-file entry
                    // gives null from listFiles and throws, and an entry with no numeric folder
                    // makes Collections.max throw NoSuchElementException; both end in the catch
                    // below.
                    for (final File lPR : repoPath.listFiles()) {
                        final List versions = new ArrayList<Integer>();
                        for (final File version : lPR.listFiles()) {
                            // Versions are compared as numbers: folders "3", "10" and "draft" give
                            // [3, 10], so version 10 is chosen, where a text sort would pick "3".
                            if (version.isDirectory() && ctrl.isNumeric(version.getName())) {
                                versions.add(Integer.parseInt(version.getName()));
                            }
                        }
                        final int latestVersion = (Integer) Collections.max(versions);
                        final WidgetInfo info = FileUtils.readWidgetInfo(lPR.getAbsolutePath() + "/" + latestVersion + "/widgetinfo.json");
                        widgets.add(info);
                    }
                    // The zip is deleted only after every widgetinfo.json has been read; after an
                    // error it stays in the temp folder.
                    FileUtils.deleteFile(target);
                    h.onSuccess(widgets);
                } else {
                    h.onFailure(-1, "Could not list " + destPath);
                }
            } catch (Exception e) {
                String message = e.getMessage();
                if (message == null) {
                    // Exceptions such as NullPointerException can carry no message, and this text
                    // keeps the callback's message non-null.
                    message = "Error message is null => NullPointerException";
                }
                Log.e("ContentDownloadCtrl", message);
                h.onFailure(-1, message);
            }
        } else {
            h.onFailure(-1, "Empty download - " + target.getAbsolutePath());
        }
    }

    @Override
    public void onProgress(final long bytesWritten, final long totalSize) {
        // Log the progress of the file transfer
        Log.d("ContentDownloadCtrl", "Downloaded: " + bytesWritten + " / " + totalSize);
        // Sizes are narrowed to int for the callback, so values above Integer.MAX_VALUE wrap to
        // negative numbers.
        h.onProgress((int) bytesWritten, (int) totalSize);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new RepositoryRetryCall(this), new RepositoryFailureCall(this, statusCode, error));
        } else {
            h.onFailure(statusCode, error.getMessage() + " - " + file.getAbsolutePath());
        }

    }
}
