/*
 * Wraps one TextToSpeech built on the application context and queues each guidance text after
 * those already waiting. reset stops speech and clears the name and the flag, so the next
 * updateNavigationText speaks destName once in front of its text.
 */
package ca.ralravio.android;

import android.content.Context;
import android.speech.tts.TextToSpeech;

/**
 * Speaks the guidance of the navigation in progress, in place of the route page's own voice. The
 * first guidance after a reset starts with the destination's announcement.
 */
public class NaviTracker {
    private final TextToSpeech speech;
    private String destName = "";
    private boolean announced = false;

    private NaviTracker(Context context) {
        speech = new TextToSpeech(context.getApplicationContext(), null);
    }

    public static NaviTracker create(Context context) {
        return new NaviTracker(context);
    }

    public void reset() {
        speech.stop();
        destName = "";
        announced = false;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public void updateNavigationText(String text) {
        if (!announced) {
            announced = true;
            // The two are joined with no separator, so name "A" and text "B" are spoken as "AB".
            text = destName + text;
        }
        // The text also serves as the utterance id.
        speech.speak(text, TextToSpeech.QUEUE_ADD, null, text);
    }

    public void stop() {
        speech.stop();
    }
}
