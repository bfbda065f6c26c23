/*
 * Lets the user view and edit three notification preferences held in LocalSettings. onResume
 * copies the stored values into a switch and two check boxes, and onPause copies the widget states
 * back and saves them, so edits persist whenever the screen leaves the foreground. The switch's
 * listener keeps the sound and vibrate boxes enabled only while notifications are on. The
 * toolbar's up arrow acts like the back button.
 */
package ca.ralravio.android.librarymain.profile;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.R;

public class PreferencesActivity extends AppCompatActivity {

	private static final Logger3 log = LoggerFactory.getLogger(PreferencesActivity.class);

	private SwitchCompat notificationSwitch;
	private CheckBox soundCheckBox;
	private CheckBox vibrateCheckBox;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.preferences_activity);

		setSupportActionBar(findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.preferences));

		notificationSwitch = findViewById(R.id.notification_switch);
		soundCheckBox = findViewById(R.id.sound);
		vibrateCheckBox = findViewById(R.id.vibrate);

		// Only the enabled state of the two boxes follows the switch, and their checked values are
		// kept, so turning notifications off and on again restores the earlier sound and vibrate
		// choices.
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				soundCheckBox.setEnabled(isChecked);
				vibrateCheckBox.setEnabled(isChecked);
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// save settings
		LocalSettings settings = LocalSettings.load();
		// Settings are loaded afresh and only these three fields are overwritten, so any other
		// values that load returns are saved back unchanged.
		settings.notification = notificationSwitch.isChecked();
		settings.newMessageSound = soundCheckBox.isChecked();
		settings.newMessageVibrate = vibrateCheckBox.isChecked();
		settings.save();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// load settings
		LocalSettings settings = LocalSettings.load();
		notificationSwitch.setChecked(settings.notification);
		soundCheckBox.setChecked(settings.newMessageSound);
		vibrateCheckBox.setChecked(settings.newMessageVibrate);
	}
}
