package app.net.client;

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
 * Retry policy for failed requests: retries while executionCount is at most maxRetries,
 * sleeping retrySleepTimeMs milliseconds before each retry.
 */
class RetryHandler implements cz.msebera.android.httpclient.client.HttpRequestRetryHandler {

    // exceptions that may be retried
    private static final HashSet<Class<?>> exceptionWhitelist = new HashSet<>();
    // exceptions that are not retried unless they are also in the set above
    private static final HashSet<Class<?>> exceptionBlacklist = new HashSet<>();

    static {
        exceptionWhitelist.add(NoHttpResponseException.class);
        exceptionWhitelist.add(UnknownHostException.class);
        exceptionWhitelist.add(SocketException.class);
        exceptionBlacklist.add(InterruptedIOException.class);
        exceptionBlacklist.add(SSLException.class);
    }

    private final int maxRetries;
    private final int retrySleepTimeMs;

    public RetryHandler(int maxRetries, int retryIntervalMs) {
        this.maxRetries = maxRetries;
        this.retrySleepTimeMs = retryIntervalMs;
    }

    @Override
    public boolean retryRequest(IOException exception, int executionCount, cz.msebera.android.httpclient.protocol.HttpContext context) {
        Boolean requestSent = (Boolean) context.getAttribute("http.request_sent");
        boolean sent = (requestSent != null && requestSent);
        // executionCount counts attempts made so far; with maxRetries = 3, failures on attempts 1
        // to 3 may retry and the fourth failure stops.
        boolean retry = (executionCount <= this.maxRetries);

        if (retry) {
            // retry if the exception is in the first set, or if it is not in the second one
            retry = isInList(exceptionWhitelist, exception) || !isInList(exceptionBlacklist, exception);
        }
        if (retry) {
            cz.msebera.android.httpclient.client.methods.HttpUriRequest currentRequest = (cz.msebera.android.httpclient.client.methods.HttpUriRequest) context.getAttribute("http.request");
            // With no request stored in the context there is nothing to resend, so give up without
            // sleeping.
            if (currentRequest == null) {
                return false;
            }
            // Blocks the calling thread for retrySleepTimeMs milliseconds.
            SystemClock.sleep(this.retrySleepTimeMs);
        } else {
            exception.printStackTrace();
        }
        return retry;
    }

    /**
     * Uses isInstance, so subclasses match too; a ConnectException counts as a SocketException.
     */
    protected boolean isInList(HashSet<Class<?>> list, Throwable error) {
        Iterator<Class<?>> it = list.iterator();
        while (it.hasNext()) {
            if (it.next().isInstance(error)) {
                return true;
            }
        }
        return false;
    }
}
