/*
 * Stand-in for the Xiaomi MiPush SDK's MiPushMessage (a push SDK): the
 * message PushMessageReceiver builds from an intent's "content" extra.
 */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String content;

    public MiPushMessage(String content) {
        this.content = content;
    }

    /** The payload the message arrived with (null if the intent carried none). */
    public String getContent() {
        return content;
    }
}
