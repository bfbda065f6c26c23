package ca.ralravio.android.common.push;

import android.content.Context;

import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Analytics;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.PushDispatcher;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

@SuppressWarnings("unused")
public class XgPushMessageReceiver extends XGPushBaseReceiver {

    private static final Logger3 logger = LoggerFactory.getLogger(XgPushMessageReceiver.class);

    /**
     * 接收到透传/通知消息回调
     */
    @Override
    public void onTextMessage(final Context context, final XGPushTextMessage message) {
        // A null content throws on the contains call, since nothing here catches it.
        final String customContent = message.getContent();
        logger.trace("xg push txt: " + customContent);
        final String payload;
        // A plain substring check decides the format: content with a quoted title key is parsed as
        // a PushMessage and only its content field is dispatched, anything else goes through
        // unchanged.
        if (customContent.contains("\"title\":")) {
            final PushMessage pushPayload = Analytics.JSON.fromJson(customContent, PushMessage.class);
            payload = pushPayload.content;
        } else {
            payload = customContent;
        }
        new PushDispatcher().dispatch(context, payload);
    }

    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult notification) {
        // Shown notifications are dispatched too, so a message delivered both as text and as
        // notification reaches the dispatcher twice.
        final String payload = notification.getContent();
        logger.trace("xg push: " + payload);
        new PushDispatcher().dispatch(context, payload);
    }

    @Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult xgPushClickedResult) {
        // Clicks are only logged; nothing is dispatched.
        logger.trace("----");
    }

    @Override
    public void onRegisterResult(Context context, int i, XGPushRegisterResult xgPushRegisterResult) {

    }

    @Override
    public void onUnregisterResult(Context context, int i) {

    }

    @Override
    public void onSetTagResult(Context context, int i, String s) {

    }

    @Override
    public void onDeleteTagResult(Context context, int i, String s) {

    }

}
