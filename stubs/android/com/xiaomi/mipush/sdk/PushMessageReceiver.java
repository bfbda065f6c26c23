/*
 * Stand-in for the Xiaomi MiPush SDK's PushMessageReceiver (a push SDK).
 * No push service runs here: this is a plain BroadcastReceiver whose onReceive hands an incoming
 * intent's "content" extra, wrapped in a MiPushMessage, to the callback its action names:
 *   ACTION_PASS_THROUGH_MESSAGE  "com.xiaomi.mipush.action.PASS_THROUGH_MESSAGE" -> onReceivePassThroughMessage
 *   ACTION_NOTIFICATION_ARRIVED  "com.xiaomi.mipush.action.NOTIFICATION_ARRIVED"  -> onNotificationMessageArrived
 * Other actions are ignored. Both callbacks do nothing unless overridden.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_PASS_THROUGH_MESSAGE = "com.xiaomi.mipush.action.PASS_THROUGH_MESSAGE";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.xiaomi.mipush.action.NOTIFICATION_ARRIVED";
    public static final String EXTRA_CONTENT = "content";

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_PASS_THROUGH_MESSAGE.equals(action)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        } else if (ACTION_NOTIFICATION_ARRIVED.equals(action)) {
            onNotificationMessageArrived(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT)));
        }
    }
}
