// Plain stand-in for the Crosswalk web view (org.xwalk.core.XWalkView), built on the platform
// WebView. Not Crosswalk's code.
package org.xwalk.core;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class XWalkView extends WebView {
    private static final String JAVASCRIPT_PREFIX = "javascript:";

    public XWalkView(Context context) {
        super(context);
        init();
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /** Runs a "javascript:" url, else loads url. */
    public void load(String url, String content) {
        // The content argument is ignored in this stub, unlike Crosswalk, which loads non-null
        // content as the page and uses url as its base.
        if (url != null && url.startsWith(JAVASCRIPT_PREFIX)) {
            evaluateJavascript(url.substring(JAVASCRIPT_PREFIX.length()), null);
        } else {
            loadUrl(url);
        }
    }

    public void setUIClient(final XWalkUIClient client) {
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                return client.onConsoleMessage(XWalkView.this, message.message(), message.lineNumber(),
                        message.sourceId(), toType(message.messageLevel()));
            }
        });
    }

    private static XWalkUIClient.ConsoleMessageType toType(ConsoleMessage.MessageLevel level) {
        if (level == null) {
            return XWalkUIClient.ConsoleMessageType.LOG;
        }
        switch (level) {
            case DEBUG:
                return XWalkUIClient.ConsoleMessageType.DEBUG;
            case ERROR:
                return XWalkUIClient.ConsoleMessageType.ERROR;
            case WARNING:
                return XWalkUIClient.ConsoleMessageType.WARNING;
            case TIP:
                return XWalkUIClient.ConsoleMessageType.INFO;
            default:
                return XWalkUIClient.ConsoleMessageType.LOG;
        }
    }
}
