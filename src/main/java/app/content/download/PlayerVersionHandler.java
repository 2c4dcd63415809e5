/*
 * Passes the player versions JSON to the caller and handles both failure overloads of
 * JsonHttpResponseHandler the same way. A 412 with fewer than three failed refreshes leads to
 * refreshTokenThenRetry, and anything else is reported. There is no alternate-server fallback
 * here.
 */
package app.content.download;

import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;

import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.util.HashMap;

import org.json.JSONObject;

class PlayerVersionHandler extends JsonHttpResponseHandler {
    final ContentDownloadCtrl ctrl;
    final ResponseHandler h;
    final HashMap params;

    PlayerVersionHandler(ContentDownloadCtrl ctrl, ResponseHandler h, HashMap params) {
        super();
        this.ctrl = ctrl;
        this.h = h;
        this.params = params;
    }

    @Override
    public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
        h.onSuccess(response);
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final String errorStr, final Throwable error) {
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new PlayerVersionRetryCall(this), new PlayerVersionFailureCall(this, statusCode, error));
        } else {
            // For a non-JSON error body the callback gets the body text.
            h.onFailure(statusCode, errorStr);
        }
    }

    @Override
    public void onFailure(final int statusCode, final Header[] headers, final Throwable error, final JSONObject response) {
        Log.d("ContentDownloadCtrl", "Failed to get framework version");
        if (statusCode == HttpStatus.SC_PRECONDITION_FAILED && ctrl.retryCount < 3) {
            ctrl.refreshTokenThenRetry(new PlayerVersionRetryOnError(this), new PlayerVersionFailureOnError(this, statusCode, error));
        } else {
            // For a JSON error body the callback gets the exception message instead of the JSON.
            h.onFailure(statusCode, error.getMessage());
        }
    }
}
