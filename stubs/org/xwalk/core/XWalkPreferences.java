// Plain stand-in for Crosswalk's XWalkPreferences. Not Crosswalk's code.
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkPreferences {
    public static synchronized void setValue(String key, boolean value) {
        if ("remote-debugging".equals(key)) {
            WebView.setWebContentsDebuggingEnabled(value);
        }
    }
}
