/*
 * Stand-in for the Huawei HMS (2.x) push SDK's PushReceiver (a push SDK).
 * No push service runs here: this is a plain BroadcastReceiver. An intent with the action
 * ACTION_PUSH_MSG ("com.huawei.hms.support.api.push.action.PUSH_MSG") is handed to onPushMsg:
 * the "payload" extra as bytes (a byte[] extra as is, a String extra encoded as UTF-8, otherwise
 * null) and the intent's extras as the bundle. Other actions are ignored.
 */
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public abstract class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_PUSH_MSG = "com.huawei.hms.support.api.push.action.PUSH_MSG";
    public static final String EXTRA_PAYLOAD = "payload";

    /** Called with a pushed message; answers whether it was consumed. Does nothing by default. */
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_PUSH_MSG.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        byte[] msg = null;
        if (extras != null) {
            Object payload = extras.get(EXTRA_PAYLOAD);
            if (payload instanceof byte[]) {
                msg = (byte[]) payload;
            } else if (payload instanceof String) {
                msg = ((String) payload).getBytes(StandardCharsets.UTF_8);
            }
        }
        onPushMsg(context, msg, extras != null ? extras : new Bundle());
    }
}
