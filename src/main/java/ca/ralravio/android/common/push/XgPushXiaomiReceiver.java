package ca.ralravio.android.common.push;

import android.content.Context;

import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.PushDispatcher;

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
        logger.trace("mi push txt: " + miPushMessage.getContent());
        new PushDispatcher().dispatch(context, miPushMessage.getContent());
    }

    /**
     * 接收通知消息
     */
    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage miPushMessage) {
        logger.trace("mi push: " + miPushMessage.getContent());
        new PushDispatcher().dispatch(context, miPushMessage.getContent());
    }

}
