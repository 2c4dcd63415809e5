package app.content.download;

import java.util.concurrent.Callable;

class RepositoryRetryCall implements Callable<Void> {
    final RepositoryHandler _this;

    RepositoryRetryCall(RepositoryHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.fetchWidgets(_this.params, _this.h);
        return null;
    }
}
