/*
 * Plays queued chunks of raw 16-bit mono PCM at 16000 Hz through a streaming AudioTrack on an
 * executor thread. enqueue adds chunks and startWorker submits one PlaybackTask, which polls the
 * queue, writes each chunk while holding transient audio focus, and releases focus after a short
 * idle period. When TtsStatus.active is false and the queue is empty, the task blocks on the
 * shared LOCK until wakeWorker notifies it. stop and release clear isPlaying, which ends the loop.
 */
package ca.ralravio.android;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class TtsPlayer implements AudioManager.OnAudioFocusChangeListener {

	private AudioManager audioManager;
	private final String tag = "TtsPlayer";
	/**
	 * Static, so a single wakeWorker call wakes playback threads waiting in every instance.
	 */
	private static final Object LOCK = new Object();
	/**
	 * Time of the last track write, used by the 100 ms idle check.
	 */
	private long lastWriteMillis = 0l;
	private boolean hasAudioFocus = false;
	public boolean isPlaying = true;
	/**
	 * Stops startWorker from submitting a second task; the running task's finally block clears it.
	 */
	private boolean workerQueued = false;
	private int sampleRate = 16000;
	private BlockingQueue<byte[]> pendingChunks = new LinkedBlockingQueue<>();
	private int bufferSize = 0;
	private AudioTrack track = null;


	public TtsPlayer(Context context) {
		this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

	}

	/**
	 * Also clears TtsStatus.active, which lets an idle worker block instead of polling.
	 */
	private void releaseFocus() {
		if (hasAudioFocus) {
			hasAudioFocus = false;
			TtsStatus.active = false;
			this.audioManager.abandonAudioFocus(this);
		}
	}

	/**
	 * enqueue does not notify, so callers must call this after adding chunks if the worker may be
	 * waiting.
	 */
	public static void wakeWorker() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	private final class PlaybackTask implements Runnable {

		private PlaybackTask() {
		}

		@Override
		public final void run() {
			try {
				if (track == null) {
					// The track is created only once and reused by later tasks until release sets
					// it to null.
					bufferSize = AudioTrack.getMinBufferSize(TtsPlayer.this.sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
				}
				track.play();
				while (isPlaying) {
					byte[] audio = pendingChunks.poll();
					if (audio != null) {
						if (!hasAudioFocus) {
							int result = audioManager.requestAudioFocus(TtsPlayer.this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
							if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
								hasAudioFocus = true;
							} else {
								// If focus is denied, the chunk is still written below.
								TtsStatus.active = false;
							}
						}
						track.write(audio, 0, audio.length);
						lastWriteMillis = System.currentTimeMillis();
					} else {
						// Queue drained: give focus back after a short idle period
						if (System.currentTimeMillis() - lastWriteMillis > 100) {
							releaseFocus();
						}
						if (!TtsStatus.active) {
							synchronized (LOCK) {
								// These conditions are checked again under the lock so the worker
								// does not wait after stop or new chunks have already changed
								// them.
								if (isPlaying && !TtsStatus.active && pendingChunks.isEmpty()) {
									try {
										LOCK.wait();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			} catch (Throwable t) {
				ErrorReporter.report(t, "AliTTS", "playTTS");
			} finally {
				// Clearing workerQueued lets startWorker submit a new task later.
				TtsStatus.active = false;
				workerQueued = false;
			}
		}
	}

	public final void release() {
		this.isPlaying = false;
		if (this.track != null) {
			this.track.flush();
			this.track.release();
			this.track = null;
		}
		this.releaseFocus();
	}

	public final void stop() {
		this.isPlaying = false;
		// Calling stop on an uninitialized AudioTrack throws IllegalStateException.
		if (this.track != null && this.track.getState() != AudioTrack.STATE_UNINITIALIZED) {
			this.track.stop();
		}
		if (this.pendingChunks != null) {
			this.pendingChunks.clear();
		}
		this.releaseFocus();
		// Wakes a waiting worker so it sees isPlaying false and exits.
		wakeWorker();
	}

	public final void startWorker() {
		if (!workerQueued) {
			ExecutorHolder.getExecutor().execute(new PlaybackTask());
			workerQueued = true;
		}
	}

	/**
	 * A null chunk is dropped. Adding a chunk neither starts nor wakes the worker.
	 */
	public final void enqueue(final byte[] equalizedBytes) {
		if (equalizedBytes == null) {
			return;
		}
		this.pendingChunks.add(equalizedBytes);
	}

}
