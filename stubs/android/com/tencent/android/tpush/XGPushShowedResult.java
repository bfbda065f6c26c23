/*
 * Stand-in for the Tencent XG push SDK's XGPushShowedResult (a push SDK):
 * a shown notification as XGPushBaseReceiver builds it from an intent's "content" extra.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {

    private final String content;

    public XGPushShowedResult(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
