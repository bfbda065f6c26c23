/*
 * Starts the app the way the device launcher does, with BackendRule supplying the application and
 * backend. Each test follows the intent every screen starts to the next screen and prints that
 * screen's visible text. providePushService builds SocketIOService and registers its binder so the
 * splash can bind to it, and stopPushService destroys the service after each test. The tests cover
 * choosing a role and being routed home, a role tapped twice, and the ad splash: which cached ads
 * show, skipping an ad, and leaving during one. All timing comes from moving the paused main
 * looper forward by set amounts.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.common.AppTypeActivity;
import ca.ralravio.android.common.SplashActivity;
import ca.ralravio.android.common.push.SocketIOService;
import ca.ralravio.android.rider.main.RiderMainActivity;

/**
 * The start (the README's start command: mvn -q test -Dtest=StartTest): the manifest's application
 * and launcher with BackendServer up, printing what each screen reached shows. J02 (the splash
 * shows the cached ads that run now and are on the device) and J03 (the role picked is saved and
 * routes home; the splash routes by the saved role).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * backend.app is the application used for files, the package manager and service binding;
     * signIn gives the role tests a signed-in user.
     */
    @Rule public BackendRule backend = new BackendRule();
    private ServiceController<SocketIOService> push;

    /** The push service the splash binds, bound as the system binds a declared service. */
    @Before
    public void providePushService() {
        // create runs the service's onCreate before onBind is asked for the binder.
        push = Robolectric.buildService(SocketIOService.class).create();
        // Registers the component and binder pair so a bindService call for SocketIOService is
        // answered with this service's binder.
        shadowOf(backend.app).setComponentNameAndServiceForBindService(
                new ComponentName(backend.app, SocketIOService.class), push.get().onBind(null));
    }

    @After
    public void stopPushService() {
        // Destroying the service after each test keeps one test's push service from reaching the
        // next.
        push.destroy();
    }

    @Test
    public void firstStartOffersTheRolesAndEachRoleOpensItsHome() throws Exception {
        backend.signIn("13700137000");
        // Signed in but with no saved role, the launch chain ends at the role picker.
        Activity picker = follow(launch());
        assertEquals(AppTypeActivity.class, picker.getClass());

        // R.id.ss picks the rider role; the test then lets a second pass before following, as the
        // next screen starts only after that wait.
        picker.findViewById(R.id.ss).performClick();
        Activity rider = follow(afterOneSecond(picker));
        assertEquals(RiderMainActivity.class, rider.getClass());
        assertEquals(1, LocalSettings.load().appType);

        // With the role saved, the next launch skips the picker.
        Activity again = follow(launch());
        assertEquals(RiderMainActivity.class, again.getClass());

        // A new picker, as if the user opened it again, switches the role to driver.
        picker = Robolectric.buildActivity(AppTypeActivity.class).setup().get();
        picker.findViewById(R.id.jv).performClick();
        Activity driver = follow(afterOneSecond(picker));
        assertEquals(DriverMainActivity.class, driver.getClass());
        assertEquals(2, LocalSettings.load().appType);
        assertEquals(DriverMainActivity.class, follow(launch()).getClass());
    }

    @Test
    public void aRoleTappedTwiceLeavesOneHome() throws Exception {
        backend.signIn("13700137001");
        Activity picker = Robolectric.buildActivity(AppTypeActivity.class).setup().get();
        picker.findViewById(R.id.jv).performClick();
        // The second tap comes 400 ms after the first, before the one second has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        picker.findViewById(R.id.jv).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Activity home = follow(picker);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the second tap routes from the home
        Intent again = shadowOf(home).getNextStartedActivity();
        // the system hands a single-top intent for the class on top to that screen, else starts a new one
        Activity last = (again.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 ? home : open(again);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // Both the picker and the first home are finishing, so only one driver home is left open.
        assertTrue(picker.isFinishing() && home.isFinishing());
        assertEquals(DriverMainActivity.class, last.getClass());
        assertFalse(last.isFinishing());
    }

    @Test
    public void theSplashShowsCachedAdsThatRunAndAreOnTheDevice() throws Exception {
        long now = System.currentTimeMillis();
        AdManager ads = new AdManager();
        // The arguments are order, file name, duration in ms and end time: this ad has already
        // ended.
        ads.adItems.add(ad(2, "ended.jpg", 2000, now - 1));
        ads.adItems.add(ad(1, "first.jpg", 2000, now + 3600_000));
        // An empty file name writes no file, so this ad counts as not downloaded.
        ads.adItems.add(ad(3, "", 2000, now + 3600_000));
        ads.saveToCache();
        Activity splash = launch();
        TextView skip = splash.findViewById(R.id.yf);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // After one second of the 2000 ms ad, the countdown shows one second left.
        assertEquals("跳过1", skip.getText().toString());
        assertNotNull(((android.widget.ImageView) splash.findViewById(R.id.kt)).getDrawable());
        // The splash has started nothing while the ad is still showing.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // after the first ad, the ended one and the one not downloaded are skipped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(AppTypeActivity.class, follow(splash).getClass());

        // the next start within the hour skips the ads
        assertEquals(AppTypeActivity.class, follow(launch()).getClass());
    }

    @Test
    public void skippingTheAdOpensTheNextScreenOnce() throws Exception {
        AdManager ads = new AdManager();
        ads.adItems.add(ad(1, "first.jpg", 6000, System.currentTimeMillis() + 3600_000));
        ads.saveToCache();
        Activity splash = launch();
        // Tapping skip starts the next screen at once.
        splash.findViewById(R.id.yf).performClick();
        assertNotNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // past the ad's countdown
        // When the ad's countdown ends later, it must not start a second screen.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aSplashLeftDuringTheAdOpensNoScreenAfterwards() throws Exception {
        AdManager ads = new AdManager();
        ads.adItems.add(ad(1, "first.jpg", 6000, System.currentTimeMillis() + 3600_000));
        ads.saveToCache();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().stop().destroy(); // Back during the ad
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7)); // past the ad's countdown
        // The destroyed splash must start nothing when the countdown ends.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    private AdItem ad(int order, String fileName, int duration, long end) throws Exception {
        AdItem ad = new AdItem();
        ad.order = order;
        ad.duration = duration;
        ad.end = end;
        ad.fileName = fileName;
        if (!fileName.isEmpty()) {
            // The file goes in the same folder the splash reads its ads from, under the ad's file
            // name.
            File dir = backend.app.getDir(SplashActivity.adsDirName, Context.MODE_PRIVATE);
            try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
                // Any content will do: the tests need the file to exist and a drawable to be set,
                // not a real image.
                out.write(new byte[] {1, 2, 3});
            }
        }
        return ad;
    }

    /** The manifest's launcher, started as the launcher starts it. */
    private Activity launch() throws Exception {
        // Asks the package manager for the manifest's launcher intent, so the first screen is the
        // one the manifest declares.
        Intent intent = backend.app.getPackageManager().getLaunchIntentForPackage(backend.app.getPackageName());
        return open(intent);
    }

    private Activity afterOneSecond(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        return activity;
    }

    /** Opens the screen the activity started, and prints what it shows. */
    private Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The failure message names the screen that started nothing.
        assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
        Activity to = open(next);
        System.out.println(from.getClass().getSimpleName() + " → " + to.getClass().getSimpleName() + ": " + shown(to));
        return to;
    }

    @SuppressWarnings("unchecked")
    private Activity open(Intent intent) throws Exception {
        // Loads the class named in the intent's component so Robolectric can build that activity
        // from this intent, extras included.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Drains the tasks posted during setup so the screen's first updates have happened before
        // it is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Joins the visible texts in view-tree order with " | " to make a single printed line.
     */
    private static String shown(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view hides its whole subtree, so none of its children are visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so each screen's text prints on one line.
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
