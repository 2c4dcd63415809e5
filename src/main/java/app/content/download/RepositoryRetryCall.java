/*
 * Repeats fetchWidgets after a successful token refresh, first copying the new access token into
 * the map, because fetchWidgets builds its Authorization header from the map's accessToken entry.
 */
package app.content.download;

import com.drabetec.bukiphone.services.util.BukiConstants;

import java.util.concurrent.Callable;

class RepositoryRetryCall implements Callable<Void> {
    final RepositoryHandler _this;

    RepositoryRetryCall(RepositoryHandler _this) {
        this._this = _this;
    }

    @Override
    public Void call() throws Exception {
        _this.params.put("accessToken", BukiConstants.ACCESS_TOKEN);
        _this.ctrl.fetchWidgets(_this.params, _this.h);
        return null;
    }
}
