/*
 * Loads ads for a city, caches them and handles the runtime permission prompts that the ad flow
 * relies on. startLocation starts a LocationTracker whose located city passes through
 * onCityResolved into loadAdByCode. It also posts a fallback call five seconds later. The static
 * updateStarted flag lets only the first call with a non-empty code send a request, across all
 * instances. A successful response is saved to cache and announced by a local broadcast to
 * AdsFirstPageFragment, then handed to downloadAds for its images. checkPermissions and
 * onRequestPermissionsResult share PERMISSION_REQUEST_CODE to match a request with its result.
 */
package ca.ralravio.android.common;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import ca.ralravio.android.AdItem;
import ca.ralravio.android.AdManager;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.LoggerFactory;
import org.jetbrains.annotations.NotNull;
import ca.ralravio.android.UploadResult;
import ca.ralravio.android.ark.R;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class AdsActivity extends AppCompatActivity {
    /**
     * Passed to every requestPermissions call here; onRequestPermissionsResult only handles
     * results that carry this value.
     */
    public final static int PERMISSION_REQUEST_CODE = 1;

    private static final Logger3 log = LoggerFactory.getLogger((AdsActivity.class));

    /**
     * Static, so it is shared by all instances for the life of the process; loadAdByCode sets it
     * and no method here clears it, so later startLocation and loadAdByCode calls return early.
     */
    private static boolean updateStarted = false;

    /**
     * Fetches the image for each visible ad. Each success writes the file, sets fileName and
     * re-saves the whole manager, so the cache is rewritten once per downloaded image.
     */
    private void downloadAds(final AdManager adManager) {
        // count visible ads
        int cnt = 0;
        // Uses the same isValid(false) filter as the download loop below, so cnt is the number of
        // images that will be requested.
        for (AdItem ad : adManager.adItems) {
            if (ad.isValid(false)) {
                cnt ++;
            }
        }
        // With nothing to show, a newly constructed AdManager is saved in place of the cached one
        // and no download starts.
        if (cnt < 1) { // no ads
            log.trace("no ads found");
            new AdManager().saveToCache();
            return;
        }
        // download image from ads
        AppUtils2.ensureDir(getDir(SplashActivity.adsDirName, Context.MODE_PRIVATE));
        for (final AdItem ad : adManager.adItems) {
            if (!ad.isValid(false)) {
                continue;
            }
            // Requests run concurrently and finish in any order. Failures and errors are silently
            // ignored, so an ad may stay without a fileName.
            ApiClient.enqueueCall(AdsActivity.this, ApiClient.service.fetchWithKey("images/" + ad.imageUrl), new ApiCallback<UploadResult>() {
                @Override
                public void onSuccess(Call<UploadResult> call, ApiResponse<UploadResult> response) {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    try {
                        String url = ad.imageUrl;
                        // Only an imageUrl with exactly one slash is accepted: "ads/banner.png"
                        // splits into two parts and is stored as banner.png, while "banner.png" or
                        // "a/b/c.png" is skipped.
                        String[] segs = url.split("/");
                        if (segs.length != 2) {
                            return;
                        }
                        String localDir = SplashActivity.adsDirName;
                        // The file is written before fileName is set, so an exception while saving
                        // leaves fileName unset and is swallowed by the empty catch.
                        ApiClient.saveStreamToFile(AdsActivity.this.getApplicationContext(),
                                response.body(), localDir, segs[1]);
                        ad.fileName = segs[1];
                        // All callbacks share this adManager, so each save also keeps the
                        // fileNames that earlier downloads set.
                        adManager.saveToCache();
                        log.trace("downloaded ads pic " + ad.imageUrl);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onFailure(Call<UploadResult> call, Throwable t) {
                }
            });
        }
    }

    private void loadAdByCode(final String cityCode) {
        // Null or empty codes return before updateStarted is set, so they do not block a later
        // attempt.
        if (cityCode == null || cityCode.isEmpty()) {
            return;
        }

        if (updateStarted) {
            return;
        }
        // Set before the request is enqueued, so even a failed or unsuccessful response blocks
        // every later load.
        updateStarted = true;
        ApiClient.enqueueCall(AdsActivity.this, ApiClient.service.getAdvertisements(cityCode), new ApiCallback<AdManager>() {
            @Override
            public void onSuccess(Call<AdManager> call, ApiResponse<AdManager> response) {
                if (!response.isSuccessful()) {
                    return;
                }
                // The response is cached and broadcast before the images download. The fragment
                // therefore refreshes first and may show ads whose fileName is not set yet.
                AdManager adManager = response.body();
                if (adManager == null) {
                    return;
                }
                // save to cache
                adManager.saveToCache();
                // notify the ad fragment
                final Intent intent = new Intent(AdsFirstPageFragment.UPDATE_VIEW_ACTION);
                // Only receivers registered with LocalBroadcastManager in this app get this;
                // AdsFirstPageFragment registers for the action and calls refreshAd.
                LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
                // download ad images
                downloadAds(adManager);
            }

            @Override
            public void onFailure(Call<AdManager> call, Throwable t) {
            }
        });
    }

    /**
     * Gathers the three permissions that are not granted and returns if none are missing. If no
     * permission needs a rationale, it requests the missing ones at once. Otherwise it first shows
     * a dialog whose positive button makes the request and whose negative button finishes the
     * activity.
     */
    public void checkPermissions() {
        // android required permission checking
        int access_fine_location = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int write_ext_storage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int internet = ContextCompat.checkSelfPermission(this, android.Manifest.permission.INTERNET);
        final List<String> missing = new ArrayList<>();
        if (access_fine_location != PackageManager.PERMISSION_GRANTED) {
            missing.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
            log.info("no ACCESS_FINE_LOCATION permission");
        }
        if (write_ext_storage != PackageManager.PERMISSION_GRANTED) {
            missing.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            log.info("no WRITE_EXTERNAL_STORAGE permission");
        }
        if (internet != PackageManager.PERMISSION_GRANTED) {
            missing.add(android.Manifest.permission.INTERNET);
            log.info("no INTERNET permission");
        }

        if (missing.isEmpty()) {
            return;
        }

        // Rationale is checked for all three permissions, not just the missing ones, so a
        // rationale flag on a granted permission still leads to the dialog.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)  &&
                !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.INTERNET)
                ) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]),
                    PERMISSION_REQUEST_CODE);
            log.error("permission disabled...");
        } else {
            // Both buttons share this listener and it branches on which; any other button value
            // does nothing.
            final DialogInterface.OnClickListener dlgBtnOnClickListener =
                    new DialogInterface.OnClickListener(){
                        public void onClick (DialogInterface dialog,int which){
                            switch (which){
                                case AlertDialog.BUTTON_POSITIVE:
                                    //点击了确认按钮，请求权限
                                    ActivityCompat.requestPermissions(AdsActivity.this, missing.toArray(new String[missing.size()]),
                                            PERMISSION_REQUEST_CODE);
                                    break;

                                case AlertDialog.BUTTON_NEGATIVE:
                                    //点击了button2按钮
                                    finish();
                                    break;
                                default:
                                    break;
                            }
                        }};

            final String msg = getResources().getString(R.string.kq);
            final String btStr0 = getResources().getString(R.string.g0);
            final String btStr1 = getResources().getString(R.string.ez);
            new AlertDialog.Builder(this, R.style.e)
                    .setTitle(R.string.ns)
                    .setMessage(msg)
                    .setIcon(R.mipmap.c)
                    .setPositiveButton(btStr0, dlgBtnOnClickListener)
                    .setNegativeButton(btStr1, dlgBtnOnClickListener)
                    .create().show();
        }
    }

    /**
     * Runs for each located city from the tracker callback in startLocation and forwards the code
     * unchanged.
     */
    public void onCityResolved(final String cityCode) {
        loadAdByCode(cityCode);
    }

    public void onAdsClosed() {

    }

    /**
     * Returns if a load has already begun. Otherwise it starts tracking and always schedules a
     * fallback load; whichever of the located city and the fallback reaches loadAdByCode first
     * sets updateStarted, which makes the other a no-op.
     */
    public void startLocation() {
        if (updateStarted) {
            return;
        }
        final LocationTracker locationTracker = new LocationTracker(this, null, false, -1,
                new LocationTracker.LocationCallback() {
                    @Override
                    public void onCityLocated(String cityName, final String cityCode, LatLng location, AMapLocation info) {
                        onCityResolved(cityCode);
                    }
                });
        locationTracker.startLocation();
        // fall back to a default city code
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAdByCode("0871");
            }
        }, 5000);  // delay 5 seconds
    }

    /**
     * Checks fine location only, not the other two permissions that checkPermissions requests.
     */
    public boolean hasLocationPermission() {
        // android required permission checking
        int access_fine_location = ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        return access_fine_location == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Callback received when a permissions request has been completed.
     *
     * @param requestCode  permission request code
     * @param permissions  permissions
     * @param grantResults grant result
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NotNull String permissions[], @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Skips granted entries and, at the first denied one, shows a single info dialog whose
        // message depends on the permission, then stops. For example, with location granted and
        // storage denied it shows R.string.ko; a denied INTERNET or any other permission falls
        // back to R.string.kr.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                for (int idx = 0; idx < permissions.length; idx ++) {
                    log.trace("requested permission: " + permissions[idx] + ", result: " + grantResults[idx]);
                    if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                        continue;
                    }
                    int messageId = R.string.kr;
                    if (permissions[idx].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        messageId = R.string.kp;
                    } else if (permissions[idx].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        messageId = R.string.ko;
                    }
                    AppUtils2.showInfoDialog(this, messageId, new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    // This break leaves only the for loop, so at most one dialog appears per
                    // result; the break after the loop ends the switch.
                    break;
                }

                break;
        }
    }
}
