/*
 * Shared queue of text messages, driven through one Handler. enqueue appends to the list and then
 * posts an enqueue message; on that message, while not paused, the handler posts a clear message.
 * reset and clearMessages empty the list, and reset also unpauses.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;

public class MessageQueue {

    private boolean paused = false;
    private final LinkedList<String> messages = new LinkedList<>();
    private final Context context;

    public static MessageQueue instance;

    private final Handler handler;
    private final int MSG_CLEAR = 1;
    private final int MSG_ENQUEUE = 2;

    private MessageQueue(Context ctx) {
        // The no-argument Handler binds to the Looper of the thread running this constructor, so
        // the first getInstance call must come from a thread with a Looper, such as the main
        // thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                if (inputMessage.what == MSG_ENQUEUE) {
                    if (!paused) {
                        MessageQueue.this.handler.obtainMessage(MSG_CLEAR).sendToTarget();
                    }
                }
            }
        };
        // Keeps the application context, so the cached instance does not hold on to an Activity
        // passed in.
        this.context = ctx.getApplicationContext();
    }

    public void clearMessages() {
        if (this.messages != null) {
            this.messages.clear();
        }
    }

    /**
     * Caches in a static field, so any caller can get the shared instance without holding
     * one.
     */
    public static MessageQueue getInstance(Context context) {
        if (instance == null) {
            instance = new MessageQueue(context);
        }

        return instance;
    }

    public void enqueue(String s) {

        if (this.messages != null) {
            this.messages.addLast(s);
        }

        // Posting after the add means the string is already in the list when the handler sees the
        // enqueue message.
        handler.obtainMessage(MSG_ENQUEUE).sendToTarget();
    }

    public void reset() {
        if (this.messages != null) {
            this.messages.clear();
        }
        this.paused = false;
    }

    private void drainQueue() {

    }

    public void onDrained() {

    }

}
