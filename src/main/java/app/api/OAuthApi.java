/*
 * Declares one asynchronous OAuth token request whose parameters come as a map and whose reply
 * goes to a handler.
 */
package app.api;

import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.util.HashMap;

import org.json.JSONObject;

public interface OAuthApi {

    public void requestOAuthToken(HashMap<String, String> params, ResponseHandler<JSONObject> handle);
}
