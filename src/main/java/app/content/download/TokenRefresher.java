/*
 * Gets a new access token by sending the client id, the client secret and the current refresh
 * token through ContentDownloadCtrl.fetchCredentials. The access and refresh tokens in the reply
 * are written into the shared BukiConstants fields, and then the caller's onRefreshed callback
 * runs. A failed request, or a reply that lacks either token, increments refreshFailures and runs
 * onRefreshFailed.
 */
package app.content.download;

import android.util.Log;

import app.api.TokenRefreshable;
import app.database.DatabaseSource;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenRefresher implements TokenRefreshable {
    /**
     * Goes back to zero after each successful refresh and counts failures only on this instance.
     */
    int refreshFailures = 0;

    public TokenRefresher(DatabaseSource db) {
    }

    public void refreshAccessToken(final Callable<Void> onRefreshed, Callable<Void> onRefreshFailed) {
        HashMap<String, String> tokenParams = new HashMap();
        tokenParams.put("clientId", BukiConstants.CLIENT_ID);
        tokenParams.put("clientSecret", BukiConstants.CLIENT_SECRET);
        tokenParams.put("refreshToken", BukiConstants.REFRESH_TOKEN);
        new ContentDownloadCtrl().fetchCredentials(tokenParams, new ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject t) {
                try {
                    // Both tokens are replaced, so the next refresh uses the refresh token
                    // returned here.
                    BukiConstants.ACCESS_TOKEN = t.getString("access_token");
                    BukiConstants.REFRESH_TOKEN = t.getString("refresh_token");
                    TokenRefresher.this.refreshFailures = 0;
                    onRefreshed.call();
                } catch (JSONException ex) {
                    Log.e("BukiMainCtrl", ex.getMessage());
                    // A reply missing either key is sent to this handler's own onFailure, so the
                    // caller's failure callback still runs. If only refresh_token is missing,
                    // ACCESS_TOKEN has already been overwritten.
                    onFailure(-1, ex.getMessage());
                } catch (Exception e) {
                    // An exception thrown by onRefreshed is only logged and does not count as a
                    // refresh failure.
                    Log.e("BukiMainCtrl", e.getMessage());
                }
            }

            @Override
            public void onProgress(int totalCount, int remainingCount) {
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                try {
                    TokenRefresher.this.refreshFailures = TokenRefresher.this.refreshFailures + 1;
                    onRefreshFailed.call();
                } catch (Exception e) {
                    Log.e("BukiMainCtrl", e.getMessage());
                }
            }
        });
    }
}
