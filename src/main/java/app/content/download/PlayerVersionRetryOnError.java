/*
 * Sends the player version request again after a refresh that started from the JSON-body failure
 * overload; it does the same as PlayerVersionRetryCall.
 */
package app.content.download;

import java.util.concurrent.Callable;

class PlayerVersionRetryOnError implements Callable<Void> {
    final PlayerVersionHandler _this;

    PlayerVersionRetryOnError(PlayerVersionHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.fetchPlayerVersions(_this.params, _this.h);
        return null;
    }
}
