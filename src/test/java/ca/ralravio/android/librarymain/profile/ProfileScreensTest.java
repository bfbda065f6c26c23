/*
 * Checks PreferencesActivity: switching notifications off disables the sound option at once, and
 * the choices are written to LocalSettings when the activity pauses, not when a box is ticked. The
 * controller is kept so the test can move the activity into pause itself before reading the stored
 * settings back.
 */
package ca.ralravio.android.librarymain.profile;

import static org.junit.Assert.assertFalse;

import android.widget.CheckBox;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.R;

/**
 * J58: notification preferences kept when the screen leaves (J63, the driver card, is tested where
 * the rider's ride map shows it: RiderRideTest).
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {
    @Rule public BackendRule backend = new BackendRule();

    @Test
    public void preferencesAreSavedOnLeavingAndTurningNotificationsOffLocksTheirOptions() {
        ActivityController<PreferencesActivity> controller = Robolectric.buildActivity(PreferencesActivity.class).setup();
        PreferencesActivity screen = controller.get();
        SwitchCompat notification = screen.findViewById(R.id.notification_switch);
        CheckBox sound = screen.findViewById(R.id.sound);
        // Turning the switch off disables the dependent options straight away, with no save or
        // lifecycle step in between.
        notification.setChecked(false);
        assertFalse(sound.isEnabled());
        ((CheckBox) screen.findViewById(R.id.vibrate)).setChecked(false);
        // The preferences are persisted on pause, so LocalSettings.load only sees the changes
        // after this step.
        controller.pause();
        LocalSettings settings = LocalSettings.load();
        assertFalse(settings.notification);
        assertFalse(settings.newMessageVibrate);
    }
}
