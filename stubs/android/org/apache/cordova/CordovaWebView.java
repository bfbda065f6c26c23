/*
 * Stand-in for Apache Cordova's CordovaWebView:
 * the web view a plugin is attached to, here only its Android View.
 */
package org.apache.cordova;

import android.view.View;

public interface CordovaWebView {

    View getView();
}
