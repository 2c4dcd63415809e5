/*
 * Stores SCORM records through a new ScormDao on every call and uploads one record at a time to
 * the SCORM sync endpoint. An upload parses the stored data, posts the op, dm, un and lo fields
 * with the current access token as the Authorization header, and hands the response text to the
 * caller's handler. On a 401 or 412 reply it asks TokenRefresher for new tokens and calls itself
 * again with the same record and handler. authRetries is shared by every upload made through the
 * same instance and caps these refreshes at three.
 */
package app.content.download;

import android.util.Log;

import app.api.ScormController;
import app.data.dao.ScormDao;
import app.database.ContentDatabaseHelper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import app.net.client.SyncHttpClient;
import app.net.client.TextHttpResponseHandler;

import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.Scorm;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpStatus;

import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ScormControllerImpl implements ScormController {
    /**
     * Incremented before each refresh and never reset in this class, so once three refreshes have
     * happened any later 401 or 412 goes straight to the handler.
     */
    int authRetries = 0;

    @Override
    public void saveScorm(Scorm scorm) {
        new ScormDao().insert(scorm);
    }

    @Override
    public Scorm getScorm(String scormId) {
        return new ScormDao().findById(scormId);
    }

    @Override
    public List<Scorm> getAllScorm() {
        // Only records the DAO reports as not yet synchronized are returned, and these are what
        // the sync adapter uploads.
        return new ScormDao().findUnsynchronized();
    }

    @Override
    public void updateScorm(Scorm scorm) {
        // Only the sync status is persisted, so the caller sets it on the record before calling.
        new ScormDao().updateSyncStatus(scorm);
    }

    /**
     * The stored data is parsed as JSON and its dataModel is sent with the user and id. If parsing
     * fails or dataModel is missing, the handler gets onFailure with status -1.
     */
    @Override
    public void uploadScorm(final Scorm scorm, final ResponseHandler<String> handler) {
        try {
            // A new client is made for each upload, with 100000 ms connect and response timeouts,
            // redirects enabled and no retries, and it carries only this request's Authorization
            // header.
            AsyncHttpClient scormDataSubmitter = createClient(100000, 100000);
            JSONObject obj = new JSONObject(scorm.getScormData());
            String url = BukiConstants.SYNC_SCORM_DATA_BASE_URL;
            // The header value is read when the request is built, so an upload retried after a
            // refresh sends the new token.
            scormDataSubmitter.addHeader("Authorization", BukiConstants.ACCESS_TOKEN);
            RequestParams scormParams = new RequestParams();
            scormParams.put("op", "vsd");
            // Only the dataModel member is sent as dm, as a string, and not the whole stored JSON
            // document.
            scormParams.put("dm", obj.getString("dataModel"));
            scormParams.put("un", scorm.getScormUser());
            scormParams.put("lo", scorm.getScormId());
            scormDataSubmitter.post(url, scormParams, new TextHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, String responseBody) {
                    handler.onSuccess(responseBody);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
                    // 412 and 401 mean the access token has to be refreshed before retrying
                    if ((statusCode == HttpStatus.SC_PRECONDITION_FAILED || statusCode == HttpStatus.SC_UNAUTHORIZED) && ScormControllerImpl.this.authRetries < 3) {
                        // The counter rises before the refresh starts; with authRetries already at
                        // 3 the condition fails and the status goes straight to the handler.
                        ScormControllerImpl.this.authRetries++;
                        // If the refresh succeeds, the same record and handler are uploaded again.
                        // If it fails, the handler gets this reply's status code and error
                        // message.
                        new TokenRefresher(new ContentDatabaseHelper(App.getAppContext())).refreshAccessToken(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                ScormControllerImpl.this.uploadScorm(scorm, handler);
                                return null;
                            }
                        }, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                handler.onFailure(statusCode, error.getMessage());
                                return null;
                            }
                        });
                        // Returning here keeps the handler from also getting onFailure while the
                        // refresh and retry are still pending.
                        return;
                    }
                    // Reached for any other status, or for 401 and 412 once the retries are used
                    // up.
                    handler.onFailure(statusCode, error.getMessage());
                    Log.e("ScormCtrlImpl", "Scorm data can not synchronized to server");
                }

                // Same refresh-and-retry rule as the byte-body overload above, for failures that
                // arrive with a text body.
                @Override
                public void onFailure(int statusCode, Header[] headers, String responseBody, Throwable error) {
                    // 412 and 401 mean the access token has to be refreshed before retrying
                    if ((statusCode == HttpStatus.SC_PRECONDITION_FAILED || statusCode == HttpStatus.SC_UNAUTHORIZED) && ScormControllerImpl.this.authRetries < 3) {
                        ScormControllerImpl.this.authRetries++;
                        new TokenRefresher(new ContentDatabaseHelper(App.getAppContext())).refreshAccessToken(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                ScormControllerImpl.this.uploadScorm(scorm, handler);
                                return null;
                            }
                        }, new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                handler.onFailure(statusCode, error.getMessage());
                                return null;
                            }
                        });
                        return;
                    }
                    handler.onFailure(statusCode, error.getMessage());
                    Log.e("ScormCtrlImpl", "Scorm data can not synchronized to server");
                }
            });
        } catch (JSONException ex) {
            Log.e("ScormCtrlImpl", ex.getMessage());
            handler.onFailure(-1, ex.getMessage());
        } catch (Exception ex) {
            Log.e("ScormCtrlImpl", ex.getMessage());
        }
    }

    @Override
    public boolean hasScorm(String scormId) {
        // True only when the DAO reports the record as completed; being stored is not enough.
        return new ScormDao().isCompleted(scormId);
    }

    /**
     * The connect timeout also serves as the retry pause, which never takes effect because no
     * retries are made.
     */
    private SyncHttpClient createClient(int connect, int socket) {
        SyncHttpClient client = new SyncHttpClient();
        client.setConnectTimeout(connect);
        client.setResponseTimeout(socket);
        client.setEnableRedirects(true);
        client.setMaxRetriesAndTimeout(0, connect);
        return client;
    }
}
