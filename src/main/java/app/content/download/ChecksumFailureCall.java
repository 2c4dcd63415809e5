/*
 * Reports a checksum request as failed to the handler's callback, using the saved status and error
 * message, once a token refresh has failed.
 */
package app.content.download;

import java.util.concurrent.Callable;

class ChecksumFailureCall implements Callable<Void> {
    final ChecksumHandler _this;
    final int statusCode;
    final Throwable error;

    ChecksumFailureCall(ChecksumHandler _this, int statusCode, Throwable error) {
        this._this = _this;
        this.statusCode = statusCode;
        this.error = error;
    }

    @Override
    public Void call() throws Exception {
        _this.h.onFailure(statusCode, error.getMessage());
        return null;
    }
}
