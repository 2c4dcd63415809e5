/*
 * Talks to the content server about lesson plan packages, framework and curriculum database
 * downloads, checksums, player versions, credentials and license registration, and hands each
 * result to a ResponseHandler callback. Each request method builds a new HTTP client, adds headers
 * and passes in a handler from this package that writes files, extracts archives and reports back.
 * Download handlers that get status 412 call refreshTokenThenRetry, which stores new tokens in the
 * constants class and reruns the same request through one Callable or reports failure through
 * another. All those handlers share retryCount, so three failed refreshes on one controller stop
 * later 412 replies from starting refreshes.
 */
package app.content.download;

import android.util.Base64;
import android.util.Log;

import app.api.RemoteApi;
import app.data.dao.ContentDao;
import app.database.ContentDatabaseHelper;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import app.net.client.SyncHttpClient;

import com.drabetec.bukiphone.services.application.App;
import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.bukiphone.services.util.BukiConstants;
import com.drabetec.bukiphone.services.util.FileUtils;
import com.drabetec.bukiphone.services.util.ResponseHandler;
import com.drabetec.bukiphone.services.util.Utils;
import com.drabetec.common.crypto.exception.EncryptionException;
import com.drabetec.common.crypto.symmetric.AES;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentDownloadCtrl implements RemoteApi {
    /**
     * Replaced by each initAsyncClient call; only fetchWidgets uses it.
     */
    AsyncHttpClient asyncClient;
    /**
     * Recreated by initSyncClient or configureSyncClient before each request, so headers added for
     * an earlier request are dropped; headers have to be added after that call.
     */
    SyncHttpClient syncClient;
    ContentDao contentManager;
    /**
     * Counts token refreshes that failed since the last successful one; handlers refresh only
     * while it is below 3, and a successful refresh sets it back to 0.
     */
    int retryCount = 0;

    /**
     * True when the string parses as a Java int: "12" and "-3" pass, while "v2", "", null and
     * "3000000000" (beyond the int range) fail. RepositoryHandler uses it to pick version folders.
     */
    boolean isNumeric(final String str) {
        boolean isNumeric;
        try {
            Integer.parseInt(str);
            isNumeric = true;
        } catch (final NumberFormatException e) {
            isNumeric = false;
        }
        return isNumeric;
    }

    /**
     * Shorthand for a new sync client with 100000 as both the connect and the response timeout.
     */
    private void initSyncClient() {
        configureSyncClient(100000, 100000);
    }

    /**
     * Resolves both paths canonically, which removes ".." segments, then accepts the file only if
     * it equals the base or starts with the base plus a separator. With base "/r/tmp",
     * "/r/tmp/7.db" passes, "/r/tmp/../x.zip" resolves to "/r/x.zip" and fails, and "/r/tmp2/a"
     * fails because the separator is required. An IOException during resolution counts as outside.
     */
    private static boolean isWithin(final String baseDir, final File file) {
        try {
            final String base = new File(baseDir).getCanonicalPath();
            final String path = file.getCanonicalPath();
            return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Fetch lesson plan package from Server
    @Override
    public RequestHandle fetchWidgets(final HashMap<String, String> params, final ResponseHandler<List<WidgetInfo>> h) {
        // Starts an asynchronous download of package id to a temp zip; RepositoryHandler extracts
        // it and fills this list with one WidgetInfo per widget. Returns the request handle, or
        // null after reporting failure when id would put a file outside its folder.
        final List widgets = new ArrayList<WidgetInfo>();
        final String id = params.get("id");
        // The Authorization header comes from the caller's accessToken entry rather than the
        // constants class, which is why RepositoryRetryCall copies the refreshed token into the
        // map before retrying.
        final String token = params.get("accessToken");
        this.initAsyncClient();
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_EXPORT_LESSON_PLAN_URL;
        final RequestParams requestParams = new RequestParams();
        asyncClient.addHeader("Authorization", token);
        // Every map entry, including id and accessToken, is sent as a query parameter.
        final Set<String> keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, params.get(key));
        }
        // Download the zip file outside the repository folder
        final File ziptarget = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH + id + ".zip");
        // Both the zip target and the later extraction folder repository/id are checked before
        // anything is written; an id such as "../x" moves the zip out of the temp folder, so the
        // callback gets -1 and no request is sent.
        if (!isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH, ziptarget)
                || !isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH, new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.REPOSITORY_PATH + id))) {
            h.onFailure(-1, "Invalid id: " + id);
            return null;
        }
        // Folders are created only after validation, so a rejected id creates none.
        ziptarget.getParentFile().mkdirs();
        asyncClient.setEnableRedirects(true);
        // Try to get the lesson plan package
        final RequestHandle requestHandle = asyncClient.get(requestURL, requestParams, new RepositoryHandler(this, ziptarget, h, id, widgets, params));
        requestHandle.setTag(params.get("id"));
        return requestHandle;
    }

    // Request OAuth credentials from Server
    @Override
    public void fetchOAuthCredentials(final HashMap<String, String> params, final ResponseHandler<JSONObject> h) {
        // Posts the caller's map as form fields, with no Authorization header, and passes the JSON
        // reply or the failure straight to h.
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_OAUTH_TOKEN_URL;
        final RequestParams requestParams = new RequestParams();
        final Set<String> keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, params.get(key));
        }
        initSyncClient();
        Log.d("ContentDownloadCtrl", "Requesting oauth credentials");
        // JsonHttpResponseHandler calls the String overload when the error body is not JSON and
        // the JSONObject overload when it is; both report the status.
        syncClient.post(requestURL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                Log.d("ContentDownloadCtrl", "Got oauth credentials");
                h.onSuccess(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String errorStr, final Throwable error) {
                Log.d("ContentDownloadCtrl", "Failed to get oauth credentials");
                h.onFailure(statusCode, errorStr);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final Throwable error, final JSONObject response) {
                Log.d("ContentDownloadCtrl", "Failed to get oauth credentials");
                h.onFailure(statusCode, error.getMessage());
            }
        });
    }

    // Fetch Framework Package from Server
    @Override
    public void downloadFramework(final HashMap<String, String> params, final ResponseHandler<String> h) {
        // Get the access token from the constants file
        final String token = BukiConstants.ACCESS_TOKEN;
        // Only the fallback flag is read from params; the map itself is not sent. A missing value,
        // or anything other than "true" in any case, turns the alternate-server fallback off. The
        // token is read from the constants class on every call, so a retry after
        // refreshTokenThenRetry uses the new value.
        final boolean useAltServer = Boolean.parseBoolean(params.get("useSchoolServerOnFailure"));
        initSyncClient();
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_EXPORT_FRAMEWORK_URL;
        // Authorization is set to the headers
        syncClient.addHeader("Authorization", token);
        // Try to get the framework files
        Log.v("ContentDownloadCtrl", "Downloading framework files from: " + requestURL);
        syncClient.setEnableRedirects(true);
        // Download the zip file outside the repository folder
        final File ziptarget = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH + "FRAMEWORK" + ".zip");
        ziptarget.getParentFile().mkdirs();
        // FrameworkHandler gets the response body in this zip and then replaces the player folder
        // with its contents.
        syncClient.get(requestURL, new FrameworkHandler(this, ziptarget, h, params, useAltServer));
    }

    // Fetch Curriculum Database checksum from Server
    @Override
    public void fetchCurriculumChecksum(final HashMap<String, String> params, final ResponseHandler<String> h) {
        // Get the access token from the constants file
        final String token = BukiConstants.ACCESS_TOKEN;
        // gradeLevel goes into both the URL and a file name, and a missing entry becomes the text
        // "null" in each. For gradeLevel "5" the request goes to CURRICULUM_URL + "5/checkSum".
        final String gl = params.get("gradeLevel");
        final boolean useAltServer = Boolean.parseBoolean(params.get("useSchoolServerOnFailure"));
        initSyncClient();

        final String requestUrl = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_CURRICULUM_URL + gl + "/checkSum";
        // Authorization is set to the headers
        syncClient.addHeader("Authorization", token);

        syncClient.setEnableRedirects(true);
        // This .db path is built only to validate gradeLevel and create the temp folder; the
        // checksum arrives as text and is not written to it.
        final File target = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH + gl + ".db");
        if (!isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH, target)) {
            h.onFailure(-1, "Invalid grade level: " + gl);
            return;
        }
        target.getParentFile().mkdirs();
        // ChecksumHandler keeps params so that a refresh or fallback can call this method again
        // with the same map.
        syncClient.get(requestUrl, new ChecksumHandler(this, params, h, useAltServer));
    }

    // Get the player package versions
    @Override
    public void fetchPlayerVersions(final HashMap<String, String> params, final ResponseHandler<JSONObject> h) {
        // Sends the whole map as form fields with the access token from the constants class;
        // PlayerVersionHandler handles 412 refreshes, and since this method reads the constant
        // again, a retry uses the new token.
        final String requestUrl = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_EXPORT_PLAYER_VERSION;
        final RequestParams requestParams = new RequestParams();

        final Set keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, params.get(key));
        }

        initSyncClient();
        syncClient.setEnableRedirects(true);
        syncClient.addHeader("Authorization", BukiConstants.ACCESS_TOKEN);
        syncClient.post(requestUrl, requestParams, new PlayerVersionHandler(this, h, params));
    }

    @Override
    public void submitFeedback(final HashMap<String, String> params, final ResponseHandler<String> h) {
        // Registers the device. It posts user, device and product details as one JSON body. When
        // the server's code equals LICENSE_RESULT_SUCCESS, it encrypts an identifying string that
        // includes the server's reference, requests the license key with it and saves the returned
        // bytes to the license file. h is told of success only after that file is written.
        try {
            final String requestUrl = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_LICENSE_URL;
            // Resulting body: userParams holds principalName and sid, deviceInfo holds hostName
            // and macAddress, productInfo holds OSName, OSVersion and product, each copied from
            // the map under the same key.
            final JsonObject jsonParams = new JsonObject();
            final JsonObject userParams = new JsonObject();
            final JsonObject deviceInfo = new JsonObject();
            final JsonObject productInfo = new JsonObject();

            userParams.addProperty("principalName", (String) params.get("principalName"));
            userParams.addProperty("sid", (String) params.get("sid"));

            deviceInfo.addProperty("hostName", (String) params.get("hostName"));
            deviceInfo.addProperty("macAddress", (String) params.get("macAddress"));

            productInfo.addProperty("OSName", (String) params.get("OSName"));
            productInfo.addProperty("OSVersion", (String) params.get("OSVersion"));
            productInfo.addProperty("product", (String) params.get("product"));

            jsonParams.add("userParams", userParams);
            jsonParams.add("deviceInfo", deviceInfo);
            jsonParams.add("productInfo", productInfo);

            final Gson serializer = new Gson();

            initSyncClient();
            syncClient.addHeader("Accept", "application/json");
            // The entity is posted with content type "text", while the Accept header asks for
            // JSON.
            syncClient.post(null, requestUrl, new StringEntity(serializer.toJson(jsonParams)), "text", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                    String reference = "123456";
                    String content;
                    // Both code and reference are required: if either is missing, content is set
                    // to "404" afterwards, replacing any code already read, and the comparison
                    // below sees "404".
                    try {
                        content = response.getString("code");
                        reference = response.getString("reference");
                    } catch (Exception e) {
                        content = "404";
                    }
                    if (content.equals(BukiConstants.LICENSE_RESULT_SUCCESS)) {
                        try {
                            // This local params shadows the outer map. The plain text is
                            // deviceId#macAddress#reference#Android, for example
                            // "d1#m1#r1#Android".
                            final String params = Utils.getDeviceId() + "#" + Utils.getMacAddress() + "#" + reference + "#Android";
                            final AES aes = new AES(BukiConstants.COMMON_IV, BukiConstants.COMMON_KEY);
                            // The AES output is Base64-encoded with the URL-safe alphabet ("-" and
                            // "_" in place of "+" and "/") and turned back into a UTF-8 string so
                            // it can travel as a form field.
                            final String encrypted2 = org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.encode(aes.encryptByte(params.getBytes("UTF-8"), true), Base64.URL_SAFE));
                            final HashMap<String, String> map = new HashMap<>();
                            map.put("encrypted", encrypted2);
                            fetchLicenseKey(map, new ResponseHandler<byte[]>() {
                                @Override
                                public void onSuccess(final byte[] response) {
                                    try {
                                        // Writes the raw response bytes under ROOT_FILE_PATH with
                                        // the license file name; a write error is reported to h
                                        // with -1.
                                        FileUtils.writeFile(response, BukiConstants.ROOT_FILE_PATH, BukiConstants.LICENSE_KEY_FILE_NAME);
                                        Log.d("ContentDownloadCtrl", "License file saved to: " + BukiConstants.ROOT_FILE_PATH + BukiConstants.LICENSE_KEY_FILE_NAME);
                                        h.onSuccess("Sucesss");
                                    } catch (IOException e) {
                                        Log.e("ContentDownloadCtrl", e.getMessage());
                                        h.onFailure(-1, e.getMessage());
                                    }
                                }

                                @Override
                                public void onFailure(final int statusCode, final String message) {
                                    h.onFailure(statusCode, message);
                                }

                                @Override
                                public void onProgress(final int bytesWritten, final int totalSize) {
                                }
                            });
                        } catch (EncryptionException e) {
                            Log.e("ContentDownloadCtrl", e.getMessage());
                        } catch (UnsupportedEncodingException e) {
                            Log.e("ContentDownloadCtrl", e.getMessage());
                        }
                    } else {
                        h.onFailure(-1, content);
                    }
                }

                @Override
                public void onFailure(final int statusCode, final Header[] headers, final String errorStr, final Throwable error) {
                    // Log error message
                    Log.e("ContentDownloadCtrl", errorStr);
                }
            });
        } catch (UnsupportedEncodingException e) {
            Log.e("ContentDownloadCtrl", e.getMessage());
        }
    }

    public void fetchLicenseKey(final HashMap<String, String> params, final ResponseHandler<byte[]> h) {
        // Posts the map as form fields and returns the raw response body as bytes, with no
        // Authorization header and no 412 refresh.
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_LICENSE_KEY_URL;
        final RequestParams requestParams = new RequestParams();
        final Set<String> keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, (String) params.get(key));
        }
        initSyncClient();
        syncClient.post(requestURL, requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                h.onSuccess(bytes);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable error) {
                h.onFailure(statusCode, error.getMessage());
            }
        });
    }

    public void refreshAccessToken(final HashMap<String, String> params, final ResponseHandler<JSONObject> h) {
        // Exchanges the refresh credentials in the map for a JSON reply, from which
        // refreshTokenThenRetry reads access_token and refresh_token; it has no retry logic of its
        // own.
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_REFRESH_TOKEN_URL;
        final RequestParams requestParams = new RequestParams();

        final Set keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, params.get(key));
        }

        this.initSyncClient();
        syncClient.post(requestURL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                h.onSuccess(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String errorStr, final Throwable error) {
                h.onFailure(statusCode, errorStr);
            }
        });
    }

    /**
     * Replaces the shared sync client with a new one that has redirects on, automatic retries set
     * to zero and the connect timeout reused as the retry timeout. It is returned so
     * fetchCredentials can use it directly.
     */
    private SyncHttpClient configureSyncClient(final int connectionTimeout, final int socketTimeout) {
        this.syncClient = new SyncHttpClient();
        syncClient.setConnectTimeout(connectionTimeout);
        syncClient.setResponseTimeout(socketTimeout);
        syncClient.setEnableRedirects(true);
        syncClient.setMaxRetriesAndTimeout(0, connectionTimeout);
        return syncClient;
    }

    private void initAsyncClient() {
        configureAsyncClient(100000, 100000);
    }

    /**
     * Same settings as configureSyncClient, applied to a new async client stored in asyncClient.
     */
    private void configureAsyncClient(final int connectionTimeout, final int socketTimeout) {
        this.asyncClient = new AsyncHttpClient();
        asyncClient.setConnectTimeout(connectionTimeout);
        asyncClient.setResponseTimeout(socketTimeout);
        asyncClient.setEnableRedirects(true);
        asyncClient.setMaxRetriesAndTimeout(0, connectionTimeout);
    }

    @Override
    public void fetchCredentials(final HashMap<String, String> params, final ResponseHandler<JSONObject> h) {
        // Posts to the same refresh-token endpoint as refreshAccessToken and forwards the JSON
        // reply; the only difference is that it uses the client returned by configureSyncClient.
        final String requestURL = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_REFRESH_TOKEN_URL;
        final RequestParams requestParams = new RequestParams();

        final Set keySet = params.keySet();
        final Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            final String key = (String) iterator.next();
            requestParams.put(key, params.get(key));
        }

        final SyncHttpClient client = this.configureSyncClient(100000, 100000);
        client.post(requestURL, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final JSONObject response) {
                h.onSuccess(response);
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String errorStr, final Throwable error) {
                h.onFailure(statusCode, errorStr);
            }
        });
    }

    //Fetch Curriculum Database from Server
    @Override
    public void downloadFile(final HashMap<String, String> params, final ResponseHandler<File> h) {
        // Get the access token from the constants file
        final String token = BukiConstants.ACCESS_TOKEN;
        // Fetches the curriculum database for a grade level. With zip "true" in any case,
        // gradeLevel "7" requests CURRICULUM_URL + "7?zip=true" into tmp/7.db.zip; otherwise it
        // requests CURRICULUM_URL + "7" into tmp/7.db.
        final String gl = params.get("gradeLevel");
        final boolean zip = params.get("zip") != null && params.get("zip").equalsIgnoreCase("true");
        final boolean useAltServer = Boolean.parseBoolean(params.get("useSchoolServerOnFailure"));
        this.initSyncClient();
        final String zipParam = zip ? "?zip=" + zip : "";
        final String zipExt = zip ? ".zip" : "";
        final String requestUrl = BukiConstants.CONTENT_BASE_URL + BukiConstants.CONTENT_CURRICULUM_URL + gl + zipParam;

        // Authorization is set to the headers
        syncClient.addHeader("Authorization", token);

        // Try to get the curriculum database
        Log.v("ContentDownloadCtrl", "Downloading curriculum database from: " + requestUrl);

        syncClient.setEnableRedirects(true);
        final File target = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH + gl + ".db" + zipExt);
        // Three paths depend on gradeLevel, and each must stay inside its base: the download
        // target, the tmp/gl.db that CurriculumDbHandler copies from, and the final database it
        // copies to. If any check fails, -1 is reported before a request is made.
        if (!isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH, target)
                || !isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.TEMP_DOWNLOAD_PATH, new File(target.getParent() + File.separator + gl + ".db"))
                || !isWithin(BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH, new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.CURRICULUM_DB_PATH + gl + ".db"))) {
            h.onFailure(-1, "Invalid grade level: " + gl);
            return;
        }
        target.getParentFile().mkdirs();
        // The handler keeps params and the fallback flag so that a refresh or alternate-server
        // attempt can call this method again.
        syncClient.get(requestUrl, new CurriculumDbHandler(this, target, gl, zip, h, params, useAltServer));
    }

    // Refreshes the access token, then runs retry on success or fail on failure
    void refreshTokenThenRetry(final Callable<Void> retry, final Callable<Void> fail) {
        FileUtils.readKey();
        final HashMap<String, String> args = new HashMap<>();
        args.put("clientId", BukiConstants.CLIENT_ID);
        args.put("clientSecret", BukiConstants.CLIENT_SECRET);
        args.put("refreshToken", BukiConstants.REFRESH_TOKEN);
        // Each call makes one refresh attempt, and which of the two Callables runs decides whether
        // the original request is repeated.
        refreshAccessToken(args, new ResponseHandler<JSONObject>() {
            @Override
            public void onFailure(int statusCode, String errorStr) {
                try {
                    // The count rises before fail runs. A 412 seen with retryCount at 2 still
                    // starts one refresh; if that fails too, retryCount becomes 3 and later 412
                    // replies skip the refresh.
                    retryCount++;
                    fail.call();
                } catch (Exception e) {
                    Log.e("ContentDownloadCtrl", e.getMessage());
                }
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {

            }

            @Override
            public void onSuccess(JSONObject obj) {
                try {
                    // The new tokens go into the shared constants, where downloadFramework,
                    // fetchCurriculumChecksum, fetchPlayerVersions and downloadFile read
                    // ACCESS_TOKEN again when the retry runs. If refresh_token is missing,
                    // ACCESS_TOKEN has already been replaced by the time the JSONException is
                    // caught.
                    BukiConstants.ACCESS_TOKEN = obj.getString("access_token");
                    BukiConstants.REFRESH_TOKEN = obj.getString("refresh_token");
                    // Resetting the count before the retry gives the repeated request a fresh
                    // allowance of three failed refreshes.
                    retryCount = 0;
                    retry.call();
                } catch (JSONException e) {
                    Log.e("ContentDownloadCtrl", e.getMessage());
                    // A reply without the token fields is treated as a failed refresh: retryCount
                    // rises and fail runs.
                    onFailure(-1, e.getMessage());
                } catch (Exception e) {
                    // Exceptions thrown by the retry Callable itself are only logged.
                    Log.e("ContentDownloadCtrl", e.getMessage());
                }
            }
        });

    }

    @Override
    public void savePlayable(Playable playable) {
        // Builds a new ContentDao over a new database helper on the application context for every
        // save, replacing contentManager.
        this.contentManager = new ContentDao(new ContentDatabaseHelper(App.getAppContext()));
        contentManager.save(playable);
    }
}
