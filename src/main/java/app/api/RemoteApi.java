/*
 * Declares the remote operations the app needs: fetching credentials, widgets, OAuth credentials,
 * player versions and a curriculum checksum, downloading a file or a framework, submitting
 * feedback, and saving a playable. Every method but savePlayable takes its request parameters as a
 * string map and reports through a typed response handler, and only fetchWidgets also returns a
 * RequestHandle to the caller.
 */
package app.api;

import com.loopj.android.http.RequestHandle;

import com.drabetec.bukiphone.services.dom.Playable;
import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.bukiphone.services.util.ResponseHandler;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public interface RemoteApi {
    public void fetchCredentials(HashMap<String, String> params, ResponseHandler<JSONObject> handler);
    public RequestHandle fetchWidgets(HashMap<String, String> params, ResponseHandler<List<WidgetInfo>> handler);
    public void fetchOAuthCredentials(HashMap<String, String> params, ResponseHandler<JSONObject> handler);
    public void fetchPlayerVersions(HashMap<String, String> params, ResponseHandler<JSONObject> handler);
    public void downloadFile(HashMap<String, String> params, ResponseHandler<File> handler);
    public void downloadFramework(HashMap<String, String> params, ResponseHandler<String> handler);
    void savePlayable(Playable playable);
    void fetchCurriculumChecksum(HashMap<String, String> params, ResponseHandler<String> handler);
    void submitFeedback(HashMap<String, String> params, ResponseHandler<String> handler);
}
