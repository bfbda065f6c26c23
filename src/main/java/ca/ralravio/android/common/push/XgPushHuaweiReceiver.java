package ca.ralravio.android.common.push;

import android.content.Context;
import android.os.Bundle;

import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.PushDispatcher;

import com.huawei.hms.support.api.push.PushReceiver;

import java.nio.charset.StandardCharsets;

/**
 * Huawei push receiver.
 */
@SuppressWarnings("unused")
public class XgPushHuaweiReceiver extends PushReceiver {

    /**
     * Messages are logged at trace level, so full push payloads reach the log only when trace
     * output is enabled.
     */
    private static final Logger3 logger = LoggerFactory.getLogger(XgPushHuaweiReceiver.class);

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        try {
            // The raw bytes are decoded as UTF-8; a null message throws here and is swallowed by
            // the catch below.
            final String payload = new String(msg, StandardCharsets.UTF_8);
            logger.trace("hw push: " + payload);
            new PushDispatcher().dispatch(context, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Every path returns false, including after a successful dispatch.
        return false;
    }

}
