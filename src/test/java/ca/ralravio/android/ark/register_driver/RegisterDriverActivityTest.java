/*
 * Runs the driver's registration end to end under Robolectric against the in-process backend that
 * BackendRule supplies. Each test signs users in, opens the screen with open, and fills the form
 * through the type, choose and pick helpers. It then submits and reads back both the server's copy
 * and the locally saved registration and user. Every helper works on the screen field, so open
 * must run before any of them. Uploads, car lists and submits answer off the main thread, so each
 * wait goes through BackendRule.await.
 */
package ca.ralravio.android.ark.register_driver;

import static ca.ralravio.android.BackendRule.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.DriverRegistration;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.ark.ride.RideActivity;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.librarymain.cordova.CordovaWebViewActivity;
import ca.ralravio.android.server.RecordingPusher;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

/**
 * J31 native driver registration, opened as the system would (the duty button opens the hybrid
 * registration page): form, photos through PhotoPicker and EasyImage's result, submit to
 * BackendServer, which approves a complete one at once.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterDriverActivityTest {
    /**
     * A fresh backend for each test; its server, pusher and app are reached through this rule.
     */
    @Rule public BackendRule backend = new BackendRule();
    /**
     * Set by open and used by every helper, so the helpers always act on the screen opened last.
     */
    private RegisterDriverActivity screen;

    @Test
    public void aNewDriverRegistersAndIsApprovedSoTheDutyButtonOpensTheRideScreen() throws Exception {
        // The referrer signs in first so its number exists on the server when the driver names it
        // as referee; the driver signs in last, and the uploads below carry his uid.
        User referrer = backend.signIn("13800000002");
        User driver = backend.signIn("13800000001");
        DriverMainActivity home = Robolectric.buildActivity(DriverMainActivity.class).setup().get();
        // Tapped before any registration exists, so the tap must lead to the hybrid page rather
        // than the ride screen.
        home.findViewById(R.id.u3).performClick();                   // the duty button, without a car
        assertOpened(home, CordovaWebViewActivity.class);
        assertEquals("driver_reg", LocalSettings.load().ionicIndex);
        open();
        type(R.id.pe, "张三");
        type(R.id.cs, "1990-05-01");      // birth date
        type(R.id.jl, "530102199005010011"); // ID card number
        type(R.id.np, "2015-06-01");
        type(R.id.r_, "云a12345");
        choose(R.id.dw, "大众");            // brands and models come from the server's car list
        choose(R.id.e5, "帕萨特");
        type(R.id.dx, "白");
        type(R.id.s_, referrer.number);
        // The six slots in the same order as the photo fields checked after the submit: portrait,
        // ID card front and back, licence, car licence and car insurance.
        int[] slots = {R.id.r0, R.id.jm, R.id.jn, R.id.nn, R.id.e1, R.id.e0};
        for (int i = 0; i < slots.length; i++) {
            pick(slots[i]);
            // A final copy for the lambda: each finished upload shows one toast, so after the i-th
            // pick the count must be i + 1.
            final int uploads = i + 1;
            await(() -> ShadowToast.shownToastCount() == uploads);
            assertEquals(screen.getString(R.string.pr), toast());
        }
        // the uploads come back from the server's images/ (Picasso hands them over in batches)
        await(() -> {
            // Each poll advances the main looper by 50 ms so that delayed image deliveries get to
            // run before the slot is checked again.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return ((ImageView) screen.findViewById(R.id.r0)).getDrawable() instanceof BitmapDrawable;
        });
        screen.findViewById(R.id.va).performClick();
        // Finishing is the sign that the submit was accepted; a refused form keeps the screen
        // open.
        await(screen::isFinishing);

        DriverRegistration reg = ApiClient.service.getDriverRegisterInfo().execute().body(); // the server's copy
        assertEquals("张三", reg.name);
        assertEquals("530102199005010011", reg.idCard);
        // The plate was typed as 云a12345 and comes back upper-cased.
        assertEquals("云A12345", reg.car.plate);
        assertEquals("大众", reg.car.brand);
        assertEquals("帕萨特", reg.car.model);
        // The birth date is kept as milliseconds and formatted back to compare with what was
        // typed.
        assertEquals("1990-05-01", DateFormats.DATE_FORMAT.format(new Date(reg.birth)));
        // each slot holds its own upload: the server numbers the files in the order they came
        String[] photos = {reg.photo, reg.idCardPhoto, reg.idCardPhoto2, reg.licensePhoto, reg.car.licensePhoto, reg.car.insurancePhoto};
        // Example: a path of uploads/<uid>-3-… yields 3, which must be greater than the previous
        // slot's number; this proves each slot kept a distinct upload, in the order it was picked.
        int last = 0;
        for (String photo : photos) {
            assertTrue(photo, photo.startsWith("uploads/" + driver.uid + "-"));
            int n = Integer.parseInt(photo.substring(("uploads/" + driver.uid + "-").length()).split("-")[0]);
            assertTrue(photo, n > last);
            last = n;
        }
        // The valid referee number left a referral mark on the driver's server record.
        assertTrue(backend.server.user(driver.uid).has("referred_at"));
        assertEquals(2, DriverRegistration.load().status);
        assertTrue(User.getInstance().cars.containsKey("云A12345"));
        assertEquals(reg.photo, User.getInstance().photo);

        // approved at once: the server's push 610 names the car, handed to the app's push handler
        new PushNotificationHandler().handlePushMessage(backend.app, lastPush(driver.uid, 610));
        await(() -> User.getInstance().hasCarFlag());
        // The same duty button now opens the ride screen, since the user has a car.
        home.findViewById(R.id.u3).performClick();
        assertOpened(home, RideActivity.class);
    }

    @Test
    public void incompleteFormsAndUnknownRefereesAreRefused() throws Exception {
        User driver = backend.signIn("13800000001");
        // The draft has four photos and the car, but no portrait and no referee.
        DriverRegistration draft = new DriverRegistration();   // a draft kept from an earlier visit
        draft.name = "张三";
        draft.idCard = "530102199005010011";
        draft.car.plate = "云A12345";
        draft.car.brand = "大众";
        draft.car.model = "朗逸";
        draft.car.color = "白";
        // A chained assignment gives all four fields the same path.
        draft.idCardPhoto = draft.idCardPhoto2 = draft.licensePhoto = draft.car.licensePhoto = "images/x.jpg";
        draft.save();
        open();
        screen.findViewById(R.id.va).performClick();
        // The portrait is the first thing missing, so its message comes before any server call.
        assertEquals("形象照不能为空", toast());

        pick(R.id.r0);
        // Waits until the portrait's upload has been saved into the stored draft.
        await(() -> !DriverRegistration.load().photo.isEmpty());
        // A number the server has no user for.
        type(R.id.s_, "13999999999");
        screen.findViewById(R.id.va).performClick();
        await(() -> screen.getString(R.string.b2).equals(toast()));
        // After the refusal the submit button is usable again and the screen stays open.
        assertTrue(screen.findViewById(R.id.va).isEnabled());
        assertFalse(screen.isFinishing());
        assertEquals(404, ApiClient.service.getDriverRegisterInfo().execute().code()); // nothing registered
    }

    @Test
    public void aFailedUploadFillsNoSlot() throws Exception {
        backend.signIn("13800000001");
        open();
        // The server is stopped before the pick, so the portrait upload fails.
        backend.stopServer();
        pick(R.id.r0);
        await(() -> screen.getString(R.string.api_call_failed).equals(toast()));
        // The failure leaves the stored portrait path empty.
        assertEquals("", DriverRegistration.load().photo);
    }

    private void open() throws Exception {
        screen = Robolectric.buildActivity(RegisterDriverActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Opens the list dialog behind the button and taps the row showing the text. */
    private void choose(int button, String text) throws Exception {
        // The click is repeated on every poll until an AlertDialog is showing, so a first click
        // that opens nothing does not fail the helper.
        await(() -> {
            screen.findViewById(button).performClick();
            return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
        });
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (text.equals(rows.getItemAtPosition(i))) {
                // The row is clicked with no view, using the row position as both position and id;
                // the idle then runs the selection.
                rows.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row's item equals the text.
        throw new AssertionError("no row " + text);
    }

    /** Taps the photo slot, takes the picker's gallery button and answers the gallery with a photo. */
    private void pick(int slot) throws Exception {
        screen.findViewById(slot).performClick();
        // Lets the PhotoPicker fragment attach so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("PhotoPicker");
        ArrayList<View> gallery = new ArrayList<>();
        // The gallery button is found by its label inside the picker dialog's window.
        picker.getDialog().getWindow().getDecorView().findViewsWithText(gallery, "从相册中选择", View.FIND_VIEWS_WITH_TEXT);
        gallery.get(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        File photo = new File(screen.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a real 40×30 PNG to the cache directory, so the result below points at a
            // readable file.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker is gone once it has handed the photo on.
        await(() -> screen.getSupportFragmentManager().findFragmentByTag("PhotoPicker") == null);
    }

    private static void assertOpened(Activity home, Class<?> screen) {
        Intent started;
        // Drains the started intents, skipping those for other screens; a null intent means none
        // was left to read.
        do {
            started = shadowOf(home).getNextStartedActivity();
        } while (started != null && !started.getComponent().getClassName().equals(screen.getName()));
        assertTrue(screen.getSimpleName() + " not opened", started != null);
    }

    private String lastPush(String uid, int type) {
        String content = null;
        // Keeps the last push of the given type, or null when there is none.
        for (RecordingPusher.Push push : ((RecordingPusher) backend.server.getPusher()).to(uid)) {
            content = push.type() == type ? push.message.toString() : content;
        }
        return content;
    }

    /**
     * Reads the text view inside the latest toast's own view; returns null when no toast has been
     * shown.
     */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
