/*
 * Asks the server whether a newer APK exists for the installed version name and, if one does,
 * offers it in a dialog whose download button hands the link to the system DownloadManager. A
 * check runs only when the user uid is non-empty and no ride request id is stored. Each check
 * clears the stored download id and records the check time in LocalSettings. Once the server call
 * is queued, every path that ends without a download reports onUpdateDismissed, while an accepted
 * download stores the new id for UpdaterReceiver and reports onUpdateAccepted.
 */
package ca.ralravio.android.librarymain.about;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.UploadResult;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.User;

import java.io.IOException;
import java.util.Date;
import ca.ralravio.android.R;

public class UpdateChecker {
  private static final Logger3 log = LoggerFactory.getLogger(UpdateChecker.class);

  public interface UpdateListener {
    /**
     * If user has chosen to accept update
     */
    void onUpdateAccepted();

    /**
     * If update has been dismissed for whatever reason (user or by failure of call)
     */
    void onUpdateDismissed();
  }

  /**
   * Read only when an outcome fires, so it may stay null (outcomes are then dropped) or be
   * assigned after checkForUpdate returns but before the response arrives.
   */
  public UpdateListener listener = null;
  private final Activity activity;

  public UpdateChecker(Activity activity) {
    this.activity = activity;
  }

  /**
   * Every way out of the dialog reports to the listener: download goes through startDownload,
   * while the cancel button and a back-press both go to dismiss.
   */
  private void showDialog(final String downloadLink) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogTheme);
    builder.setTitle(R.string.update_apk_title)
      .setMessage(R.string.update_apk_content)
      .setIcon(R.drawable.ic_launcher)
      .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          startDownload(downloadLink);
        }
      })
      .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dismiss();
        }
      })
      .setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          dismiss();
        }
      })
      .setCancelable(true); // user can cancel through back button

    builder.create().show();
  }

  private void dismiss() {
    if (listener != null) {
      listener.onUpdateDismissed();
    }
  }

  /**
   * @return true if an update check was started
   */
  public boolean checkForUpdate() {
    // Returns false before touching settings, so the listener hears nothing for a check that never
    // started.
    if (User.getInstance().uid.isEmpty()) {
      return false;
    }
    // Only an empty stored requestId lets the check proceed; otherwise nothing is saved and false
    // is returned.
    if (RideRequest.loadRideRequest().requestId.isEmpty()) {
      // Check if there is a new file to download
      LocalSettings localSettings = LocalSettings.load();
      // Resetting the id to -1 means a completion broadcast for an earlier download no longer
      // matches in UpdaterReceiver; the check time is saved in epoch milliseconds.
      localSettings.downloadId = -1;
      localSettings.lastTimeCheckVersion = new Date().getTime();
      localSettings.save();

      String versionName;
      try {
        // If the package info cannot be read, false is returned before any network call and the
        // listener is not told.
        versionName = activity.getPackageManager().
          getPackageInfo(activity.getPackageName(), 0).versionName;
      } catch (Exception e) {
        log.error("", e);
        return false;
      }
      if (versionName.isEmpty()) {
        // Cannot check if versionName cannot be acquired.
        return false;
      }
      log.trace("current version: " + versionName);

      // The reply body is read as the download link, and an empty link means no newer build for
      // this version.
      ApiClient.enqueueCall(null, ApiClient.service.getAndroidVersionUpdate(versionName), new ApiCallback<UploadResult>() {
        @Override
        public void onFailure(Call<UploadResult> apiCall, Throwable e) {
          dismiss();
        }

        @Override
        public void onResponse(Call<UploadResult> apiCall, ApiResponse<UploadResult> apiResponse) {
          // From here on, a failed status, an unreadable body and an empty link all end in
          // dismiss, so a queued check always produces one listener outcome unless the dialog is
          // shown.
          if (!apiResponse.isSuccessful()) {
            dismiss();
            return;
          }

          String downloadLink;
          try {
            downloadLink = apiResponse.body().string();
          } catch (IOException ex) {
            ex.printStackTrace();
            dismiss();
            return;
          }
          log.trace("new apk downloadLink: " + downloadLink);

          if (downloadLink.isEmpty()) {
            // No new updates
            dismiss();
            return;
          }

          showDialog(downloadLink);
        }
      });
    } else {
      return false;
    }
    return true;
  }

  public boolean canSelfUpdate() {
    return false;
  }

  /**
   * Hands the apk to the system's download manager; UpdaterReceiver opens it for install once the
   * download with the stored id completes.
   */
  public void startDownload(String downloadLink) {
    // enqueue returns the id at once while the file downloads in the background, so
    // onUpdateAccepted fires before the APK exists.
    DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink))
      .setMimeType("application/vnd.android.package-archive")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    LocalSettings localSettings = LocalSettings.load();
    localSettings.downloadId = manager.enqueue(request);
    localSettings.save();
    if (listener != null) {
      listener.onUpdateAccepted();
    }
  }
}
