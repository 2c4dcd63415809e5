package c.b.a.a;

import android.os.SystemClock;

import cz.msebera.android.httpclient.NoHttpResponseException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Iterator;

import javax.net.ssl.SSLException;

/**
 * Retry policy for failed requests: retries while executionCount is at most a, sleeping b
 * milliseconds before each retry.
 */
class u implements cz.msebera.android.httpclient.client.HttpRequestRetryHandler {

    // exceptions that may be retried
    private static final HashSet<Class<?>> c = new HashSet<>();
    // exceptions that are not retried unless they are also in the set above
    private static final HashSet<Class<?>> d = new HashSet<>();

    static {
        c.add(NoHttpResponseException.class);
        c.add(UnknownHostException.class);
        c.add(SocketException.class);
        d.add(InterruptedIOException.class);
        d.add(SSLException.class);
    }

    private final int a;
    private final int b;

    public u(int maxRetries, int retryIntervalMs) {
        this.a = maxRetries;
        this.b = retryIntervalMs;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, cz.msebera.android.httpclient.protocol.HttpContext context) {
        Boolean b = (Boolean) context.getAttribute("http.request_sent");
        boolean sent = (b != null && b);
        // executionCount counts attempts made so far; with a = 3, failures on attempts 1 to 3 may
        // retry and the fourth failure stops.
        boolean retry = (executionCount <= this.a);

        if (retry) {
            // retry if the exception is in the first set, or if it is not in the second one
            retry = a(c, exception) || !a(d, exception);
        }
        if (retry) {
            cz.msebera.android.httpclient.client.methods.HttpUriRequest currentRequest = (cz.msebera.android.httpclient.client.methods.HttpUriRequest) context.getAttribute("http.request");
            // With no request stored in the context there is nothing to resend, so give up without
            // sleeping.
            if (currentRequest == null) {
                return false;
            }
            // Blocks the calling thread for b milliseconds.
            SystemClock.sleep(this.b);
        } else {
            exception.printStackTrace();
        }
        return retry;
    }

    /**
     * Uses isInstance, so subclasses match too; a ConnectException counts as a SocketException.
     */
    protected boolean a(HashSet<Class<?>> list, Throwable error) {
        Iterator<Class<?>> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().isInstance(error)) {
                return true;
            }
        }
        return false;
    }
}
