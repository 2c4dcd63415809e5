package c.b.a.a;

import java.io.UnsupportedEncodingException;

/**
 * Turns raw response bytes into text with the charset from f(); the no-argument constructor passes
 * UTF-8.
 */
public abstract class x extends c_2 {

    public x() {
        this("UTF-8");
    }

    public x(String encoding) {
        a(encoding);
    }

    public abstract void a(int statusCode, d.a.a.a.e_2[] headers, String responseString);

    public abstract void a(int statusCode, d.a.a.a.e_2[] headers, String responseString, Throwable throwable);

    @Override
    public void a(int statusCode, d.a.a.a.e_2[] headers, byte[] responseBytes) {
        a(statusCode, headers, a(responseBytes, f()));
    }

    @Override
    public void b(int statusCode, d.a.a.a.e_2[] headers, byte[] responseBytes, Throwable throwable) {
        a(statusCode, headers, a(responseBytes, f()), throwable);
    }

    public static String a(byte[] data, String charset) {
        try {
            String stringData = data == null ? null : new String(data, charset);
            // drop a leading byte order mark (U+FEFF)
            if (stringData != null && stringData.startsWith("\uFEFF"))
                return stringData.substring(1);
            else
                return stringData;
        } catch (UnsupportedEncodingException e) {
            c.b.a.a.a_2.j.b("TextHttpRH", "Encoding response into string failed", e);
            return null;
        }
    }
}
