/*
 * Hosts a Cordova web app loaded from a configured base URL and links it to native features
 * through intents sent with LocalBroadcastManager. Intents with action Ark.IonicCommonEvent carry
 * an "op" extra that receiverCommon dispatches to payment, ride saving, image capture, PDF
 * viewing, map navigation or finishing the activity. Results go back as Ark.IonicCommonEventToH5
 * broadcasts from notifyH5, which also fires on every resume. The receiver is registered in
 * onStart and removed in exitActivity and onDestroy. Image capture spreads its state over the
 * receiver and onActivityResult through imagePickerOpened, notifyH5ForImage and
 * notifyH5ForImageTag.
 */
package ca.ralravio.android.librarymain.cordova;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.util.Base64;
import android.widget.ProgressBar;
import android.widget.Toast;

import ca.ralravio.android.ActivityHolder;
import ca.ralravio.android.Analytics;
import ca.ralravio.android.AlipayManager;
import ca.ralravio.android.AppUtils2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.NaviController;
import org.jetbrains.annotations.NotNull;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.librarymain.webview.PDFViewerActivity;

import com.amap.api.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.apache.cordova.CordovaActivity;

import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.O0OO0OO00OO00O00000O00OO00000O00O0O00;
import pl.aprilapps.easyphotopicker.MediaSource;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.ChooserType;
import ca.ralravio.android.R;

public class CordovaWebViewActivity extends CordovaActivity {

    private static final Logger3 logger = LoggerFactory.getLogger(CordovaWebViewActivity.class);

    /**
     * Each value equals its constant's name except the four Ark.* broadcast actions; the
     * receiver's switch compares the "op" extra against some of them.
     */
    public static final transient String Pay = "Pay";
    public static final transient String DriverRideHistory = "DriverRideHistory";
    public static final transient String Paid = "Paid";
    public static final transient String SwitchRides = "SwitchRides";
    public static final transient String SwitchRiderRides = "SwitchRiderRides";
    public static final transient String ExitApp = "ExitApp";
    public static final transient String CCROrder = "CCROrder";
    public static final transient String RiderCCROrder = "RiderCCROrder";
    public static final transient String Read = "Read";
    public static final transient String Write = "Write";
    public static final transient String ImageCaptured = "ImageCaptured";
    public static final transient String CaptureImage = "CaptureImage";
    public static final transient String OpenPDF = "OpenPDF";
    public static final transient String IdCardCaptured = "IdCardCaptured";
    public static final transient String CaptureIdCard = "CaptureIdCard";
    public static final transient String CallNavigation = "CallNavigation";
    public static final transient String ccr_main = "ccr_main";
    public static final transient String tour_main = "tour_main";
    public static final transient String top_up = "top_up";
    public static final transient String gas_transaction_history = "gas_transaction_history";
    public static final transient String ccr_payment_qrcode = "ccr_payment_qrcode";
    public static final transient String alarm = "alarm";
    public static final transient String passenger_info = "passenger_info";
    public static final transient String feedback = "feedback";
    public static final transient String rider_ride_history = "rider_ride_history";
    public static final transient String ride_history = "ride_history";
    public static final transient String rider_ccr_order = "rider_ccr_order";
    public static final transient String driver_cc_request = "driver_cc_request";
    public static final transient String training = "training";
    public static final transient String balance_change = "balance_change";
    public static final transient String AppReady = "AppReady";
    public static final transient String AppBecomeActive = "AppBecomeActive";
    public static final transient String driver_reg = "driver_reg";

    public static final transient String AppPaymentOK = "AppPaymentOK";
    public static final transient String AppPaymentFailed = "AppPaymentFailed";
    public static final transient String IonicCommonEvent = "Ark.IonicCommonEvent";
    public static final transient String IonicCommonEventToH5 = "Ark.IonicCommonEventToH5";

    public static final transient String IonicDBEvent = "Ark.IonicDBEvent";
    public static final transient String IonicDBEventForH5 = "Ark.IonicDBEventForH5";

    ProgressBar indicator;
    EasyImage easyImage = null;
    /**
     * Set when a capture op reaches easyImage and cleared by each callback in onActivityResult;
     * capture ops arriving in between are ignored.
     */
    boolean imagePickerOpened = false;

    /**
     * Reply op for the next picked image: CaptureImage sets ImageCaptured, CaptureIdCard sets
     * IdCardCaptured; the tag is written only by CaptureImage and sent back only when non-null.
     */
    String notifyH5ForImage = IdCardCaptured;
    Double notifyH5ForImageTag = null;
    /**
     * Static, so the 3-second PDF gap is shared by every instance of this activity.
     */
    static long lastTimeReceivedPDFEvent = 0;


    /**
     * Any registered instance of this activity receives this and finishes through exitActivity;
     * with none registered the broadcast has no effect.
     */
    public static void sendEventExit(Context context) {
        logger.trace("exit event sent");
        Intent intent = new Intent(IonicCommonEvent);
        intent.putExtra("op", ExitApp);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    /**
     * The page is handed over by saving it in LocalSettings.ionicIndex, not as an intent extra;
     * the started activity gets no extras.
     */
    public static void push(Activity activity, String page) {
        LocalSettings setting = LocalSettings.load();
        setting.ionicIndex = page;
        setting.save();
        logger.trace("push web: " + setting.appType + ", " + setting.ionicIndex);
        Intent intent = new Intent(activity, CordovaWebViewActivity.class);
        activity.startActivity(intent);
    }


    /**
     * Scales through AppUtils2.scaleBitmap with 800 by 800, compresses to JPEG at quality 65, and
     * uses NO_WRAP so the Base64 text has no line breaks.
     */
    private String bitmapToJPGBase64(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap = AppUtils2.scaleBitmap(bitmap, 800, 800);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream);
        byte[] byteArray = stream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.NO_WRAP);
    }

    /**
     * The "tag" extra is added only when tag is non-null, so a receiver can tell a missing tag
     * from 0.0.
     */
    private void notifyH5(String op, String data, Double tag) {
        Intent intent = new Intent(IonicCommonEventToH5);
        intent.putExtra("op", op);
        intent.putExtra("data", data);
        if (tag != null) {
            intent.putExtra("tag", tag);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Intents without extras or without "op" are dropped; "data" may be null, and ops not listed
     * fall to the default branch and do nothing.
     */
    final BroadcastReceiver receiverCommon = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }

            String op = bundle.getString("op");
            String data = bundle.getString("data");

            if (op == null) {
                return;
            }

            logger.debug("IonicEvent: " + op);

            switch (op) {
                case Pay:
                    onPayment(bundle);
                    break;
                case Paid:
                    ToastUtil.showCustomToast(ActivityHolder.getCurrentActivity(), R.string.paid_successfully, Toast.LENGTH_SHORT, 1);
                    break;
                case SwitchRiderRides:
                case SwitchRides:
                    if (data == null) {
                        return;
                    }

                    // The flag is saved before the JSON is parsed, so it stays set even when
                    // parsing yields null and the method returns early.
                    LocalSettings setting = LocalSettings.load();
                    setting.clickedFromRideHistory = true;
                    setting.save();
                    logger.trace("data: " + data);

                    RideRequest rideRequest = Analytics.JSON.fromJson(data, RideRequest.class);
                    if (rideRequest == null) {
                        return;
                    }
                    // The ride is stored first, then the activity finishes.
                    rideRequest.saveRide();
                    exitActivity();
                    break;
                case CCROrder:
                case RiderCCROrder:
                    notifyMainActity();
                    break;
                case ExitApp:
                    exitActivity();
                    break;
                case CaptureImage:
                    if (!imagePickerOpened) {
                        // Bundle.getDouble returns 0.0 when no "tag" extra was sent.
                        notifyH5ForImageTag = bundle.getDouble("tag");
                        notifyH5ForImage = ImageCaptured;
                        easyImage.OO000OO00O00OOO0000O0000O0OOO0OO00000(CordovaWebViewActivity.this);
                        imagePickerOpened = true;
                    }
                    break;
                case CaptureIdCard:
                    if (!imagePickerOpened) {
                        notifyH5ForImage = IdCardCaptured;
                        easyImage.OO000OO00O00OOO0000O0000O0OOO0OO00000(CordovaWebViewActivity.this);
                        imagePickerOpened = true;
                    }
                    break;
                case OpenPDF:
                    // Example: an accepted event at 10000 ms stores 10000; one at 12500 gives
                    // 2500, under 3000, and is skipped; one at 13100 gives 3100 and opens the
                    // viewer. Skipped events leave the timestamp alone, so the gap counts from the
                    // last accepted one.
                    long currentTime = (new Date()).getTime();
                    long interval = currentTime - lastTimeReceivedPDFEvent;
                    if (interval < 3000) {
                        break;
                    }
                    lastTimeReceivedPDFEvent = currentTime;

                    PDFViewerActivity.launch(ActivityHolder.getCurrentActivity(), data, "培训内容详情");
                    break;
                case CallNavigation:
                    openNavigation(bundle);
                    break;
                case DriverRideHistory:
                    RideRequest rideRequest1 = Analytics.JSON.fromJson(data, RideRequest.class);
                    if (rideRequest1 == null) {
                        return;
                    }
                    // Saved through EventPoster and, unlike SwitchRides, without finishing the
                    // activity.
                    EventPoster.saveRide(rideRequest1);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Unregistering before finish stops further ops from reaching this instance while it is
     * finishing.
     */
    void exitActivity() {
        logger.trace("Cordova Activity exited");
        // Unregistered here as well as in onDestroy, since onStart registers it every time the
        // activity starts.
        LocalBroadcastManager.getInstance(CordovaWebViewActivity.this).unregisterReceiver(receiverCommon);
        finish();
    }

    private void notifyMainActity() {
        // The action is "Ark.IonicCommonEvent" joined with "RiderCCROrder", which differs from
        // IonicCommonEvent, so receiverCommon's filter does not match it.
        Intent intent2 = new Intent(IonicCommonEvent + RiderCCROrder);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);
    }

    /**
     * Missing "type" or "via" extras read as 0 through Bundle.getInt; the strings may be null.
     */
    private void onPayment(Bundle bundle) {
        String tid = bundle.getString("tid");
        String uid = bundle.getString("uid");
        int payPurpose = bundle.getInt("type");
        int via = bundle.getInt("via");
        String orderString = bundle.getString("orderString");

        AlipayManager alipayManager = new AlipayManager(CordovaWebViewActivity.this, tid, uid, CordovaWebViewActivity.class, payPurpose);
        alipayManager.startPay(via, orderString);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to easyImage; the cancel, error and pick callbacks all
        // clear imagePickerOpened so a later capture op can run again.
        super.onActivityResult(requestCode, resultCode, data);

        easyImage.handleActivityResult(requestCode, resultCode, data, CordovaWebViewActivity.this, new O0OO0OO00OO00O00000O00OO00000O00O0O00() {
            @Override
            public void onCanceled(@NotNull MediaSource imageSource) {
                imagePickerOpened = false;
            }

            @Override
            public void onImagePickerError(@NotNull Throwable throwable, @NotNull MediaSource imageSource) {
                imagePickerOpened = false;
            }

            @Override
            public void onMediaFilesPicked(MediaFile[] mediaFiles, MediaSource imageSource) {
                imagePickerOpened = false;
                if (mediaFiles == null || mediaFiles.length < 1) {
                    return;
                }

                // Only the first picked file is decoded; the reply reuses the op and tag recorded
                // when the capture began.
                Bitmap bitmap = BitmapFactory.decodeFile(mediaFiles[0].OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0().getPath());
                String base64 = bitmapToJPGBase64(bitmap);
                notifyH5(notifyH5ForImage, base64, notifyH5ForImageTag);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cordova_webview_activity);
        Bundle extras = getIntent().getExtras();

        // cdvStartInBackground set to true sends the task to the back right after creation.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Built here, before onStart registers the receiver, so easyImage is set by the time a
        // capture op can arrive.
        easyImage = new EasyImage.Builder(CordovaWebViewActivity.this)
                .OOO0O0OO00OOOOO00OOOOOOO0OOOO0OOOO000("上传照片")
                .setChooserType(ChooserType.CAMERA_AND_GALLERY)
                .build();

        // The web app is served from a server rather than from bundled files; its address is the
        // system property ark.web.url, else the string resource web_base_url.
        loadUrl(System.getProperty("ark.web.url", getString(R.string.web_base_url)));

    }

    /**
     * Navigation needs LocationTracker.lastLatLng as its start; when it is null a toast is shown
     * and nothing else happens.
     */
    private void openNavigation(Bundle bundle) {
        double lat = bundle.getDouble("lat");
        double lng = bundle.getDouble("lng");
        String address = bundle.getString("address");

        LatLng start = LocationTracker.lastLatLng;
        if (start == null) {
            ToastUtil.showResToast(this, R.string.unable_to_get_current_location, Toast.LENGTH_SHORT);
            return;
        }

        // Missing "lat" or "lng" extras read as 0.0 and land in this branch; for example lat 0.0
        // shows the toast, while lat 31.2 and lng 121.5 start navigation.
        if (lat < 1.0 || lng < 1.0) {
            ToastUtil.showResToast(this, R.string.unable_to_get_location, Toast.LENGTH_SHORT);
        } else {
            String destinationTitle = "目的地";
            // A null address falls back to the same text used for destinationTitle before being
            // built into the spoken message.
            if (address == null) {
                address = "目的地";
            }
            String message = "准备前往，" + address + "，开始导航";
            new NaviController(this).startNavi(start, new LatLng(lat, lng), destinationTitle, message, null, 0);
        }
    }

    private void openPDF(String url, Context context) {
        Uri uri = Uri.parse(url);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No applications can handle it.
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Broadcast on each resume with empty data and no tag.
        notifyH5(AppBecomeActive, "", null);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on each start, once: it stays while the page is stopped under another screen,
        // so ops sent from there (ExitApp when a payment finishes) still reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCommon);
        // LocalBroadcastManager ignores unregistering a receiver it does not hold, so the
        // preceding unregister has no effect on the first start and keeps a restart from
        // registering receiverCommon twice, which would run each op twice.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiverCommon, new IntentFilter(IonicCommonEvent));

    }

    @Override
    public void onDestroy() {
        // However the page ends (exitActivity, the back key, an error dialog, a recreation).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverCommon);
        // When exitActivity already removed the receiver, this second unregister has no effect.
        super.onDestroy();
    }
}
