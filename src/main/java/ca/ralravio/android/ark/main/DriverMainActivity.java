/*
 * Runs the driver's home screen: a side drawer for navigation, a location tracker, a gas station
 * lookup, the entry to the ride screen and a receiver for cross-city orders. onCreate wires the
 * views, starts the tracker, whose callback stores currentLatLng, and registers ccrOrderReceiver
 * until onDestroy. onResume first lays out the signed-out state. For a signed-in user it then
 * fills the drawer header, registers updateViewsReceiver until onPause, and labels the ride button
 * from the saved on-duty flag. The gas path waits for a location, picks the first station the
 * server returns and opens FillGasActivity, falling back to the full station list.
 */
package ca.ralravio.android.ark.main;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import androidx.annotation.NonNull;
import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.RideRequest;
import androidx.core.content.res.ResourcesCompat;
import ca.ralravio.android.TooltipPopup;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.gas_stations.FillGasActivity;
import ca.ralravio.android.ark.gas_stations.GasStationsActivity;
import ca.ralravio.android.ark.register_driver.RegisterDriverActivity;
import ca.ralravio.android.ark.ride.RideActivity;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.common.AdsActivity;
import ca.ralravio.android.common.AdsFirstPageFragment;
import ca.ralravio.android.common.AppTypeActivity;
import ca.ralravio.android.common.ArkPartnerApplication;
import ca.ralravio.android.common.payment.CrossCityPaymentActivity;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.librarymain.about.AboutActivity;
import ca.ralravio.android.librarymain.about.UpdateChecker;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.payment.CouponPricer;
import ca.ralravio.android.librarymain.referral.ReferralActivity;
import ca.ralravio.android.librarymain.wallet.WalletActivity;
import ca.ralravio.android.librarymain.webview.WebViewActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.Date;
import java.util.List;

public class DriverMainActivity extends AdsActivity implements NavigationView.OnNavigationItemSelectedListener {

  private static final Logger3 logger = LoggerFactory.getLogger(DriverMainActivity.class);
  /**
   * Static, so the two-second debounce in ccrOrderReceiver spans every instance of this activity;
   * it holds epoch milliseconds of the last accepted event, not of the last received one.
   */
  private static long sLastEventTime = 0;

  private LocationTracker locationClient;
  private TextView statusText;
  private ImageView avatarView;
  private TextView userInfoText;
  private TextView locationText;
  private Toolbar toolbar;

  private View idleView;
  private View activeOrderView;
  private View emptyStateView;
  private TextView rideActionButton;
  private View ccrEntryView;

  /**
   * Stays null until the tracker reports a non-null position; openGasStations and the locating
   * timer check it, while requestNearbyGasStations reads it without a check.
   */
  private LatLng currentLatLng;
  private DrawerLayout drawerLayout;
  private ProgressDialog progressDialog;
  /**
   * Reset by showLocatingDialog and set on the first timer tick that finds a location, so the
   * station request runs at most once per dialog.
   */
  private boolean locationSettled = false;
  private AdsFirstPageFragment statusHelper;
  private MenuItem rideHistoryMenuItem;

  /**
   * Dismisses the locating dialog first, so it does not stay over the next screen. A network
   * failure, an unsuccessful response or an empty list each fall back to openGasStations.
   */
  private void requestNearbyGasStations() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    // Longitude is passed before latitude; swapping them would query a different point.
    Call<List<GasStation>> call = ApiClient.service.getClosestGasStations(
            currentLatLng.longitude, currentLatLng.latitude);

    ApiClient.enqueueCall(this, call, new ApiCallback<List<GasStation>>() {
      @Override public void onFailure(Call<List<GasStation>> call, Throwable t) {
        openGasStations();
      }

      @Override public void onResponse(Call<List<GasStation>> call,
                                       ApiResponse<List<GasStation>> response) {
        if (!response.isSuccessful()) {
          openGasStations();
          return;
        }

        List<GasStation> stations = response.getData();
        logger.trace("closest gas stations: " + stations.size());
        if (stations.size() < 1) {
          openGasStations();
          return;
        }

        // The first station in the returned list is the one registered before FillGasActivity
        // starts with FromMain set to true.
        GasStation station = stations.get(0);
        station.register();

        Intent intent = new Intent(DriverMainActivity.this, FillGasActivity.class);
        intent.putExtra("FromMain", true);
        startActivity(intent);
      }
    });
  }

  /**
   * Shows a tooltip on the cross-city entry, not a poll. It runs only while that entry is visible,
   * so onResume calls updateRideIndicatorVisibility first. Counter values 0, 1 and 2 pass the
   * check, so from 0 the tip appears three times. Clicking the entry sets the counter to 500 and
   * stops it for good.
   */
  private void scheduleRideStatusPoll() {
    if (ccrEntryView.getVisibility() != View.VISIBLE) {
      return;
    }

    LocalSettings settings = LocalSettings.load();
    if (settings.tipsSwitchButton > 2) {
      return;
    }

    final TooltipPopup tip = new TooltipPopup(this);
    // Posted one second later so the entry is laid out before the tip anchors to it; the counter
    // below is saved right away, before the tip shows.
    toolbar.postDelayed(new Runnable() {
      @Override public void run() {
        tip.show(ccrEntryView, 3000);
      }
    }, 1000);
    settings.tipsSwitchButton++;
    settings.save();
  }

  /**
   * Only writes the off-duty label; while on duty it leaves whatever label onResume set.
   */
  private void updateActionButtonText() {
    LocalSettings settings = LocalSettings.load();
    if (settings.isOnDut)
      return;

    rideActionButton.setText(R.string.gk);
  }

  /**
   * Paired with unregisterCcrOrderReceiver in onDestroy, so the receiver lives for the whole
   * activity, paused or not.
   */
  private void registerCcrOrderReceiver() {
    LocalBroadcastManager.getInstance(this).registerReceiver(ccrOrderReceiver,
            new IntentFilter("Ark.IonicCommonEventRiderCCROrder"));
  }

  private void unregisterCcrOrderReceiver() {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(ccrOrderReceiver);
  }

  /**
   * Example: events at 10000 and 11500 ms give a gap of 1500, so the second is dropped; one at
   * 12100 gives a gap of 2100 from the last accepted event and is handled. Request code 1307 is
   * the one onActivityResult matches.
   */
  final BroadcastReceiver ccrOrderReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      long receiveTime = new Date().getTime();
      if (receiveTime - sLastEventTime < 2000) {
        logger.trace("IonicCommonEvent received again in a short time: " + sLastEventTime);
        return;
      }
      sLastEventTime = receiveTime;

      // The payment is saved from the stored cross-city request before the payment screen opens.
      RideRequest request = RideRequest.loadCcrRequest();
      request.savePayment();

      Intent starter = new Intent(DriverMainActivity.this, CrossCityPaymentActivity.class);
      startActivityForResult(starter, 1307);
    }
  };

  /**
   * The dialog is indeterminate and not cancelable. The timer runs 3200 ms and ticks about every
   * 500 ms, and the first tick after a location arrives starts the station request.
   */
  private void showLocatingDialog() {
    progressDialog = ProgressDialog.show(this,
        null, getResources().getString(R.string.l5), true, false);
    locationSettled = false;

    new CountDownTimer(3200, 500) {
      @Override public void onTick(long millisUntilFinished) {
        if (currentLatLng == null || locationSettled)
          return;

        locationSettled = true;
        requestNearbyGasStations();
      }

      @Override public void onFinish() {
        openGasStations();
      }
    }.start();
  }

  /**
   * With immediately set, viewType 1 is saved and RideActivity started directly; otherwise
   * Navigator.navigate is used. A user without the car flag goes to driver registration instead.
   */
  private void openRideOrRegister(boolean immediately) {
    User user = User.getInstanceOrLogin(this);
    if (user.uid.isEmpty()) // not logged in
      return;

    if (user.hasCarFlag()) {
      if (immediately) {
        LocalSettings settings = LocalSettings.load();
        settings.viewType = 1;
        settings.save();
        startActivity(new Intent(this, RideActivity.class));
      }
      else {
        Navigator.navigate(this, RideActivity.class);
      }
    }
    else {
      RegisterDriverActivity.start(this);
    }
  }

  /**
   * Coordinates are added as extras only when a location is known, so GasStationsActivity may get
   * none.
   */
  private void openGasStations() {
    Intent intent = new Intent(this, GasStationsActivity.class);

    if (currentLatLng != null) {
      intent.putExtra("lat", currentLatLng.latitude);
      intent.putExtra("lng", currentLatLng.longitude);
      logger.trace("latlng: " + currentLatLng.toString());
    }

    logger.trace("latlng: " + null);
    startActivity(intent);
  }

  private void openGasStationsIfRegistered() {
    User user = User.getInstanceOrLogin(this);
    if (user.uid.isEmpty()) {// not logged in
      logger.trace("registering...");
      return;
    }

    openGasStations();
  }

  private void openRegistrationIfSignedIn() {
    User user = User.getInstanceOrLogin(this);
    if (user.uid.isEmpty()) // not logged in
      return;

    RegisterDriverActivity.start(this);
  }

  /**
   * Shows a hint about the drawer gesture, not about ride requests. It shows while the counter is
   * at most 3, and the counter rises by one each time. Pressing the action sets it to 10, which
   * stops the hint at once.
   */
  private void showRideRequestSnackbar() {
    LocalSettings settings = LocalSettings.load();
    if (settings.tipsNaviDrawerGesture > 3)
      return;

    Snackbar.make(drawerLayout, R.string.nt, Snackbar.LENGTH_SHORT)
        .setAction(R.string.g1, new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Writes the same settings object loaded above, so the saved value is 10 even after
            // the later increment.
            settings.tipsNaviDrawerGesture = 10;
            settings.save();
          }
        }).show();

    settings.tipsNaviDrawerGesture++;
    settings.save();
  }

  /**
   * Statuses 1, 21 and 22 open the ride screen. Status 10 opens it only when isPickupFresh holds,
   * and any other status does nothing. Example: status 10 with a pickup that is not fresh returns
   * without navigating.
   */
  public void refreshRideStatus() {
    RideRequest rideRequest = RideRequest.loadRideRequest();
    logger.trace("id: " + rideRequest.driverId +
                            ", status: " + rideRequest.status);
    int status = rideRequest.status;
    if (status != 1) {
      if (status == 10) {
        if (rideRequest.isPickupFresh()) {
          openRideOrRegister(false);
        }
        return;
      }
      if (status != 21 && status != 22) {
        return;
      }
    }
    openRideOrRegister(false);
  }

  /**
   * GONE removes the entry from the layout, which also stops scheduleRideStatusPoll from showing
   * its tip.
   */
  public void updateRideIndicatorVisibility() {
    if (AppUtils2.checkCanOperate(false)) {
      ccrEntryView.setVisibility(View.VISIBLE);
    }
    else {
      ccrEntryView.setVisibility(View.GONE);
    }
  }

  /**
   * The referral, help, about, app-type and training items need no signed-in user. The wallet and
   * both history items check uid first.
   */
  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Handle navigation view item clicks here.
    int id = item.getItemId();

    if (id == R.id.pm) {
      Navigator.navigate(this, ReferralActivity.class);
    }
    else if (id == R.id.pk) {
      WebViewActivity.openHelp(this);
    }
    else if (id == R.id.pf) {
      Navigator.openActivityWithParent(this,
              AboutActivity.class, DriverMainActivity.class);
    }
    else if (id == R.id.ph) {
      AppTypeActivity.openWithLoginCheck(1);
    }
    else if (id == R.id.xt) {
      CordovaWebViewActivity.push(this, "training");
    }
    else {
      User user = User.getInstanceOrLogin(this);
      if (user.uid.isEmpty()) // not logged in
        return true;
      logger.trace(user.toString());

      if (id == R.id.pq) {
        Navigator.navigate(this, WalletActivity.class);
      }
      else if (id == R.id.po) {
        CordovaWebViewActivity.push(this, "ride_history");
      }
      else if (id == R.id.pn) {
        CordovaWebViewActivity.push(this, "gas_transaction_history");
      }
    }

    DrawerLayout drawer = findViewById(R.id.h0);
    drawer.closeDrawer(GravityCompat.START);
    return true;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, @NonNull Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // 1307 is the request code of the cross-city payment screen started by ccrOrderReceiver.
    if (requestCode == 1307) {
      ArkPartnerApplication application = (ArkPartnerApplication) getApplication();
      application.refreshDriverStatus();
    }
  }

  /**
   * An open drawer consumes the back press, so the activity is left only when the drawer is
   * closed.
   */
  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.h0);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    }
    else {
      super.onBackPressed();
    }
  }

  /**
   * The window flags lay the content out behind the status bar. The bar is made transparent on API
   * 21 and up, and the screen is kept on.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    checkPermissions();
    setContentView(R.layout.ay);

    this.getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

    if (Build.VERSION.SDK_INT >= 21) {
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    toolbar = findViewById(R.id.xi);
    setSupportActionBar(toolbar);

    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    statusText = findViewById(R.id.o5);

    // The drawable is wrapped before tinting so DrawableCompat can apply the white tint on all API
    // levels.
    Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.f6, null);
    d = DrawableCompat.wrap(d);
    DrawableCompat.setTint(d, Color.WHITE);
    getSupportActionBar().setHomeAsUpIndicator(d);

    drawerLayout = findViewById(R.id.h0);
    // The drawer indicator is disabled so the tinted home icon stays. Opening the drawer therefore
    // goes through the navigation click listener, which also shows the gesture hint.
    ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout,
        toolbar, R.string.iw, R.string.iv) {
      @Override
      public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
      }
    };
    drawerLayout.addDrawerListener(toggle);
    toggle.setDrawerIndicatorEnabled(false);
    toggle.syncState();
    toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        drawerLayout.openDrawer(GravityCompat.START);
        showRideRequestSnackbar();
      }
    });

    NavigationView navigationView = findViewById(R.id.pp);
    navigationView.setNavigationItemSelectedListener(this);

    View header = navigationView.getHeaderView(0);
    avatarView = header.findViewById(R.id.pi);
    avatarView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        Navigator.navigate(DriverMainActivity.this, ReferralActivity.class);
      }
    });

    userInfoText = header.findViewById(R.id.pj);
    activeOrderView = header.findViewById(R.id.mq);
    locationText = header.findViewById(R.id.h5);

    Menu menu = navigationView.getMenu();
    rideHistoryMenuItem = menu.findItem(R.id.po);

    // A null position is ignored, so currentLatLng keeps its previous value. It is stored before
    // pricing and payment are set up for the city code.
    locationClient = new LocationTracker(this, null,
        false, -1L, new LocationTracker.LocationCallback() {
      @Override
      public void onCityLocated(String cityName, String cityCode,
                                LatLng latLng, AMapLocation mapLocation) {
        if (latLng == null) return;

        logger.trace("got location: " + cityName + ", latlng: " + latLng.toString());
        currentLatLng = latLng;

        CouponPricer.loadPricing(cityCode);
        AppTypeActivity.submitPayment(cityCode);
        onCityResolved(cityCode);
      }
    });
    locationClient.startLocation();

    // gas stations
    findViewById(R.id.hz).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openGasStationsIfRegistered();
      }
    });
    findViewById(R.id.i0).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        openGasStationsIfRegistered();
      }
    });
    findViewById(R.id.jx).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        openGasStationsIfRegistered();
      }
    });
    findViewById(R.id.jy).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        openGasStationsIfRegistered();
      }
    });

    // registration
    findViewById(R.id.cp).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openRegistrationIfSignedIn();
      }
    });

    idleView = findViewById(R.id.mj);
    emptyStateView = findViewById(R.id.m0);

    rideActionButton = findViewById(R.id.u3);
    rideActionButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        openRideOrRegister(false);
      }
    });

    findViewById(R.id.ju).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openRideOrRegister(false);
      }
    });

    ccrEntryView = findViewById(R.id.ve);
    // Setting the tip counter to 500 keeps the tooltip from showing again after the user has found
    // this entry.
    ccrEntryView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        LocalSettings localSettings = LocalSettings.load();
        localSettings.tipsSwitchButton = 500;
        localSettings.save();
        AppTypeActivity.openWithLoginCheck(1);
      }
    });

    findViewById(R.id.ec).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        CordovaWebViewActivity.push(DriverMainActivity.this, "ccr_main");
      }
    });
    findViewById(R.id.xs).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        CordovaWebViewActivity.push(DriverMainActivity.this, "tour_main");
      }
    });

    // Registered here rather than in onResume, so cross-city orders are handled even while another
    // screen is on top.
    registerCcrOrderReceiver();

    // The fragment is kept in a field because onResume calls refreshAd on it on every resume.
    statusHelper = new AdsFirstPageFragment();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.bq, statusHelper);
    transaction.commit();

    initDriverViews();

    logger.trace("Driver Main IN.....");
  }

  /**
   * Gives the ride button its off-duty label before onResume reads the user, so a signed-out user
   * (for whom onResume returns early) sees it too. On duty it keeps the label onResume sets.
   */
  private void initDriverViews() {
    updateActionButtonText();
  }

  /**
   * Re-runs the ride status check and the off-duty label when INTENT_UPDATE_VIEWS is broadcast
   * locally. It is registered only while resumed and signed in.
   */
  class UpdateViewsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      refreshRideStatus();
      updateActionButtonText();
    }
  }
  UpdateViewsReceiver updateViewsReceiver = new UpdateViewsReceiver();

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // a notification tapped while this screen is open (SINGLE_TOP): onResume hands it on
    setIntent(intent);
  }

  @Override
  protected void onDestroy() {
    unregisterCcrOrderReceiver();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // For a signed-out user the receiver was never registered; LocalBroadcastManager ignores
    // removing a receiver it does not hold.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(updateViewsReceiver);
    super.onPause();
  }

  /**
   * The views are first reset to the signed-out state: empty view shown, header text cleared,
   * active-order view and history item hidden. A signed-in user then gets them filled in below.
   * Each resume refreshes the ad and the cross-city entry.
   */
  @Override
  protected void onResume() {
    super.onResume();

    updateRideIndicatorVisibility();
    statusHelper.refreshAd();
    emptyStateView.setVisibility(View.VISIBLE);
    idleView.setVisibility(View.GONE);

    userInfoText.setText("");
    activeOrderView.setVisibility(View.GONE);
    rideHistoryMenuItem.setVisible(false);

    scheduleRideStatusPoll();
    User user = User.getInstance();
    if (user.uid.isEmpty()) {
      avatarView.setImageResource(R.drawable.dq);
      return;
    }

    if (user.hasCarFlag()) {
      statusText.setText(getString(R.string.bb));
    }
    else {
      statusText.setText(getString(R.string.bi));
    }

    LocalBroadcastManager.getInstance(this).registerReceiver(updateViewsReceiver,
            new IntentFilter("INTENT_UPDATE_VIEWS"));
    activeOrderView.setVisibility(View.VISIBLE);
    rideHistoryMenuItem.setVisible(true);
    locationText.setText(AppUtils2.formatScore(user.score));
    boolean hasCar = user.hasCarFlag();
    RideRequest rideRequest = RideRequest.loadRideRequest();
    LocalSettings localSettings = LocalSettings.load();

    logger.trace("user: " + user.toString());
    logger.trace("id: " + rideRequest.driverId +
                            ", status: " + rideRequest.status);
    // A user without the car flag and with ride status 0 keeps the empty view, and a leftover
    // on-duty flag is cleared. Any other combination shows the idle view.
    if (!hasCar && rideRequest.status.intValue() == 0) {
      if (localSettings.isOnDut) {
        localSettings.isOnDut = false;
        localSettings.save();
      }
    }
    else {
      emptyStateView.setVisibility(View.GONE);
      idleView.setVisibility(View.VISIBLE);
    }

    AppUtils2.loadPersonImage(getApplicationContext(), user.photo, avatarView);
    userInfoText.setText(user.getMaskedNumber());

    PushDispatcher.INSTANCE.sendPush();

    // The label follows the saved on-duty flag: jx while on duty, gk otherwise.
    if (localSettings.isOnDut) {
      rideActionButton.setText(R.string.jx);
    }
    else {
      rideActionButton.setText(R.string.gk);
    }

    // Only on duty does the ride service start and the current intent get handled. That intent may
    // be the one stored by onNewIntent.
    if (localSettings.isOnDut) {
      RideRequestService.INSTANCE.startRide(this);
      PushNotificationHandler.handleIntentFromActivity(this);
    }

    UpdateChecker checker = new UpdateChecker(this);
    checker.checkForUpdate();

    // A one-shot flag, cleared and saved before the ride screen opens so it is acted on once.
    // Without it, the application checks the driver status with an argument of 30 * 1000 = 30000.
    if (localSettings.clickedFromRideHistory) {
      localSettings.clickedFromRideHistory = false;
      localSettings.save();
      openRideOrRegister(true);
    }
    else {
      ArkPartnerApplication application = (ArkPartnerApplication) getApplication();
      application.checkStatusOnStartupForDriver(30 * 1000);
    }
  }
}
