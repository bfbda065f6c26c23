/*
 * Stand-in for Apache Cordova's CordovaInterface: what a plugin gets from its host, here only the
 * host's Context.
 */
package org.apache.cordova;

import android.content.Context;

public interface CordovaInterface {

    Context getContext();
}
