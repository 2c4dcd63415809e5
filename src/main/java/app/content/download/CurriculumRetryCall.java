/*
 * Repeats the curriculum download with the handler's map and callback after a successful token
 * refresh.
 */
package app.content.download;

import java.util.concurrent.Callable;

class CurriculumRetryCall implements Callable<Void> {
    final CurriculumDbHandler _this;

    CurriculumRetryCall(CurriculumDbHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.downloadFile(_this.params, _this.h);
        return null;
    }
}
