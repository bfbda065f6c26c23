package ca.ralravio.android.common.recorder;

import android.content.Context;

/**
 * The app's hold on the ride recorder (AudioRecorderService): init keeps the application context
 * when the app starts, releaseRecorder frees a recording still under way when the app ends.
 */
public class AudioRecorder {
    public static final AudioRecorder instance = new AudioRecorder();

    private Context context;

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public void releaseRecorder() {
        AudioRecorderService.release();
    }
}
