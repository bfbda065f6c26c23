/*
 * Stand-in for Apache Cordova's CordovaInterface (cordova-android is not served by any
 * registry): what a plugin gets from its host, here only the host's Context.
 */
package org.apache.cordova;

import android.content.Context;

public interface CordovaInterface {

    Context getContext();
}
