package ca.ralravio.android.server;

import com.google.gson.JsonObject;

/**
 * How BackendServer reaches a signed-in app: one message on the Socket.IO event the app listens
 * on ("app", a PushMessage as a JSON string: id, content, type, d, time).
 */
public interface Pusher {
    void push(String uid, String event, JsonObject message);

    default void stop() {
    }
}
