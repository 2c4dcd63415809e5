/*
 * Runs downloadFramework again with the handler's map and callback after the access token has been
 * refreshed.
 */
package app.content.download;

import java.util.concurrent.Callable;

class FrameworkRetryCall implements Callable<Void> {
    final FrameworkHandler _this;

    FrameworkRetryCall(FrameworkHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.downloadFramework(_this.params, _this.h);
        return null;
    }
}
