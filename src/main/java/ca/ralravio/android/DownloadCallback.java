/*
 * Relays file transfer events to an OfflineMapCityItem. Progress raises the item's complete code
 * from 60 upward. Success deletes the temp file, extracts the map archive into mapDir, sets the
 * code to 100 and resumes the current state. Failure, or any exception during that work, hands the
 * cancel state's code to the current state.
 */
package ca.ralravio.android;

import java.io.File;

/**
 * Callback for the map file transfer started by OfflineMapCityItem.downloadMap.
 */
final class DownloadCallback implements FileDownloader.Callback {

    final OfflineMapCityItem owner;
    final String tempFilePath;
    final File mapDir;

    @Override
    public void onProgress(float progress) {
        final int oldCityCode = owner.getcompleteCode();
        // maps the progress onto the range starting at 60 of the complete code
        final double multiplierPos = 0.39;
        final int progressPos = 60;
        // Example: progress 50 gives 60 + 19.5 = 79.5, truncated to 79.
        int percent = (int) (progressPos + (progress * multiplierPos));
        final int diff = percent - oldCityCode;
        // Only increases are applied, at most once per second; lastUpdateTime is shared with the
        // owner's own progress throttling.
        if (diff > 0 && System.currentTimeMillis() - owner.lastUpdateTime > 1000) {

            owner.setCompleteCode(percent);
            owner.lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onFailure() {
        owner.currentState.onStateCode(owner.cancelState.getCode());

    }

    @Override
    public void onSuccess() {
        try {
            File file = new File(this.tempFilePath);
            // If the delete fails, the method returns without extracting or changing state.
            if (!file.delete()) {
                return;
            }
            FileUtils.extractArchive(mapDir);
            owner.setCompleteCode(100);
            owner.currentState.resume();
        } catch (Exception e) {
            owner.currentState.onStateCode(owner.cancelState.getCode());
        }
    }

    DownloadCallback(OfflineMapCityItem owner, String tempFilePath, File mapDir) {
        this.owner = owner;
        this.tempFilePath = tempFilePath;
        this.mapDir = mapDir;
    }
}
