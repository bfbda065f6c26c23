package ca.ralravio.android.librarymain.about;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.librarymain.profile.PreferencesActivity;

/**
 * J53: the version check offers the newer apk, and accepting it hands the link to the download
 * manager under the id the receiver waits for.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void anOlderVersionDownloadsTheNewApk() throws Exception {
        backend.signIn("13500135000");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(backend.app.getPackageManager()).getInternalMutablePackageInfo(backend.app.getPackageName()).versionName = "0.1";
        final boolean[] accepted = {false};
        UpdateChecker checker = new UpdateChecker(activity);
        checker.listener = new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateAccepted() {
                accepted[0] = true;
            }

            @Override
            public void onUpdateDismissed() {
            }
        };
        assertTrue(checker.checkForUpdate());
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> accepted[0]);

        long id = LocalSettings.load().downloadId;
        assertNotEquals(-1, id);
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri asked = shadowOf(shadowOf(manager).getRequest(id)).getUri();
        assertEquals("https://downloads.example/ark-2.0.0.apk", asked.toString());
    }

    @Test
    public void anUpToDateVersionIsDismissed() throws Exception {
        backend.signIn("13500135000");
        PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        shadowOf(backend.app.getPackageManager()).getInternalMutablePackageInfo(backend.app.getPackageName()).versionName = "999.0";
        final boolean[] dismissed = {false};
        UpdateChecker checker = new UpdateChecker(activity);
        checker.listener = new UpdateChecker.UpdateListener() {
            @Override
            public void onUpdateAccepted() {
            }

            @Override
            public void onUpdateDismissed() {
                dismissed[0] = true;
            }
        };
        assertTrue(checker.checkForUpdate());
        await(() -> dismissed[0]);
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }
}
