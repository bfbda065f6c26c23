/*
 * Shows the user's QR code inside a host activity and, on Android M and later, raises the system
 * screen brightness, putting it back on pause. Every settings helper reads through the activity
 * field, which newInstance and onCreate set, so none of them may run before onCreate when the
 * framework built the fragment. onCreate boosts brightness or opens the system write-settings
 * screen, whose result comes back to this fragment and triggers the boost. onCreateView wires the
 * QR image view and a link to MyRewardsActivity, and onResume loads the image into that view.
 * savedBrightness stays -1 until a boost, so onPause restores only values that were saved.
 */
package ca.ralravio.android.librarymain.referral;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ImageLoader;
import ca.ralravio.android.User;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.R;

/**
 * Shows the signed-in user's QR code and raises screen brightness when it is created, putting the
 * previous values back on pause.
 */
public class QrCodeFragment extends Fragment {

    private static final Logger3 LOG = LoggerFactory.getLogger(QrCodeFragment.class);
    private static final int REQUEST_CODE_WRITE_SETTINGS = 0;
    /**
     * Host activity used for settings access, permission checks and the user lookup; onCreate
     * overwrites it with getActivity().
     */
    private Activity activity;
    private ImageView qrCodeView;

    private int savedBrightnessMode;
    /**
     * Stays -1 until boostBrightness records the real level; onPause checks it to decide whether
     * to restore.
     */
    private int savedBrightness = -1;

    public QrCodeFragment() {
    }

    /**
     * activity is set here and again in onCreate, so a fragment the framework recreates with the
     * no-argument constructor has it too.
     */
    public static QrCodeFragment newInstance(Activity activity) {
        QrCodeFragment fragment = new QrCodeFragment();
        fragment.activity = activity;
        return fragment;
    }

    /**
     * Records level and mode before changing them so onPause can undo both. Switches to manual
     * mode only when needed, and raises the level to at least 210: 90 becomes 210, while 230 is
     * kept.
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
     * Needs onCreateView to have run, because it writes into qrCodeView. An empty uid leaves the
     * view unchanged.
     */
    private void loadQrCode() {
        User user = User.getInstanceOrLogin(activity);
        if (user.uid.isEmpty()) {
            return;
        }
        Bitmap bitmap = ImageLoader.load("https://app.example/qrp/" + user.uid).toBitmap();
        qrCodeView.setImageBitmap(bitmap);
    }


    /**
     * Levels outside 0..255 are ignored rather than written.
     */
    public void setScreenBrightness(int brightness) {
        if (brightness < 0 || brightness > 255) {
            return;
        }
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    /**
     * Returns 0 when the system has no brightness value stored.
     */
    protected int getScreenBrightness() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }

    protected void setBrightnessMode(int mode) {
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
    }


    /**
     * A missing mode setting counts as manual, so boostBrightness then does not change the mode.
     */
    protected int getBrightnessMode() {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; the grant is read again from canWrite. A refusal only shows a
        // toast and leaves savedBrightness at -1, so onPause will not restore.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(activity)) {
                    boostBrightness();
                } else {
                    ToastUtil.showTextToast(activity, "系统设置权限是为了调节屏幕亮度", 0);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets activity again so a fragment the framework recreated, without newInstance, can
        // reach settings before the calls below.
        activity = getActivity();
        // Brightness is raised at once where settings may be written; otherwise the permission is
        // asked for and onActivityResult raises it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(activity)) {
                boostBrightness();
            } else {
                // The intent opens this package's own entry on the write-settings screen. Because
                // a fragment starts it, the result is delivered to this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())), REQUEST_CODE_WRITE_SETTINGS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.qrcode_fragment, container, false);
        qrCodeView = (ImageView) view.findViewById(R.id.qrcode);
        view.findViewById(R.id.my_rewards_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses getActivity() at click time rather than the stored activity field.
                Navigator.navigate(getActivity(), MyRewardsActivity.class);
            }
        });
        return view;
    }


    @Override
    public void onPause() {
        // Restore the brightness settings saved before boosting
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(activity)) {
                // Restores only after a boost was recorded. The mode goes back before the level,
                // matching the order boostBrightness used.
                if (savedBrightness >= 0) {
                    setBrightnessMode(savedBrightnessMode);
                    setScreenBrightness(savedBrightness);
                }
            }
        }

        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the QR image on every resume, after onCreateView has set qrCodeView.
        loadQrCode();
    }

}
