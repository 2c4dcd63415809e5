/*
 * Serves local content over HTTP. The constructor opens the base server on ServerConfig.port, and
 * handleRequest splits each request path into route parts. The route parts, query parameters,
 * headers and posted body then go to a RequestDispatcher. create builds the server and keeps the
 * latest successful one in a static field.
 */
package app.server;

import android.content.Context;
import android.util.Log;

import app.config.RequestDispatcher;
import app.config.ServerConfig;
import app.net.BaseContentServer;
import app.net.ContentRequest;
import app.net.response.ContentResponse;

import com.drabetec.common.crypto.exception.EncryptionException;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer extends BaseContentServer {

    /**
     * Receives every request this server handles; built in the constructor from the weak context
     * reference.
     */
    final RequestDispatcher dispatcher;
    /**
     * Set by create on success; a failed create leaves the previous value as it was and returns
     * null.
     */
    static ContentServer instance;

    protected ContentServer(
            WeakReference<Context> context,
            String key,
            String aesIV,
            String privateKey,
            String publicKey) throws IOException, EncryptionException {
        super(ServerConfig.port);
        this.dispatcher = new RequestDispatcher(context);
    }

    public static ContentServer create(
            WeakReference<Context> context,
            String key,
            String aesIV,
            String privateKey,
            String publicKey) {
        // Constructor exceptions are logged and turned into a null result, so callers must check
        // what create returns.
        try {
            instance = new ContentServer(context, key, aesIV, privateKey, publicKey);
        } catch (IOException e) {
            Log.e("contentserver", "IO Exception", e);
            return null;
        } catch (EncryptionException e) {
            Log.e("contentserver", "Encryption Exception", e);
            return null;
        }
        return instance;
    }

    @Override
    public ContentResponse handleRequest(ContentRequest request) {


        String urlRequest = request.getUri();
        Log.d("contentserver", urlRequest);
        List<String> urlParts = new ArrayList<>();
        // Known framework prefixes produce two parts: the prefix and the whole path without its
        // leading slash. For example, "/PAGES/PAGEFRAMEWORK/js/a.js" gives "PAGES/PAGEFRAMEWORK"
        // and "PAGES/PAGEFRAMEWORK/js/a.js". Matching is case-sensitive and checks only the start
        // of the path.
        if (urlRequest.startsWith("/RICHBOOKEXPORT")) {
            urlParts.add("RICHBOOKEXPORT");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK")) {
            urlParts.add("PAGES/FRAMEWORKFILES/WIDGETFRAMEWORK");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK")) {
            urlParts.add("PAGES/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK")) {
            urlParts.add("FRAMEWORKFILES/EXTERNALWIDGETFRAMEWORK");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/PAGES/PAGEFRAMEWORK")) {
            urlParts.add("PAGES/PAGEFRAMEWORK");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/PAGES/FRAMEWORKFILES/QAFRAMEWORK")) {
            urlParts.add("PAGES/FRAMEWORKFILES/QAFRAMEWORK");
            urlParts.add(urlRequest.substring(1));
        } else if (urlRequest.startsWith("/FRAMEWORKFILES")) {
            urlParts.add("FRAMEWORKFILES");
            urlParts.add(urlRequest.substring(1));
        } else {
            // Any other path is split on slashes with empty pieces dropped, so
            // "/lesson/12/index.html" gives lesson, 12 and index.html, and a doubled slash adds
            // nothing.
            String[] urlParts2 = urlRequest.split("/");
            for (String urlPart : urlParts2) {
                if (!urlPart.isEmpty()) {
                    urlParts.add(urlPart);
                }
            }
        }
        Map<String, String> params = request.getParameters();
        Map<String, String> headers = request.getHeaders();
        Map<String, String> files = new HashMap<>();

        // parseBody fills files; a failure is only logged, and the request is still dispatched
        // with whatever files holds.
        try {
            request.parseBody(files);
        } catch (IOException e) {
            Log.d("contentserver", "IO Exception", e);
        } catch (ResponseException e) {
            Log.d("contentserver", "Response Exception", e);
        }

        // files.get("postData") is null when no body was stored under that key.
        return dispatcher.dispatch(urlParts, params, files.get("postData"), headers);
    }
}
