/*
 * Stand-in for the Tencent XG push SDK's XGIOperateCallback (a push SDK): the
 * answer to XGPushManager.registerPush. onSuccess's data is the device token (a String).
 */
package com.tencent.android.tpush;

public interface XGIOperateCallback {
    void onSuccess(Object data, int flag);

    void onFail(Object data, int errCode, String msg);
}
