/*
 * Runs logout and account deletion from the about screen against the test server. Both go through
 * a confirmation dialog whose positive button is clicked. Completion is observed by polling until
 * the screen finishes.
 */
package ca.ralravio.android.librarymain.about;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.R;
import ca.ralravio.android.User;

/**
 * J52: logging out ends the server session and clears the local store; deleting the account removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void logoutEndsTheSessionAndDeleteRemovesTheAccount() throws Exception {
        // The uid is kept so the server's record can be checked after logout and deletion.
        User user = backend.signIn("13300133000");
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();
        screen.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        // The server's sid is emptied on logout and the local User's uid is empty, so both sides
        // are cleared.
        assertEquals("", backend.server.user(user.uid).get("sid").getAsString());
        assertTrue(User.getInstance().uid.isEmpty());

        // The same number signs in again to the same account, so the delete acts on the uid
        // checked above.
        backend.signIn("13300133000");
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        again.findViewById(R.id.delete_account).performClick();
        assertEquals(again.getString(R.string.delete_account), // the button that deletes says so
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(again::isFinishing);
        // After deletion the server has no record for the uid, and user returns null.
        assertEquals(null, backend.server.user(user.uid));
    }
}
