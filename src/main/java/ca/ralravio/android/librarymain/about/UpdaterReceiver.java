/*
 * Matches each download broadcast against the id UpdateChecker saved in LocalSettings and opens
 * the finished file from the activity held by ActivityHolder. It then clears the stored id so the
 * same download is not opened twice.
 */
package ca.ralravio.android.librarymain.about;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ca.ralravio.android.ActivityHolder;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.LocalSettings;

/**
 * Opens the downloaded APK for installation once the stored download has finished.
 */
public class UpdaterReceiver extends BroadcastReceiver {
  private static final Logger3 log = LoggerFactory.getLogger(UpdaterReceiver.class);

  @Override
  public void onReceive(Context context, Intent intent) {
    LocalSettings localSettings = LocalSettings.load();
    long refId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
    // Broadcasts for other downloads return early and leave the stored id in place, so a later
    // matching broadcast still works.
    if (refId != localSettings.downloadId) {
      log.trace("wrong downloadId: " + refId + ", " + localSettings.downloadId);
      return;
    }

    Activity activity = ActivityHolder.getCurrentActivity();

    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager == null) {
      log.trace("manager == null");
      return;
    }
    Uri uri = manager.getUriForDownloadedFile(localSettings.downloadId);
    // A null uri means DownloadManager has no successful file for this id; the stored id is kept.
    if (uri == null) {
      log.trace("uri == null");
      return;
    }
    log.trace("downloadId: " + localSettings.downloadId + ", uri: " + uri.getPath());

    Intent install = new Intent(Intent.ACTION_VIEW);
    install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The MIME type comes back from DownloadManager, which is the package-archive type set when
    // the request was enqueued.
    install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(localSettings.downloadId));

    activity.startActivity(install);
    // The id is reset only after the install screen is launched; every early return keeps it.
    localSettings.downloadId = -1;
    localSettings.save();
  }
}
