/*
 * Combines three channels. A static, lazily created TextToSpeech is shared by every caller.
 * Messages are kept newest first in one SharedPreferences string. A singleton posts or cancels a
 * single ongoing notification. speak and saveMessage need only a context, while post and clear go
 * through getInstance.
 */
package ca.ralravio.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

/**
 * The driver's notices: spoken aloud, kept in the message list, or shown in one ongoing
 * notification.
 */
public class Preferences {
    private static final String MESSAGES = "messages";
    private static final String CHANNEL_ID = "status";
    /**
     * Reusing one id lets each post replace the previous notification and lets clear cancel it.
     */
    private static final int NOTIFICATION_ID = 1;
    /**
     * Created by the first speak call and kept for the whole process.
     */
    private static TextToSpeech textToSpeech;
    private static Preferences instance;
    private final Context context;

    private Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * synchronized so that concurrent first calls create only one instance; the context of every
     * later call is ignored.
     */
    public static synchronized Preferences getInstance(Context context) {
        if (instance == null) {
            instance = new Preferences(context);
        }
        return instance;
    }

    /**
     * Speaks the text; the speech engine is started on the first call and the text is spoken once
     * it is ready.
     */
    public static synchronized void speak(Context context, final String text) {
        if (textToSpeech != null) {
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
            return;
        }
        textToSpeech = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The first text is spoken only when the engine starts successfully; on failure it
                // is dropped.
                if (status == TextToSpeech.SUCCESS) {
                    textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
                }
            }
        });
    }

    /** Stops what is being spoken and drops what is queued. */
    public static synchronized void stopSpeaking() {
        // Does nothing before the first speak call.
        if (textToSpeech != null) {
            textToSpeech.stop();
        }
    }

    /**
     * Adds the message, with the time it came, to the front of the stored message list.
     */
    public static void saveMessage(Context context, String message) {
        SharedPreferences prefs = context.getSharedPreferences(MESSAGES, Context.MODE_PRIVATE);
        // Each entry is the time in milliseconds, a colon, then the message.
        String entry = System.currentTimeMillis() + ":" + message;
        String saved = prefs.getString(MESSAGES, "");
        // Newer entries go in front, joined by newlines: saved "A" plus new "B" is stored as
        // "B\nA".
        prefs.edit().putString(MESSAGES, saved.isEmpty() ? entry : entry + "\n" + saved).apply();
    }

    /**
     * Shows the text in the ongoing notification, replacing what it showed before.
     */
    public void post(String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and creating an existing channel again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /**
     * Cancels the notification that post shows.
     */
    public void clear() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTIFICATION_ID);
    }
}
