/*
 * Requests an OAuth access token by posting the caller's parameters as form fields to the URL made
 * of the OAuth base URL and the access-token endpoint constants. Before each post the HTTP client
 * is rebuilt with long timeouts, redirects enabled and no retries. A JSON reply is passed to the
 * handler's onSuccess. Both failure callbacks, the text one and the JSON one, turn into onFailure
 * with the status code and an error string.
 */
package app.content.download;

import android.util.Log;

import app.api.OAuthApi;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.HashMap;

import org.json.JSONObject;

public class OAuthApiImpl implements OAuthApi {
    private static final String logTag = "OAuthApiImpl";
    /**
     * Assigned by configureClient right before each post, so it stays null until the first request
     * is made.
     */
    AsyncHttpClient httpClient;

    private void setDefaultTimeouts() {
        // 100000 ms, which is 100 seconds, for both the connect timeout and the response timeout.
        configureClient(100000, 100000);
    }

    private void configureClient(int connect, int socket) {
        this.httpClient = new AsyncHttpClient();
        this.httpClient.setConnectTimeout(connect);
        this.httpClient.setResponseTimeout(socket);
        this.httpClient.setEnableRedirects(true);
        // Zero retries are made, so the second argument, the pause between retries, never takes
        // effect.
        this.httpClient.setMaxRetriesAndTimeout(0, connect);
    }

    @Override
    public void requestOAuthToken(HashMap<String, String> tokenParams, final ResponseHandler<JSONObject> handler) {
        String url = BukiConstants.OAUTH_BASE_URL + BukiConstants.OAUTH_ACCESS_TOKEN_END_POINT;
        RequestParams params = new RequestParams();
        for (String key : tokenParams.keySet()) {
            params.put(key, tokenParams.get(key));
        }
        setDefaultTimeouts();
        Log.d(logTag, "Requesting oauth credentials");
        this.httpClient.post(url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(OAuthApiImpl.logTag, "Got oauth credentials");
                handler.onSuccess(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.d(OAuthApiImpl.logTag, "Failed to get oauth credentials");
                handler.onFailure(statusCode, responseString);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.d(OAuthApiImpl.logTag, "Failed to get oauth credentials");
                // errorResponse can be null here; String.valueOf then yields the text "null"
                // instead of throwing.
                handler.onFailure(statusCode, String.valueOf(errorResponse));
            }
        });
    }
}
