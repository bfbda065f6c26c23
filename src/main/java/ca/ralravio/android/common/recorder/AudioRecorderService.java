package ca.ralravio.android.common.recorder;

import android.content.Context;
import android.media.MediaRecorder;

import java.io.File;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Records the car's sound while a ride is under way: start writes from the microphone to a new
 * file in the app's audio folder (a second start while recording does nothing), stop ends the
 * file and uploads it (upload/audio).
 */
public class AudioRecorderService {
    private static final Logger3 logger = LoggerFactory.getLogger(AudioRecorderService.class);
    private static MediaRecorder recorder;
    private static File file;

    public static synchronized void start(Context context) {
        if (recorder != null) {
            return;
        }
        File dir = new File(context.getFilesDir(), "audio");
        dir.mkdirs();
        file = new File(dir, "ride-" + System.currentTimeMillis() + ".m4a");
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
            logger.trace("recording to " + file);
        } catch (Exception e) {
            logger.error("recorder failed: " + e);
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Ends a recording under way and frees the microphone without uploading; false if none was.
     */
    public static synchronized boolean release() {
        if (recorder == null) {
            return false;
        }
        try {
            recorder.stop();
        } catch (Exception e) {
            logger.error("recorder stop failed: " + e);
        }
        recorder.release();
        recorder = null;
        return true;
    }

    public static synchronized void stop(Context context) {
        if (!release()) {
            return;
        }
        if (!file.isFile()) {
            return;
        }
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), file.getName());
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("audio/mp4"), file));
        ApiClient.enqueueCall(null, ApiClient.service.uploadAudio(description, part));
    }
}
