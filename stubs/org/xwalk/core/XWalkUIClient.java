// Plain stand-in for Crosswalk's XWalkUIClient. Not Crosswalk's code.
package org.xwalk.core;

public class XWalkUIClient {
    /** The view is not kept: XWalkView.setUIClient hands it to every callback. */
    public XWalkUIClient(XWalkView view) {
    }

    /** Returns false: the message is not consumed. */
    public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId,
                                    ConsoleMessageType messageType) {
        return false;
    }

    public enum ConsoleMessageType {
        DEBUG, ERROR, LOG, INFO, WARNING
    }
}
