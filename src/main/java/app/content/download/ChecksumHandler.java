/*
 * Receives the text reply of a curriculum checksum request and passes it to the caller's
 * ResponseHandler. A success hands the body over unchanged. A 412 status, while fewer than three
 * refreshes have failed, refreshes the token and repeats the request. Any other failure either
 * repeats the request once with the alternate-server flags set or reports the status and body.
 */
package app.content.download;

import app.net.client.TextHttpResponseHandler;

import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.util.HashMap;

class ChecksumHandler extends TextHttpResponseHandler {
    final ContentDownloadCtrl ctrl;
    final HashMap params;
    final ResponseHandler h;
    final boolean useAltServer;

    ChecksumHandler(ContentDownloadCtrl ctrl, HashMap params, ResponseHandler h, boolean useAltServer) {
        super();
        this.ctrl = ctrl;
        this.params = params;
        this.h = h;
        this.useAltServer = useAltServer;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, String content, Throwable error) {
        // retryCount belongs to the controller, so failed refreshes started by other handlers
        // count toward the limit of 3.
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new ChecksumRetryCall(this), new ChecksumFailureCall(this, statusCode, error));
        } else {
            // Clearing useSchoolServerOnFailure makes the repeated call read useAltServer as
            // false, so this fallback runs at most once per chain; the flags are written into the
            // caller's own map.
            if (useAltServer) {
                params.put("useSchoolServer", Boolean.toString(true));
                params.put("useSchoolServerOnFailure", Boolean.toString(false));
                ctrl.fetchCurriculumChecksum(params, h);
            } else {
                h.onFailure(statusCode, content);
            }
        }

    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String content) {
        h.onSuccess(content);
    }

    @Override
    public void onProgress(long bytesWritten, long totalSize) {
    }
}
