/*
 * Checks the driver home against the BackendRule server: the signed-in driver's header, where each
 * drawer item and button leads, the role switch and its refusal on duty, the ad banner with its
 * downloaded images, and the training reminder's four-hour limit. Each test signs a driver in,
 * opens the home through open() with permissions granted, and reads started intents from the
 * home's shadow. assertOpens demands exactly one start per action. The location property, the
 * dismissed banner flag and any ride left running are reset after each test.
 */
package ca.ralravio.android.ark.main;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import ca.ralravio.android.AdManager;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.gas_stations.GasStationsActivity;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.common.AppTypeActivity;
import ca.ralravio.android.common.SplashActivity;
import ca.ralravio.android.librarymain.about.AboutActivity;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.librarymain.referral.ReferralActivity;
import ca.ralravio.android.librarymain.wallet.WalletActivity;
import ca.ralravio.android.librarymain.webview.WebViewActivity;
import ca.ralravio.android.rider.main.RiderMainActivity;

/**
 * J15 (the driver home shows the signed-in driver and each drawer item and button opens its
 * screen; switching to rider is refused while on duty), J16 (the home fetches its city's ads,
 * downloads their images and shows the banner until dismissed) and J12 (the training reminder,
 * once per four hours), with the manifest's application.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverMainActivityTest {
    @Rule public BackendRule backend = new BackendRule();

    @After
    public void clearSettings() {
        // All three outlive a test, so without this a dismissed banner or an on-duty driver would
        // change the next test's home.
        System.clearProperty("amap.location");
        AdManager.dismissed = false;
        RideRequestService.INSTANCE.stopRide();
    }

    @Test
    public void homeShowsTheDriverAndItsDrawerAndButtonsOpenTheirScreens() throws Exception {
        backend.signIn("13600136123");
        DriverMainActivity home = open().get();
        // With no car, the status text o5 shows bi.
        assertEquals(home.getString(R.string.bi), BackendRule.text(home, R.id.o5));
        assertEquals("1XXXXXXX123", BackendRule.text(((NavigationView) home.findViewById(R.id.pp)).getHeaderView(0), R.id.pj));

        // Each action must start exactly its screen and nothing more, or assertOpens fails.
        assertOpens(home, ReferralActivity.class, () -> select(home, R.id.pm));
        assertOpens(home, WebViewActivity.class, () -> select(home, R.id.pk));
        assertOpens(home, AboutActivity.class, () -> select(home, R.id.pf));
        assertOpens(home, WalletActivity.class, () -> select(home, R.id.pq));
        assertOpens(home, GasStationsActivity.class, () -> home.findViewById(R.id.hz).performClick());
        // registration (also the duty button, without a car) and the pages are the hybrid screen's
        int[] pages = {R.id.cp, R.id.u3, R.id.xt, R.id.po, R.id.pn, R.id.ec, R.id.xs};
        String[] names = {"driver_reg", "driver_reg", "training", "ride_history", "gas_transaction_history", "ccr_main", "tour_main"};
        for (int i = 0; i < pages.length; i++) {
            int id = pages[i];
            assertOpens(home, CordovaWebViewActivity.class, () -> clickOrSelect(home, id));
            // The hybrid screen is told which page to show through ionicIndex, saved before it
            // starts.
            assertEquals(names[i], LocalSettings.load().ionicIndex);
        }
        // switching to rider: the role is saved and the rider home opens a second later
        select(home, R.id.ph);
        // The rider role (1) is saved at once, though the rider home only starts after the one
        // second idled below.
        assertEquals(1, LocalSettings.load().appType);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(RiderMainActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aDriverWithACarSeesTheIdleViewInsteadOfTheEmptyOne() throws Exception {
        User driver = backend.signIn("13600136127");
        backend.call(driver, "POST", "users/add_car", "{cars:{'浙A12345':{plate:'浙A12345',status:10}}}");
        // The car added on the server reaches the app only with the next sign-in's user record.
        backend.signIn("13600136127"); // the next sign-in brings the car
        DriverMainActivity home = open().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.mj).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.m0).getVisibility());
    }

    @Test
    public void switchingToRiderIsRefusedOnDuty() throws Exception {
        backend.signIn("13600136124");
        AppTypeActivity picker = Robolectric.buildActivity(AppTypeActivity.class).setup().get();
        picker.findViewById(R.id.jv).performClick(); // the driver's role, picked
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Picking the role starts the driver home a second later, as switching to rider does the
        // rider home.
        assertEquals(DriverMainActivity.class.getName(), shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
        DriverMainActivity home = open().get();
        RideRequestService.start(home); // on duty, as the ride screen's duty switch puts the driver
        select(home, R.id.ph);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(home.getString(R.string.operation_not_allowed_during_onduty), lastToast());
        // Nothing is started while on duty, and the role stays the driver's (2).
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(2, LocalSettings.load().appType);
    }

    @Test
    public void theHomeBannerShowsTheCityAdsAndTheirImagesAreDownloaded() throws Exception {
        byte[] image = Files.readAllBytes(new File("stubs/server/images/ads/ad-hubin.png").toPath()); // the seed ad's
        JsonObject missing = new JsonObject();
        missing.addProperty("order", 2);
        missing.addProperty("image_url", "ads/not-on-server.jpg");
        missing.addProperty("duration", 3000);
        // Valid for an hour from now, so the home keeps this ad.
        missing.addProperty("end", System.currentTimeMillis() + 3600_000);
        backend.server.addAd("0571", missing);
        JsonObject ended = missing.deepCopy();
        // Ended a millisecond ago, so it is dropped, which is why only two ads are cached below.
        ended.addProperty("end", System.currentTimeMillis() - 1);
        backend.server.addAd("0571", ended);
        backend.signIn("13600136125");
        // The device's place, set before the home opens and reads it.
        System.setProperty("amap.location", "30.258520,120.165210");

        ActivityController<DriverMainActivity> controller = open();
        DriverMainActivity home = controller.get();
        View banner = home.findViewById(R.id.bs);
        await(() -> banner.getVisibility() == View.VISIBLE);
        // the banner and the avatar (the photo a new user starts with) load from the server's images/
        ImageView avatar = ((NavigationView) home.findViewById(R.id.pp)).getHeaderView(0).findViewById(R.id.pi);
        await(() -> { // Picasso hands its results over in batches, 200 ms apart
            // Each await pass advances the main looper 50 ms, so Picasso's batches are delivered
            // while polling.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ((ImageView) home.findViewById(R.id.br)).getDrawable() instanceof BitmapDrawable
                    && avatar.getDrawable() instanceof BitmapDrawable;
        });
        await(() -> !AdManager.getInstance().adItems.get(0).fileName.isEmpty());
        AdManager cached = AdManager.getInstance();
        assertEquals(2, cached.adItems.size());
        assertEquals("ad-hubin.png", cached.adItems.get(0).fileName);
        File dir = home.getDir(SplashActivity.adsDirName, Context.MODE_PRIVATE);
        assertArrayEquals(image, Files.readAllBytes(new File(dir, "ad-hubin.png").toPath()));
        // The second ad's image has no file saved, so its file name stays empty and only one ad
        // counts as valid.
        assertEquals("", cached.adItems.get(1).fileName);
        assertEquals(1, cached.getValidAdsCount());

        home.findViewById(R.id.bp).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // The dismissal is kept in AdManager.dismissed, so a resume does not show the banner
        // again.
        controller.pause().resume();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void trainingIsRemindedOncePerFourHours() throws Exception {
        backend.signIn("13600136126");
        ActivityController<DriverMainActivity> controller = open();
        DriverMainActivity home = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // The reminder comes once the two seconds have run, and then opens the training page.
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("您有培训需要完成", lastToast());
        assertOpens(home, CordovaWebViewActivity.class, () -> { });
        assertEquals("training", LocalSettings.load().ionicIndex);
        long checked = LocalSettings.load().trainingLastTime;

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // A resume within four hours skips the check, so neither the saved time nor the toast
        // count changes.
        assertEquals(checked, LocalSettings.load().trainingLastTime);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    private static String lastToast() {
        // Assumes a toast was shown; unlike the fuel test's helper it does not handle none.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** The home as routeToHome opens it, with the permissions it asks for granted. */
    private ActivityController<DriverMainActivity> open() {
        // Granting ahead keeps the home from stopping on a permission request.
        shadowOf(backend.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        ActivityController<DriverMainActivity> controller = Robolectric.buildActivity(DriverMainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void select(Activity home, int id) {
        ((NavigationView) home.findViewById(R.id.pp)).getMenu().performIdentifierAction(id, 0);
    }

    private static void clickOrSelect(Activity home, int id) {
        View view = home.findViewById(id);
        // A null view means the id is a drawer menu item rather than a button.
        if (view != null) {
            view.performClick();
        } else {
            select(home, id);
        }
    }

    private static void assertOpens(Activity home, Class<?> screen, Runnable action) {
        action.run();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started == null ? null : started.getComponent().getClassName());
        // A second start after the expected one fails here, so each action must open one screen
        // only; an empty action checks a start already queued.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
