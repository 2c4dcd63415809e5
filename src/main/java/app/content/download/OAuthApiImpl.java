package app.content.download;

import android.util.Log;

import app.api.OAuthApi;

import app.net.async.a_2;
import app.net.async.k;
import app.net.async.s;

import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import d.a.a.a.e_2;

import java.util.HashMap;

import org.json.JSONObject;

public class OAuthApiImpl implements OAuthApi {
    private static final String logTag = "c.c.a.d.f.f.e";
    a_2 httpClient;

    /**
     * Both values are 100000. The client is rebuilt on every request, so settings from an earlier
     * call never carry over.
     */
    private void setDefaultTimeouts() {
        configureClient(100000, 100000);
    }

    private void configureClient(int connect, int socket) {
        this.httpClient = new a_2();
        this.httpClient.a(connect);
        this.httpClient.b(socket);
        this.httpClient.a(true);
        this.httpClient.a(0, connect);
    }

    @Override
    public void requestOAuthToken(HashMap<String, String> tokenParams, final ResponseHandler<JSONObject> handler) {
        // The two parts are joined with no separator, so any slash must already be in one of them.
        String url = BukiConstants.OAUTH_BASE_URL + BukiConstants.OAUTH_ACCESS_TOKEN_END_POINT;
        s params = new s();
        // Every entry is copied as a string pair. The order follows HashMap iteration, not
        // insertion.
        for (String key : tokenParams.keySet()) {
            params.a(key, (String) tokenParams.get(key));
        }
        setDefaultTimeouts();
        Log.d(logTag, "Requesting oauth credentials");
        this.httpClient.b(url, params, new k() {
            @Override
            public void a(int n, e_2[] hdr, JSONObject obj) {
                Log.d(OAuthApiImpl.logTag, "Got oauth credentials");
                handler.onSuccess(obj);
            }

            @Override
            public void a(int n, e_2[] hdr, String res, Throwable thr) {
                Log.d(OAuthApiImpl.logTag, "Failed to get oauth credentials");
                handler.onFailure(n, res);
            }

            // This overload carries a JSON object instead of a text body, so it is passed on as
            // text. String.valueOf turns a null object into "null".
            @Override
            public void a(int n, e_2[] hdr, Throwable thr, JSONObject obj) {
                Log.d(OAuthApiImpl.logTag, "Failed to get oauth credentials");
                handler.onFailure(n, String.valueOf(obj));
            }
        });
    }
}
