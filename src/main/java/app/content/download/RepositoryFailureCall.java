/*
 * Reports a lesson plan package download as failed to the handler's callback, using the saved
 * status and error message, after a token refresh fails.
 */
package app.content.download;

import java.util.concurrent.Callable;

class RepositoryFailureCall implements Callable<Void> {
    final RepositoryHandler _this;
    final int statusCode;
    final Throwable error;

    RepositoryFailureCall(RepositoryHandler _this, int statusCode, Throwable error) {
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
