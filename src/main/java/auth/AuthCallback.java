/*
 * Contract for starting a login from an activity, with or without extra user data.
 */
package auth;

import android.app.Activity;

import org.json.JSONObject;

public interface AuthCallback {
    void login(Activity activity, String tckn);
    void loginWithUserInfo(Activity activity, String tckn, JSONObject otherUserInfo);
}
