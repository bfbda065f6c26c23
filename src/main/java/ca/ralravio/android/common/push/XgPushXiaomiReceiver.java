package ca.ralravio.android.common.push;

import android.content.Context;

import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Logger3;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * Xiaomi push receiver
 */
@SuppressWarnings("unused")
public class XgPushXiaomiReceiver extends PushMessageReceiver {

    private static final Logger3 logger = LoggerFactory.getLogger(XgPushXiaomiReceiver.class);

    /**
     * 接收透传消息
     */
    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage miPushMessage) {
    }

    /**
     * 接收通知消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
    }

}
