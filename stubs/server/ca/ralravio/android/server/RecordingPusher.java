package ca.ralravio.android.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The JDK-only Pusher: keeps every push in memory, in order, so a test can read what would have
 * been sent to each user (and hand it to the app's push handler itself).
 */
public class RecordingPusher implements Pusher {
    /** One push: to whom, what. */
    public static class Push {
        public final String uid;
        public final JsonObject message;

        Push(String uid, JsonObject message) {
            this.uid = uid;
            this.message = message;
        }

        public int type() {
            return message.get("type").getAsInt();
        }

        public String content() {
            return message.get("content").getAsString();
        }
    }

    private final List<Push> pushes = new ArrayList<>();

    @Override
    public synchronized void push(String uid, String event, JsonObject message) {
        // The event argument is dropped: only the uid and a deep copy of the message are kept.
        pushes.add(new Push(uid, message.deepCopy()));
    }

    public synchronized List<Push> to(String uid) {
        List<Push> result = new ArrayList<>();
        for (Push push : pushes) {
            if (push.uid.equals(uid)) {
                result.add(push);
            }
        }
        return result;
    }
}
