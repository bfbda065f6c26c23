/*
 * Stand-in for Apache Cordova's CordovaPlugin.
 * CordovaActivity creates the plugins its config.xml names, calls initialize once its web view
 * is shown, and posts page events to onMessage ("onPageStarted" / "onPageFinished", with the
 * URL as data).
 */
package org.apache.cordova;

public class CordovaPlugin {

    public CordovaPlugin() {
    }

    /** Called once, after the web view is in the activity's content view. */
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    }

    /** Receives a message posted by the host; answers null when it has nothing to return. */
    public Object onMessage(String id, Object data) {
        return null;
    }
}
