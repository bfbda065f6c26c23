package ca.ralravio.android.common.recorder;

import android.content.Context;

/**
 * The app's hold on the ride recorder (AudioRecorderService): releaseRecorder frees a recording
 * still under way when the app ends. init has nothing to keep: the service is started and stopped
 * with the context of the screen that records.
 */
public class AudioRecorder {
    public static final AudioRecorder instance = new AudioRecorder();

    public void init(Context context) {
    }

    public void releaseRecorder() {
        AudioRecorderService.release();
    }
}
