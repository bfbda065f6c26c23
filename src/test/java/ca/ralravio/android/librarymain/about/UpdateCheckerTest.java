/*
 * Checks that the driver home's resume compares the installed version name with the server's. An
 * older version gets a dialog whose positive button enqueues a DownloadManager request, and the
 * download id is stored in LocalSettings. openHomeAtVersion sets the package's versionName through
 * the shadow package manager before the home is built. The up-to-date case waits for the server's
 * answer, then checks that no dialog appeared and the id stayed -1.
 */
package ca.ralravio.android.librarymain.about;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.ark.main.DriverMainActivity;

/**
 * J53: the driver home's resume checks the version: an older one is offered the newer apk, and
 * accepting it hands the link to the download manager under the id the receiver waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void anOlderVersionDownloadsTheNewApk() throws Exception {
        DriverMainActivity home = openHomeAtVersion("0.1");
        // The version check answers from the server asynchronously, so the dialog is polled for.
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer enqueues the download on the main looper. The idle lets the id be
        // saved before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        long id = LocalSettings.load().downloadId;
        // An id of -1 means no download was recorded, so any other value shows the request was
        // enqueued and saved.
        assertNotEquals(-1, id);
        DownloadManager manager = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager keeps the enqueued request, so the URI asked for can be
        // compared with the apk link the server sends.
        Uri asked = shadowOf(shadowOf(manager).getRequest(id)).getUri();
        assertEquals("https://downloads.example/ark-2.0.0.apk", asked.toString());
    }

    @Test
    public void anUpToDateVersionIsNotOffered() throws Exception {
        openHomeAtVersion("999.0");
        // The server's answer comes back off the main thread. The sleep gives it time, and the
        // idle runs any callback it posted.
        Thread.sleep(500); // the server's answer
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
        // A downloadId still at -1 shows that nothing was enqueued.
        assertEquals(-1, LocalSettings.load().downloadId);
    }

    private DriverMainActivity openHomeAtVersion(String version) throws Exception {
        backend.signIn("13500135000");
        // The versionName is set before the activity is built, so the check on resume reads it.
        shadowOf(backend.app.getPackageManager()).getInternalMutablePackageInfo(backend.app.getPackageName()).versionName = version;
        // The location, storage and internet permissions are granted before setup, so the home
        // runs its resume checks with them in place.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        return Robolectric.buildActivity(DriverMainActivity.class).setup().get();
    }
}
