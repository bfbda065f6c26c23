/*
 * Stand-in for Apache Cordova's CordovaWebView (cordova-android is not served by any registry):
 * the web view a plugin is attached to, here only its Android View.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {

    View getView();
}
