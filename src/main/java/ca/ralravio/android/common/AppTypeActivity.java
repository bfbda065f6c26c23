/*
 * Lets the user pick a role, 1 or 2, and routes to the matching main screen. Each of four views
 * calls startRoleFlow, which saves appType in LocalSettings, stops any ride through
 * RideRequestService, and tells a top AdsActivity its ads closed. One second later, routeToHome
 * opens RiderMainActivity, DriverMainActivity or this screen again from whichever activity is then
 * on top, and finishes that activity. submitPayment is a separate call that reports the country
 * once, until a successful response is recorded.
 */
package ca.ralravio.android.common;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import ca.ralravio.android.ActivityHolder;
import ca.ralravio.android.Analytics;
import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DeviceInfo2;
import ca.ralravio.android.LoadingDialog;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.rider.main.RiderMainActivity;

public class AppTypeActivity extends AppCompatActivity
{
    /**
     * Builds a DeviceInfo2 from the country and posts it to getCityUserStats. It returns early on
     * a null or empty country, when cityCodeHasSent is already set, or when the user's uid is
     * empty. Only a successful response sets and saves the flag, so a failed or unsuccessful call
     * leaves it unset and a later call tries again.
     */
    public static void submitPayment(String country)
    {
        if (country == null || country.isEmpty()) {
            return;
        }

        LocalSettings settings = LocalSettings.load();
        if (settings.cityCodeHasSent) {
            return;
        }

        if (User.getInstance().uid.isEmpty()) {
            return;
        }

        DeviceInfo2 requestBody = new DeviceInfo2(country);
        ApiClient.enqueueCall(null, ApiClient.service.getCityUserStats(requestBody),
                new ApiCallback<Void>() {
                    @Override
                    public void onSuccess(Call<Void> call, ApiResponse<Void> response) {
                        if (!response.isSuccess()) {
                            return;
                        }
                        settings.cityCodeHasSent = true;
                        settings.save();
                    }

                    @Override
                    public void onFailure(Call<Void> call, Throwable t) {
                    }
                });
    }

    /**
     * When AppUtils2.canOperate returns false, nothing is saved and no navigation happens.
     */
    public static void openWithLoginCheck(int appType)
    {
        if (!AppUtils2.canOperate()) {
            return;
        }
        startRoleFlow(appType);
    }

    /**
     * The role is saved before any navigation, so the choice persists even if routing later fails.
     * Any running ride is stopped first, so switching roles does not leave one going.
     */
    public static void startRoleFlow(final int appType)
    {
        Activity currentActivity = ActivityHolder.getCurrentActivity();
        final LoadingDialog loading = new LoadingDialog(currentActivity);

        LocalSettings settings = LocalSettings.load();
        settings.appType = appType;
        settings.save();
        RideRequestService.INSTANCE.stopRide();

        if (currentActivity instanceof AdsActivity) {
            ((AdsActivity) currentActivity).onAdsClosed();
        }

        // Handler() binds to the calling thread's looper, so this must run on a looper thread, as
        // the click listeners do. The top activity is read again when the timer fires, so routing
        // starts from whatever activity is current after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reportResult(appType, loading);
            }
        }, 1000l);
    }

    private static void reportResult(int appType, LoadingDialog loading)
    {
        Activity topActivity = ActivityHolder.getCurrentActivity();
        routeToHome(topActivity, appType, loading);
    }

    /**
     * For example, appType 1 opens RiderMainActivity and calls refreshRideStatus(-1). Type 2 opens
     * DriverMainActivity and calls refreshDriverStatus, and any other value reopens this screen.
     * The cast needs the app's Application to be an ArkPartnerApplication.
     */
    public static void routeToHome(final Activity activity, int appType, final LoadingDialog dialog)
    {
        Analytics.INSTANCE.setAppType(appType);
        if (appType == 1) {
            Navigator.navigate(activity, RiderMainActivity.class);
            ((ArkPartnerApplication) activity.getApplication()).refreshRideStatus(-1);
        }
        else if (appType == 2) {
            Navigator.navigate(activity, DriverMainActivity.class);
            ((ArkPartnerApplication) activity.getApplication()).refreshDriverStatus();
        }
        else {
            Navigator.navigate(activity, AppTypeActivity.class);
        }

        // With a dialog, which startRoleFlow always passes, the source activity is dismissed and
        // finished one second later. Without a dialog it finishes at once.
        if (dialog != null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    activity.finish();
                }
            }, 1000l);
        }
        else {
            activity.finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a6);

        // Lays content out behind the status bar. The transparent colour is set only from Lollipop
        // on, where setStatusBarColor exists.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0x00000000);
        }

        // Two views map to each role: ss and k2 choose role 1, and jv and h1 choose role 2.
        findViewById(R.id.ss).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoleFlow(1);
            }
        });

        findViewById(R.id.k2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoleFlow(1);
            }
        });

        findViewById(R.id.jv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoleFlow(2);
            }
        });

        findViewById(R.id.h1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRoleFlow(2);
            }
        });

    }
}
