package ca.ralravio.android;

import android.content.Context;

/** Spoken prompts during a ride, through the app's speech engine (Preferences.speak). */
public class TextSpeaker {
    public static final TextSpeaker INSTANCE = new TextSpeaker();

    public static void speak(Context context, String text) {
        Preferences.speak(context, text);
    }

    /** Stops what is being spoken and drops what is queued. */
    public void stop() {
        Preferences.stopSpeaking();
    }
}
