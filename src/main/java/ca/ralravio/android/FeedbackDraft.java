/*
 * Keeps at most one draft: every save and read uses a single ObjectStore key, so all drafts share
 * one entry.
 */
package ca.ralravio.android;

import com.google.gson.annotations.SerializedName;

/**
 * A note on a ride, kept as a draft until the server has it. type is 0 from the passenger, 1
 * from the driver.
 */
public class FeedbackDraft {
    private static final transient String STORE_KEY = "FeedbackDraft";

    @SerializedName("note")
    public String note = "";

    /**
     * Sent as rid in the JSON.
     */
    @SerializedName("rid")
    public String requestId = "";

    @SerializedName("type")
    public Integer type = 0;

    public static FeedbackDraft getInstance() {
        return ObjectStore.INSTANCE.get(STORE_KEY, FeedbackDraft.class);
    }

    public void save() {
        ObjectStore.INSTANCE.put(STORE_KEY, this);
    }
}
