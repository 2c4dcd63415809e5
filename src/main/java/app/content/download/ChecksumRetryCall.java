/*
 * Repeats the checksum request with the handler's original map and callback after a successful
 * token refresh.
 */
package app.content.download;

import java.util.concurrent.Callable;

class ChecksumRetryCall implements Callable<Void> {
    final ChecksumHandler _this;

    ChecksumRetryCall(ChecksumHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.fetchCurriculumChecksum(_this.params, _this.h);
        return null;
    }
}
