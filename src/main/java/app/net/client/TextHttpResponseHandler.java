/*
 * Adapts the async HTTP client's byte-array callbacks to string callbacks. Both overridden
 * callbacks decode the body with the handler's charset, drop a leading byte order mark and pass
 * the text to the abstract string versions that subclasses implement.
 */
package app.net.client;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;

/**
 * Turns raw response bytes into text with the charset from getCharset(); the no-argument constructor passes
 * UTF-8.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {

    public TextHttpResponseHandler() {
        this("UTF-8");
    }

    public TextHttpResponseHandler(String encoding) {
        // Stored in the base handler; getCharset reads it back for every decode.
        setCharset(encoding);
    }

    public abstract void onSuccess(int statusCode, Header[] headers, String responseString);

    public abstract void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
        // The body text may be null when there were no bytes or the charset is unknown.
        onSuccess(statusCode, headers, getResponseString(responseBytes, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {
        onFailure(statusCode, headers, getResponseString(responseBytes, getCharset()), throwable);
    }

    public static String getResponseString(byte[] data, String charset) {
        try {
            String stringData = data == null ? null : new String(data, charset);
            // drop a leading byte order mark (U+FEFF)
            if (stringData != null && stringData.startsWith("\uFEFF"))
                return stringData.substring(1);
            else
                return stringData;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name gives null instead of an exception.
            AsyncHttpClient.log.e("TextHttpRH", "Encoding response into string failed", e);
            return null;
        }
    }
}
