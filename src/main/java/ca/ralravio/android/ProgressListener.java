package ca.ralravio.android;

/**
 * Callback for reporting progress.
 */
public interface ProgressListener {
	/**
	 * Implementations receive each progress update as a plain int.
	 */
	void onProgress(int progress);
}
