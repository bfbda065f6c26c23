/*
 * Stand-in for the Tencent XG push SDK's XGPushRegisterResult (a push SDK).
 * The app reads nothing from it, so it carries nothing.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {

    public XGPushRegisterResult() {
    }
}
