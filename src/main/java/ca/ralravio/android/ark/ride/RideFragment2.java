/*
 * Drives a driver's on-duty map screen: a duty switch, the driver's live position, the next
 * scheduled ride and a heatmap of past requests. Turning the switch on runs a chain of steps.
 * First it checks camera and audio permissions and saves the duty flag, then polls the server. If
 * needed, a photo is taken and compared on the server with the stored profile photo; only then
 * does RideRequestService start and report back through onRideUpdate. Every failure along that
 * chain ends in resetDuty, which turns the switch, the saved flag and the ride service off
 * together. The LocalSettings record persists the duty flag, the next face-check time and the last
 * known position. onResume starts location tracking and a 60-second ride-status timer, and onPause
 * stops both.
 */
package ca.ralravio.android.ark.ride;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CarUdt;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.DeviceInfo2;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.HeatPoint;
import ca.ralravio.android.ImageLoader;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MapUtils;
import androidx.annotation.NonNull;
import org.jetbrains.annotations.NotNull;
import ca.ralravio.android.Preferences;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.TimeRange;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.HeatmapTileProvider;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;
import com.amap.api.maps.model.WeightedLatLng;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * Hosted only by RideActivity, since onCreate casts the host to it; also receives map-loaded and
 * ride-update callbacks.
 */
public class RideFragment2 extends Fragment
    implements AMap.OnMapLoadedListener, RideRequestService.RideUpdateListener {
  private static final Logger3 log = LoggerFactory.getLogger(RideFragment2.class);
  /**
   * Matches the request made in checkPermissions with the result handled in
   * onRequestPermissionsResult; results for any other code are ignored there.
   */
  private static final int PERMISSION_REQUEST_CODE = 10101;
  /**
   * A new tracker is created on every onResume and stopped in onPause.
   */
  private LocationTracker locationService;
  MapView mapView;
  AMap aMap;

  private View serviceView;
  private View scheduleView;
  private TextView scheduleText;
  Marker driverMarker;
  private Preferences notifier;

  private TextView statusText;
  private SwitchCompat dutySwitch;
  private View panelView;
  private View clearHeatmapView;
  private ImageView qrImage;
  /**
   * Replaced in every onResume, because a java.util.Timer that has been cancelled cannot schedule
   * new tasks.
   */
  private Timer refreshTimer = new Timer();
  /**
   * Built in onCreate; it launches the photo capture and interprets the result in
   * onActivityResult.
   */
  EasyImage easyImage = null;
  /**
   * Click counter for the heatmap button; its value modulo 3 selects what the next click shows.
   */
  private int heatmapCycle = 0;
  /**
   * The overlay most recently added by drawHeatmap, kept so that clearHeatmap can remove it.
   */
  private TileOverlay heatmapOverlay = null;

  RideActivity activity;

  /**
   * Shows an image fetched for the current user's uid in qrImage, and returns without changes when
   * the uid is empty.
   */
  private void loadQrCode() {
    User user = User.getInstanceOrLogin(getActivity());
    if (user.uid.isEmpty()) {
      return;
    }
    ImageLoader loader = ImageLoader.load("https://ridehail.example/qrdr/" + user.uid);
    Bitmap bitmap = loader.toBitmap();
    qrImage.setImageBitmap(bitmap);
  }

  /**
   * Gate before going online: skips the check if a successful face comparison is still within its
   * window, otherwise asks the user to start one.
   */
  private void showFaceVerifyDialog() {
    LocalSettings lset = LocalSettings.load();
    // nextTime2CompareFace is set four hours ahead by sendFaceImages. If verification succeeded at
    // 10:00, any tap before 14:00 goes straight to attachLocationListener.
    if (lset.nextTime2CompareFace > new Date().getTime()) {
      attachLocationListener();
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.e);
    builder.setTitle(R.string.de)
        .setMessage("\u5f00\u59cb\u4eba\u8138\u8bc6\u522b")
        .setIcon(R.mipmap.c)
        .setPositiveButton(
            R.string.ql,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Starts the EasyImage flow with this fragment, so its result comes back through
                // onActivityResult.
                easyImage.O0O000OO0OOOOOOOOOO00OO0OOOOOOOOOO00O(RideFragment2.this);
              }
            })
        .setNegativeButton(
            R.string.j3,
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialogInterface, int i) {
                // Declining or cancelling the dialog turns duty off, so the switch never stays on
                // without verification.
                resetDuty();
              }
            })
        .setCancelable(true)
        .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialogInterface) {
                resetDuty();
              }
            });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Returns true only when both CAMERA and RECORD_AUDIO are granted. Otherwise it starts a request
   * and returns false, so the caller stops. Any grant is then reported to
   * onRequestPermissionsResult, which takes no further step on success.
   */
  private boolean checkPermissions() {
    int cp = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
    int mp = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
    List<String> missingPermissions = new ArrayList<>();
    if (cp != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add("android.permission.CAMERA");
      log.info("no CAMERA permission");
    }
    if (mp != PackageManager.PERMISSION_GRANTED) {
      missingPermissions.add("android.permission.RECORD_AUDIO");
      log.info("no RECORD_AUDIO permission");
    }
    if (missingPermissions.isEmpty()) {
      return true;
    }
    // The rationale check is true when a permission was denied before but may still be asked for.
    // An explanation dialog is shown first; its positive button requests the permissions and its
    // negative button turns duty off.
    if (ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.CAMERA)
        || ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.RECORD_AUDIO)) {
      DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                  resetDuty();
                  break;
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.requestPermissions(
                      activity,
                      missingPermissions.toArray(new String[missingPermissions.size()]),
                      PERMISSION_REQUEST_CODE);
                  break;
              }
            }
          };
      String message = getResources().getString(R.string.kq);
      String ok = getResources().getString(R.string.g0);
      String exit = getResources().getString(R.string.ez);
      AlertDialog dialog =
          new AlertDialog.Builder(activity, R.style.e)
              .setTitle(R.string.ns)
              .setMessage(message)
              .setIcon(R.mipmap.c)
              .setPositiveButton(ok, listener)
              .setNegativeButton(exit, listener)
              .create();

      dialog.show();
    } else {
      // Covers a first-time request and also the case where the system no longer shows a prompt.
      // In that case the denial arrives directly in onRequestPermissionsResult.
      ActivityCompat.requestPermissions(
          activity,
          missingPermissions.toArray(new String[missingPermissions.size()]),
          PERMISSION_REQUEST_CODE);
      log.error("permission disabled...");
    }
    return false;
  }

  // this may slow down UI, better run in background
  private String fetchFaceImageBase64() {
    User user = User.getInstance();
    if (user.photo.isEmpty()) {
      return "";
    }
    String url = ApiClient.baseUrl + "images/" + user.photo;
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoInput(true);
      connection.connect();
      InputStream stream = connection.getInputStream();
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      return bitmapToBase64(bitmap);
    } catch (Exception e) {
      return "";
    } finally {
      // Runs on the success, error and early-return paths alike, so the connection is released
      // each time.
      if (connection != null) {
        connection.disconnect();
      }
    }
  }

  /**
   * Fetches the reference photo off the main thread, then posts back to the main looper.
   * sendFaceImages shows toasts and may touch dutySwitch through resetDuty, so it must run on the
   * UI thread.
   */
  private void uploadFaceImage(final String imageBase64) {
    new Thread(
            new Runnable() {
              @Override
              public void run() {
                final String originalImage = fetchFaceImageBase64();
                new Handler(Looper.getMainLooper())
                    .post(
                        new Runnable() {
                          @Override
                          public void run() {
                            sendFaceImages(originalImage, imageBase64);
                          }
                        });
              }
            })
        .start();
  }

  /**
   * Sends the stored reference image first and the newly captured image second. Network failure or
   * a non-success reply turns duty off. Success stores the next check time and starts the ride
   * service.
   */
  private void sendFaceImages(String originalImage, String imageBase64) {
    log.trace("img length: " + originalImage.length() + ", " + imageBase64.length());
    DeviceInfo2 infoRequest = new DeviceInfo2(originalImage, imageBase64);
    ApiClient.enqueueCall(
        getActivity(),
        ApiClient.service.compareFace(infoRequest),
        new ApiCallback<Void>() {
          @Override
          public void onFailure(Call<Void> call, Throwable t) {
            resetDuty();
          }

          @Override
          public void onResponse(Call<Void> call, ApiResponse<Void> response) {
            if (!response.isSuccess()) {
              ToastUtil.showTextToast(activity, "\u4eba\u8138\u9a8c\u8bc1\u5931\u8d25", Toast.LENGTH_SHORT);
              resetDuty();
              return;
            }
            ToastUtil.showTextToast(activity, "\u4eba\u8138\u9a8c\u8bc1\u6210\u529f", Toast.LENGTH_SHORT);
            LocalSettings lset = LocalSettings.load();
            // 4 * 60 * 60 * 1000 = 14,400,000 ms, which fits in int before it is added to the long
            // timestamp.
            lset.nextTime2CompareFace = new Date().getTime() + 4 * 60 * 60 * 1000; // 4 hours
            lset.save();
            attachLocationListener();
          }
        });
  }

  /**
   * Flips panelView between GONE and VISIBLE; onCreateView starts it as GONE.
   */
  private void togglePanel() {
    if (panelView.getVisibility() == View.GONE) {
      panelView.setVisibility(View.VISIBLE);
    } else {
      panelView.setVisibility(View.GONE);
    }
  }

  /**
   * srsTime is epoch milliseconds. A past time shows a fixed expiry message; otherwise diff is the
   * remaining whole seconds. A start 30 minutes away gives diff 1800 and a short relative
   * duration. A start two hours away gives 7200, above 3600, so the absolute date and time are
   * shown. Exactly 3600 still uses the relative form.
   */
  private void updateScheduleText(long srsTime) {
    Date now = new Date();
    if (srsTime < now.getTime()) {
      scheduleText.setText("\u60a8\u6709\u4e00\u4e2a\u672a\u51fa\u53d1\u7684\u9884\u7ea6\u5355\u5df2\u8fc7\u671f");
      return;
    }
    int diff = (int) ((srsTime - now.getTime()) / 1000);
    if (diff > 3600) {
      String message = "\u6700\u8fd1\u9884\u7ea6\u5355\u5f00\u59cb\u4e8e" + DateFormats.dateTime.format(new Date(srsTime));
      scheduleText.setText(message);
    } else {
      String message = "\u6700\u8fd1\u9884\u7ea6\u5355\u4e8e" + AppUtils2.formatDurationShort(diff, getContext()) + "\u540e\u5f00\u59cb";
      scheduleText.setText(message);
    }
  }

  /**
   * Asks the server whether the driver may go online. Its value field is read as a number of
   * seconds. A failed call, a non-success reply or a value of 0 or less continues to
   * showFaceVerifyDialog. A positive value such as "120" shows a retry hint and turns duty off one
   * second later. A value that does not parse is caught, and nothing further happens.
   */
  private void pollRideRequests() {
    ApiClient.enqueueCall(
        getActivity(),
        ApiClient.service.getDriverOnlineRequests(),
        new ApiCallback<DeviceInfo2>() {
          @Override
          public void onFailure(Call<DeviceInfo2> call, Throwable t) {
            showFaceVerifyDialog();
          }

          @Override
          public void onResponse(Call<DeviceInfo2> call, ApiResponse<DeviceInfo2> response) {
            if (!response.isSuccess()) {
              showFaceVerifyDialog();
              return;
            }
            DeviceInfo2 info = response.getData();
            try {
              int seconds = Integer.parseInt(info.value);
              if (seconds <= 0) {
                showFaceVerifyDialog();
              } else {
                RideRequestService.INSTANCE.showRetryHint(getActivity(), info.value);
                // make sure resetDuty is run in UI thread
                new Handler(Looper.getMainLooper())
                    .postDelayed(
                        new Runnable() {
                          @Override
                          public void run() {
                            resetDuty();
                          }
                        },
                        1000);
              }
            } catch (Exception unused) {
            }
          }
        });
  }

  /**
   * Runs on the UI thread every 60 seconds via the timer set up in onResume. It does nothing
   * unless the next ride has a pickup time, and it hands control to the activity when that pickup
   * is fresh.
   */
  private void refreshRideStatus() {
    RideRequest ride = EventPoster.findNextRide();
    if (!ride.hasPickupTime()) {
      return;
    }
    updateScheduleText(ride.srsTime);
    if (ride.isPickupFresh()) {
      activity.beginRide();
    }
  }

  /**
   * The loop stops at the first rental car and only writes a log line. AppUtils2.loadInitialData
   * runs whether or not a rental car exists.
   */
  private void refreshCars() {
    User user = User.getInstance();
    Collection<CarUdt> cars = user.cars.values();
    for (CarUdt car : cars) {
      if (car.isRental()) {
        log.trace("selected a car: " + user.toString());
        break;
      }
    }
    AppUtils2.loadInitialData();
  }

  /**
   * Removes the current overlay if one was drawn; heatmapOverlay keeps its reference after
   * removal.
   */
  private void clearHeatmap() {
    if (heatmapOverlay == null) {
      return;
    }
    heatmapOverlay.remove();
  }

  /**
   * Runs from the switch's click listener, after the switch has already toggled, so isChecked is
   * the new state. If permissions are missing it returns before saving anything. Otherwise it
   * saves the flag and refreshes the UI. Going on duty continues to pollRideRequests; going off
   * stops the ride service and clears the notifier.
   */
  private void onDutySwitchChanged() {
    if (!checkPermissions()) {
      return;
    }
    boolean isOnDuty = dutySwitch.isChecked();
    LocalSettings lset = LocalSettings.load();
    lset.isOnDut = isOnDuty;
    lset.save();
    log.trace("isOnDuty: " + lset.isOnDut);
    updateDutyUi();
    if (lset.isOnDut) {
      PushDispatcher.sendCommand(getActivity(), 0x01);
      refreshCars();
      pollRideRequests();
    } else {
      RideRequestService.INSTANCE.stopRide();
      notifier.clear();
    }
  }

  /**
   * Cycles three modes by click count. Mode 1 shows the past 24 hours, mode 2 shows the same time
   * yesterday, and mode 0 clears the map. The first click gives 1 % 3 = 1 and the third gives 3 %
   * 3 = 0.
   */
  private void onHeatmapButtonClicked() {
    ++heatmapCycle;
    int switchPoint = heatmapCycle % 3;
    if (switchPoint == 0) {
      clearHeatmap();
      ToastUtil.showTextToast(activity, "\u5df2\u6e05\u9664\u70ed\u529b\u56fe", Toast.LENGTH_SHORT);
      return;
    }

    TimeRange range = new TimeRange();
    String message;
    long endTime = new Date().getTime();
    range.end = endTime;
    // The start is 24 hours ago plus one minute. At 12:00 the start is 12:01 yesterday, and mode 1
    // ends now.
    range.start = endTime - 24 * 3600 * 1000 + 60 * 1000;
    if (switchPoint == 2) {
      // Mode 2 ends 22 hours ago. At 12:00 it covers 12:01 to 14:00 yesterday, roughly the two
      // hours after this time a day earlier.
      range.end = endTime - 24 * 3600 * 1000 + 2 * 3600 * 1000;
      message = "\u6628\u5929\u6b64\u65f6\u6253\u8f66\u8bf7\u6c42\u70ed\u529b\u56fe";
    } else {
      message = "\u8fc7\u53bb24\u5c0f\u65f6\u6253\u8f66\u8bf7\u6c42\u70ed\u529b\u56fe";
    }
    sendHeatmapRequest(range, message);
  }

  /**
   * Always clears the previous overlay first, so an empty result also removes the old map, and
   * then returns false. Fewer points get a larger per-point weight so that sparse data stays
   * visible. 150 points get weight 5.0 each, while 300 or more keep 1.0. All points share one
   * weight and a radius of 50.
   */
  private boolean drawHeatmap(List<HeatPoint> values) {
    clearHeatmap();
    if (values == null || values.size() < 1) {
      return false;
    }

    double weight = 1.0;
    int size = values.size();
    if (size < 100) {
      weight = 10.0;
    } else if (size < 200) {
      weight = 5.0;
    } else if (size < 300) {
      weight = 2.0;
    }

    List<WeightedLatLng> list = new ArrayList<>(); //WeightedLatLng对象存放热力图的经纬度和该点的权重
    for (HeatPoint point : values) {
      LatLng coord = new LatLng(point.lat.doubleValue(), point.lng.doubleValue());
      list.add(new WeightedLatLng(coord, weight));
    }

    HeatmapTileProvider.Builder builder = new HeatmapTileProvider.Builder();
    builder.weightedData(list).radius(50);
    HeatmapTileProvider provider = builder.build();

    TileOverlayOptions options = new TileOverlayOptions();
    options.tileProvider(provider);
    // Stored so that clearHeatmap can remove it on the next draw or on the clearing click.
    heatmapOverlay = aMap.addTileOverlay(options);
    return true;
  }


  /**
   * Receives each location fix and updates the map. It creates the driver marker once, then only
   * moves it. It centers the camera at zoom 13 and saves the position, so onMapLoaded can center
   * the map before the first fix.
   */
  class LocationCallbackImpl implements LocationTracker.LocationCallback {

    @Override
    public void onCityLocated(String province, String city, LatLng latLng, AMapLocation location) {
      // Fixes without coordinates are ignored, leaving the marker and the saved position
      // unchanged.
      if (latLng == null) {
        return;
      }
      log.trace("got location: " + latLng.toString());
      if (RideFragment2.this.driverMarker == null) {
        driverMarker = LocationTracker.createBluePoint(aMap, latLng, getActivity());
      } else {
        driverMarker.setPosition(latLng);
      }
      aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, (float) 13));
      aMap.setMaxZoomLevel(LocationTracker.fallbackZoom);

      LocalSettings lset = LocalSettings.load();
      lset.lastLat = latLng.latitude;
      lset.lastLng = latLng.longitude;
      lset.save();
    }
  }

  /**
   * Scales through AppUtils2.scaleBitmap with a limit of 800 by 800 and writes JPEG at quality 65.
   * It then encodes the bytes as Base64 with no trailing padding and no line breaks.
   */
  private String bitmapToBase64(Bitmap bitmap) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    bitmap = AppUtils2.scaleBitmap(bitmap, 800, 800);
    bitmap.compress(Bitmap.CompressFormat.JPEG, 65, os);
    byte[] bytes = os.toByteArray();
    return Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Registers this fragment as the listener before starting the service, so any update raised
   * during startRide reaches onRideUpdate.
   */
  private void attachLocationListener() {
    RideRequestService.INSTANCE.tripListener = this;
    RideRequestService.INSTANCE.startRide(getActivity());
  }

  /**
   * title serves as the toast text on success and as the prefix of the failure and no-data toasts.
   */
  private void sendHeatmapRequest(TimeRange range, final String title) {
    ApiClient.enqueueCall(
        getActivity(),
        ApiClient.service.getRequestsMap(range),
        new ApiCallback<List<HeatPoint>>() {
          @Override
          public void onFailure(Call<List<HeatPoint>> call, Throwable t) {
            ToastUtil.showTextToast(activity, title + " \u6570\u636e\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_SHORT);
          }

          @Override
          public void onResponse(
              Call<List<HeatPoint>> call, ApiResponse<List<HeatPoint>> response) {
            if (!response.isSuccess()) {
              ToastUtil.showTextToast(activity, title + " \u6570\u636e\u83b7\u53d6\u5931\u8d25", Toast.LENGTH_SHORT);
              return;
            }

            List<HeatPoint> result = response.getData();
            // drawHeatmap returns false for a null or empty list, which selects the no-data toast.
            if (drawHeatmap(result)) {
              ToastUtil.showTextToast(activity, title, Toast.LENGTH_SHORT);
            } else {
              ToastUtil.showTextToast(activity, title + " \u65e0\u6570\u636e", Toast.LENGTH_SHORT);
            }
          }
        });
  }

  /**
   * The single rollback used by every failed or cancelled step. setChecked does not fire the
   * switch's OnClickListener, so onDutySwitchChanged is not re-entered. The stored flag and the
   * ride service are switched off with it.
   */
  void resetDuty() {
    dutySwitch.setChecked(false);
    LocalSettings lset = LocalSettings.load();
    lset.isOnDut = false;
    lset.save();
    RideRequestService.INSTANCE.stopRide();
  }

  /**
   * Both views are hidden first and then shown only when their condition holds. The service view
   * depends on the switch being checked; the schedule view depends on the next ride having status
   * 10. Going on duty also calls reset on RideRequestService.
   */
  void updateDutyUi() {
    serviceView.setVisibility(View.GONE);
    if (dutySwitch.isChecked()) {
      RideRequestService.INSTANCE.reset();
      statusText.setText(R.string.q5);
      activity.setStatusText(getResources().getString(R.string.jx));
      serviceView.setVisibility(View.VISIBLE);
    } else {
      statusText.setText(R.string.qn);
      activity.setStatusText(getResources().getString(R.string.jv));
    }
    scheduleView.setVisibility(View.GONE);
    RideRequest ride = EventPoster.findNextRide();
    if (ride.status.intValue() == 10) {
      scheduleView.setVisibility(View.VISIBLE);
      updateScheduleText(ride.srsTime);
    }
  }

  /**
   * Clears the listener before anything else, so each attachLocationListener call is followed by
   * at most one handled update. Nothing is shown if duty has since been turned off in the saved
   * settings.
   */
  @Override
  public void onRideUpdate() {
    RideRequestService.INSTANCE.tripListener = null;
    LocalSettings lset = LocalSettings.load();
    if (!lset.isOnDut) {
      return;
    }

    User user = User.getInstance();
    String text;
    if (user.hasCarFlag()) {
      text = "\u60a8\u5df2\u51fa\u8f66\uff0c\u6b63\u5728\u7b49\u5f85\u4e58\u5ba2\u6253\u8f66\u8bf7\u6c42";
      notifier.post(text);
    } else if (user.hasPendingCar()) {
      // The fragment may be detached when the service reports back; without an activity, resources
      // and toasts are unavailable.
      if (getActivity() == null) {
        log.error("null ride activity");
        return;
      }
      text = getActivity().getResources().getString(R.string.eb);
      ToastUtil.showTextToast(getActivity(), text, Toast.LENGTH_SHORT);
      notifier.post(text);
    }
  }

  /**
   * Completes the photo step started from showFaceVerifyDialog. A cancel, a picker error or no
   * files turns duty off. Otherwise only the first file is decoded, encoded and passed to
   * uploadFaceImage.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    easyImage.handleActivityResult(
        requestCode,
        resultCode,
        data,
        activity,
        new DefaultCallback() {
          @Override
          public void onCanceled(@NotNull MediaSource source) {
            resetDuty();
          }

          @Override
          public void onImagePickerError(@NotNull Throwable e, @NotNull MediaSource source) {
            resetDuty();
          }

          @Override
          public void onMediaFilesPicked(MediaFile[] files, MediaSource source) {
            if (files == null || files.length < 1) {
              resetDuty();
              return;
            }
            Bitmap bitmap =
                BitmapFactory.decodeFile(files[0].OOO0O00OO0OO00O0O00O0O0O000000OO0OOO0().getPath());
            String base64 = bitmapToBase64(bitmap);
            uploadFaceImage(base64);
          }
        });
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * Casting the host requires that it be a RideActivity. easyImage must exist before the
   * verification dialog can start the photo flow.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = (RideActivity) getActivity();
    notifier = Preferences.getInstance(getContext());
    easyImage = new EasyImage.Builder(activity).build();
  }

  /**
   * The AMap MapView needs its lifecycle calls forwarded, starting here with onCreate. The
   * matching onResume, onPause and onDestroy calls follow below. Zoom and my-location controls are
   * hidden; the map's loaded callback goes to onMapLoaded.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.b8, container, false);
    mapView = (MapView) view.findViewById(R.id.o6);
    mapView.onCreate(savedInstanceState);

    aMap = mapView.getMap();
    MapUtils.applyCustomMapStyle(aMap, getContext());
    aMap.getUiSettings().setZoomControlsEnabled(false);
    aMap.getUiSettings().setMyLocationButtonEnabled(false);
    aMap.setOnMapLoadedListener(this);

    scheduleView = view.findViewById(R.id.my);
    scheduleText = view.findViewById(R.id.nj);
    scheduleView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            activity.beginRide();
          }
        });

    statusText = view.findViewById(R.id.g7);
    dutySwitch = view.findViewById(R.id.vf);
    dutySwitch.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onDutySwitchChanged();
          }
        });
    panelView = view.findViewById(R.id.rz);
    // The panel starts hidden; togglePanel flips it.
    panelView.setVisibility(View.GONE);

    qrImage = view.findViewById(R.id.ry);
    serviceView = view.findViewById(R.id.k0);
    serviceView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            CordovaWebViewActivity.push(getActivity(), "driver_cc_request");
          }
        });

    // "清除热力图" to generate heatmaps. the first click will show the map for past 24 hours
    clearHeatmapView = view.findViewById(R.id.k1);
    clearHeatmapView.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            onHeatmapButtonClicked();
          }
        });

    return view;
  }

  @Override
  public void onDestroy() {
    // Forwarded before the reference is dropped, so the map releases its resources.
    mapView.onDestroy();
    mapView = null;
    super.onDestroy();
  }

  @Override
  public void onDetach() {
    super.onDetach();
  }

  /**
   * Centers on the last saved position once the map is ready. Values of 0.1 or less are treated as
   * no saved position, so the default 0.0 is skipped. This also skips any saved negative latitude
   * or longitude.
   */
  @Override
  public void onMapLoaded() {
    LocalSettings lset = LocalSettings.load();
    if (lset.lastLat > 0.1 && lset.lastLng > 0.1) {
      LatLng latLng = new LatLng(lset.lastLat, lset.lastLng);
      aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, LocationTracker.zoomLevel));
    }
    log.trace("amap loaded: " + lset.lastLat + ", " + lset.lastLng);
  }

  /**
   * Undoes what onResume started, in the same three parts: timer, map and location.
   */
  @Override
  public void onPause() {
    refreshTimer.cancel();
    mapView.onPause();
    locationService.stopLocation();
    super.onPause();
  }

  /**
   * Only results for PERMISSION_REQUEST_CODE are examined. At the first denied permission, a
   * message chosen by permission is shown, and its button turns duty off. The loop then breaks, so
   * only one dialog appears. When every permission is granted, nothing happens.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      @NotNull String[] permissions,
      @NotNull int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);

    if (requestCode != PERMISSION_REQUEST_CODE) {
      return;
    }
    for (int i = 0; i < permissions.length; ++i) {
      log.trace("requested permission: " + permissions[i] + ", result: " + results[i]);
      if (results[i] == PackageManager.PERMISSION_GRANTED) {
        continue;
      }
      int promptRes = R.string.kr;
      if (permissions[i].equals(Manifest.permission.CAMERA)) {
        promptRes = R.string.kn;
      } else if (permissions[i].equals(Manifest.permission.RECORD_AUDIO)) {
        promptRes = R.string.km;
      }
      AppUtils2.showInfoDialog(
          activity,
          promptRes,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              resetDuty();
            }
          });
      break;
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    mapView.onResume();
    log.trace("onResume");
    updateDutyUi();
    // Created on every resume with LocationCallbackImpl, so position updates run only while the
    // fragment is resumed.
    locationService = new LocationTracker(getContext(), null, true, -1L, new LocationCallbackImpl());
    locationService.startLocation();
    if (refreshTimer != null) {
      refreshTimer.cancel();
    }

    // TimerTask runs on the timer's own thread, so the work is posted through dutySwitch to the UI
    // thread. The first run is after 3 seconds, and then it repeats every 60 seconds until onPause
    // cancels it.
    refreshTimer = new Timer();
    refreshTimer.schedule(
        new TimerTask() {
          @Override
          public void run() {
            dutySwitch.post(
                new Runnable() {
                  @Override
                  public void run() {
                    refreshRideStatus();
                  }
                });
          }
        },
        3 * 1000, // delay 3 seconds
        60 * 1000 // refresh every 60 seconds
    );
  }

  /**
   * Restores the switch from the saved flag once the views exist. This runs before onResume, so
   * updateDutyUi there sees the restored state.
   */
  @Override
  public void onViewCreated(View view, @NonNull Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    LocalSettings lset = LocalSettings.load();
    dutySwitch.setChecked(lset.isOnDut);
    log.trace("onViewCreated");
  }
}
