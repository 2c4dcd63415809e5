/*
 * Sends the player version request again with the handler's map and callback once the token
 * refresh succeeds.
 */
package app.content.download;

import java.util.concurrent.Callable;

class PlayerVersionRetryCall implements Callable<Void> {
    final PlayerVersionHandler _this;

    PlayerVersionRetryCall(PlayerVersionHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.ctrl.fetchPlayerVersions(_this.params, _this.h);
        return null;
    }
}
