/*
 * Sends a login request and routes the user by its outcome, using a value passed in as tckn. Each
 * public method puts client credentials, grant type, the tckn value and device details into a
 * parameter map, shows an overlay and calls requestOAuthToken asynchronously. On success,
 * returnToSplash saves the value and restarts at SplashActivity. On failure, the overlay is
 * hidden, a status of 0 clears the shared IS_ONLINE flag, and the numeric "code" from the JSON
 * error body picks a dialog. For code 1004, login opens LoginActivity instead.
 */
package app.framework.sync;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import app.api.OAuthApi;
import app.content.download.OAuthApiImpl;
import app.lesson.AppUtil;
import app.lesson.DialogUtils;

import auth.AuthCallback;

import com.drabetec.bukiphone.R;
import com.drabetec.bukiphone.activities.LoginActivity;
import com.drabetec.bukiphone.activities.SplashActivity;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;
import com.drabetec.bukiphone.services.util.Utils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TcknLoginHandler implements AuthCallback {

    /**
     * Log tag: the fully qualified class name.
     */
    final private String tag = TcknLoginHandler.class.getName();

    /**
     * Shared success path for both login methods. It persists the value under the "tckn"
     * preference key so SplashActivity can read it after the restart. It then starts
     * SplashActivity and finishes the current activity. The welcome overlay is looked up and
     * hidden after finish(); finish() only schedules teardown, so the view is still there.
     */
    private void returnToSplash(Activity activity, String tckn){
        AppUtil.savePreference(activity.getApplicationContext(), "tckn", tckn);
        Intent intent = new Intent(activity.getApplicationContext(), SplashActivity.class);
        activity.startActivity(intent);
        activity.finish();
        LinearLayout welcome_overlay = (LinearLayout) activity.findViewById(R.id.welcome_overlay);
        welcome_overlay.setVisibility(View.GONE);
    }


    @Override
    public void login(Activity activity, String tckn) {
        // A new API instance per call. The map below is the whole request, and the anonymous
        // handler keeps activity, tckn and overlay for when the response arrives.
        OAuthApi authApi = new OAuthApiImpl();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("client_id", BukiConstants.OAUTH_CLIENT_ID);
        hashMap.put("client_secret", BukiConstants.OAUTH_CLIENT_SECRET);
        hashMap.put("grant_type", "tc_no");
        hashMap.put("tc_no", tckn);
        hashMap.put("mac", Utils.getMacAddress());
        hashMap.put("model", Utils.getDeviceName());
        hashMap.put("os", "Android");
        hashMap.put("os_version", Utils.getOSVersion());
        hashMap.put("app_version", Utils.getAppVersion(activity.getApplicationContext()));


        // The overlay stays visible until a callback runs. onSuccess leaves it to returnToSplash,
        // and onFailure hides it first thing.
        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.welcome_overlay);
        overlay.setVisibility(View.VISIBLE);

        authApi.requestOAuthToken(hashMap, new ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                returnToSplash(activity, tckn);
            }

            @Override
            public void onFailure(int statusCode, String errorBody) {
                overlay.setVisibility(View.GONE);

                try{
                    // A status of 0 is taken as "no server reached": it marks the app offline in
                    // the static flag that other code shares. The body is still parsed below.
                    if (statusCode == 0) {
                        BukiConstants.IS_ONLINE = false;
                    }

                    // The body must be a JSON object whose "code" is read as a string and
                    // converted to int, e.g. {"code":"1002"} picks the 1002 message. A body that
                    // is not JSON or has no "code" throws JSONException. That is only logged, so
                    // the user sees no dialog.
                    JSONObject errorJSon=new JSONObject(errorBody);
                    switch (Integer.parseInt(errorJSon.getString("code"))){
                        case 1001:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1001), false);
                            break;

                        case 1002:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1002), false);
                            break;
                        case 1003:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1003), false);
                            break;
                        // This code does not show a dialog. It hands the value to LoginActivity as
                        // the "tc" extra and closes this activity.
                        case 1004:
                            Intent i = new Intent(activity.getApplicationContext(), LoginActivity.class);
                            i.putExtra("tc", tckn);
                            activity.startActivity(i);
                            activity.finish();
                            break;
                        // Any code not listed falls back to the generic login error text.
                        default:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code), false);
                            break;

                    }
                } catch (JSONException e) {
                    Log.e(tag, "JSon Exception", e);
                }

            }

            // Progress is ignored; the overlay alone signals that the request is running.
            @Override
            public void onProgress(int current, int total) {}
        });
    }

    @Override
    public void loginWithUserInfo(Activity activity, String tckn, JSONObject otherUserInfo) {
        OAuthApi authApi = new OAuthApiImpl();
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("client_id", BukiConstants.OAUTH_CLIENT_ID);
        hashMap.put("client_secret", BukiConstants.OAUTH_CLIENT_SECRET);
        hashMap.put("grant_type", "tc_no");
        hashMap.put("tc_no", tckn);
        hashMap.put("mac", Utils.getMacAddress());
        hashMap.put("model", Utils.getDeviceName());
        hashMap.put("os", "Android");
        hashMap.put("os_version", Utils.getOSVersion());
        hashMap.put("app_version", Utils.getAppVersion(activity.getApplicationContext()));
        // String.valueOf sends the object's JSON text. A null otherUserInfo becomes the literal
        // "null".
        hashMap.put("other_user_info", String.valueOf(otherUserInfo));

        LinearLayout overlay = (LinearLayout) activity.findViewById(R.id.login_overlay);
        overlay.setVisibility(View.VISIBLE);


        authApi.requestOAuthToken(hashMap, new ResponseHandler<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                returnToSplash(activity, tckn);
            }

            @Override
            public void onFailure(int statusCode, String errorBody) {
                // Here the offline check runs before the overlay is hidden and outside the try
                // block, so it happens even if the body cannot be parsed.
                if (statusCode == 0) {
                    BukiConstants.IS_ONLINE = false;
                }

                overlay.setVisibility(View.GONE);
                try{
                    JSONObject errorJSon=new JSONObject(errorBody);
                    switch (Integer.parseInt(errorJSon.getString("code"))){
                        case 1005:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1005), false);
                            break;

                        case 1006:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1006), false);
                            break;
                        case 1007:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code_1007), false);
                            break;


                        default:
                            DialogUtils.showErrorDialog(activity,activity.getApplicationContext().getString(R.string.login_error_code), false);
                            break;

                    }
                } catch (JSONException e) {
                    Log.e(tag, "JSon Exception", e);
                }

            }
            @Override
            public void onProgress(int current, int total) {}
        });
    }

}
