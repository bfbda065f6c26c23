/*
 * Stand-in for the Tencent XG push SDK's XGPushTextMessage (a push SDK):
 * a pass-through message as XGPushBaseReceiver builds it from an intent's "content" extra.
 */
package com.tencent.android.tpush;

public class XGPushTextMessage {

    private final String content;

    public XGPushTextMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
