/*
 * Stand-in for the Tencent XG push SDK's XGPushClickedResult (a push SDK).
 * The app reads nothing from it, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {

    public XGPushClickedResult() {
    }
}
