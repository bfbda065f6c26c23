/*
 * Shows the user's QR code image under a custom toolbar and, on Android M and later, raises the
 * system screen brightness while the screen is open. onCreate either boosts brightness at once
 * when the app may write system settings or opens the system write-settings screen, and
 * onActivityResult boosts it once the user comes back with that permission. boostBrightness
 * records the prior brightness and mode in savedBrightness and savedBrightnessMode, which onPause
 * writes back. savedBrightness stays -1 until a boost happens, so a screen that never boosted
 * restores nothing. onResume loads the QR image each time the screen comes to the front.
 */
package ca.ralravio.android.librarymain.referral;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ImageLoader;
import ca.ralravio.android.User;
import ca.ralravio.android.R;

public class QRCodeActivity extends AppCompatActivity {

    private static final Logger3 LOG = LoggerFactory.getLogger(QRCodeActivity.class);
    /**
     * Request code that ties the write-settings screen started in onCreate to its result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 0;
    private ImageView qrCodeView;

    private int savedBrightnessMode;
    /**
     * The value -1 marks that boostBrightness has not run; afterwards this holds the level read
     * then, which is 0 when the setting is absent.
     */
    private int savedBrightness = -1;

    public QRCodeActivity() {
    }

    /**
     * Saves the current level and mode before changing anything, because onPause needs them to
     * undo the change. Switches to manual mode only when the mode is not already manual. The level
     * is raised to at least 210 but never lowered: a saved 120 becomes 210, a saved 240 stays 240.
     */
    private void boostBrightness() {
        savedBrightness = getScreenBrightness();
        savedBrightnessMode = getBrightnessMode();
        if (savedBrightnessMode != Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) {
            setBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        }
        setScreenBrightness(Math.max(savedBrightness, 210));
        LOG.trace("brightness: " + savedBrightness + ", " + savedBrightnessMode);
    }

    /**
     * getInstanceOrLogin supplies the user; an empty uid skips loading and leaves the view as it
     * was. Otherwise the image is fetched from an address ending in the uid and shown in
     * qrCodeView.
     */
    private void loadQrCode() {
        User user = User.getInstanceOrLogin(this);
        if (user.uid.isEmpty()) {
            return;
        }
        Bitmap bitmap = ImageLoader.load("https://app.example/qrp/" + user.uid).toBitmap();
        qrCodeView.setImageBitmap(bitmap);
    }


    /**
     * A missing mode setting is read as manual, so boostBrightness then leaves the mode untouched.
     */
    protected int getBrightnessMode() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    protected void setBrightnessMode(int mode) {
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }

    /**
     * Levels outside 0 to 255 are dropped without writing anything.
     */
    public void setScreenBrightness(int brightness) {
        if (brightness < 0 || brightness > 255) {
            return;
        }
        Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * Returns 0 when the system has no brightness value stored.
     */
    protected int getScreenBrightness() {
        return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the grant is checked again with canWrite. A refusal only
        // shows a toast and leaves savedBrightness at -1, so onPause will not restore.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    boostBrightness();
                } else {
                    ToastUtil.showTextToast(this, "系统设置权限是为了调节屏幕亮度", 0);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qrcode_activity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Remove the title. We use custom title view.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().
                getString(R.string.my_qrcode));
        // qrCodeView must be set here, before onResume calls loadQrCode, which writes into it.
        qrCodeView = (ImageView) findViewById(R.id.qrcode);
        // Brightness is raised at once where settings may be written; otherwise the permission is
        // asked for and onActivityResult raises it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                boostBrightness();
            } else {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + getPackageName())), REQUEST_CODE_WRITE_SETTINGS);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back; the item still goes on to the superclass, whose result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        // Restore the brightness settings saved before boosting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                // Restores only once boostBrightness has run. The mode is written back before the
                // level, in the same order boostBrightness changed them.
                if (savedBrightness >= 0) {
                    setBrightnessMode(savedBrightnessMode);
                    setScreenBrightness(savedBrightness);
                }
            }
        }
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so the QR image is fetched again each time.
        loadQrCode();
    }
}
