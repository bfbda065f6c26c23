package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * Data holder for the push message.
 */

public class PushMessage {

    public static final transient int MAX_PAYLOAD_SIZE = 80000;
    public static final transient int RETRY_DELAY = 500;
    /**
     * The same key is used by load() and save(), so only one push message is stored at a time.
     */
    private static final transient String KEY_PUSH_MESSAGE = "PushMessage";
    public static final transient int TYPE_BASIC = 1;
    public static final transient int TYPE_ALERT = 600;
    public static final transient int TYPE_SILENT = 700;

    /**
     * Push message ID
     */
    @SerializedName("id")
    public String messageId = "";

    /**
     * Message content
     */
    @SerializedName("content")
    public String content = "";

    /**
     * Message Type
     */
    @SerializedName("type")
    public int messageType = 0;

    /**
     * Extra data carried with the message, stored under the key "d".
     */
    @SerializedName("d")
    public String payload = "";

    /**
     * Boxed Long defaulting to 0L, so an unset time prints as "time=0" in toString().
     */
    @SerializedName("time")
    public Long timestamp = 0L;

    /**
     * Loads the stored push message.
     */
    public static PushMessage load() {
        return Analytics.INSTANCE.readAppJson(KEY_PUSH_MESSAGE, PushMessage.class);
    }

    /**
     * Replaces whatever message was previously stored under KEY_PUSH_MESSAGE.
     */
    public void save() {
        Analytics.INSTANCE.writeAppJson(KEY_PUSH_MESSAGE, this);
    }

    @Override
    public String toString() {
        // The whole payload is included, so the output grows with the size of "d".
        return "PushMessage{" + "id='" + messageId + '\'' +
                ", content='" + content + '\'' +
                ", type=" + messageType +
                ", time=" + timestamp +
                ", d=" + payload + '}';
    }
}
