package ca.ralravio.android.librarymain.referral;

import static ca.ralravio.android.BackendRule.await;
import static ca.ralravio.android.BackendRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.ApiClient;
import ca.ralravio.android.BackendRule;
import ca.ralravio.android.DriverRegistration;
import ca.ralravio.android.R;
import ca.ralravio.android.User;
import ca.ralravio.android.librarymain.login.LoginActivity;
import ca.ralravio.android.librarymain.webview.WebViewActivity;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J48 to J51: the referral screen with its QR and send-coins tabs, the rewards summary and
 * history, and the standalone QR screen, against BackendServer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralTest {
    private static final String ME = "13800000001";
    private static final String FRIEND = "13900000002";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void referralShowsTheQrCodeTabsAndHelp() throws Exception {
        backend.signIn(ME);
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        assertQrCode(referral.findViewById(R.id.qrcode));

        TabLayout tabs = referral.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(referral.findViewById(R.id.send));

        referral.findViewById(R.id.help).performClick();
        assertEquals(backend.server.baseUrl() + "static/faq.html",
                shadowOf(referral).getNextStartedActivity().getStringExtra(WebViewActivity.EXTRA_WEB_URL));
        referral.findViewById(R.id.my_rewards_link).performClick();
        assertEquals(MyRewardsActivity.class.getName(), shadowOf(referral).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardsSumTheReferredRides() throws Exception {
        refer();
        MyRewardsActivity rewards = Robolectric.buildActivity(MyRewardsActivity.class).setup().get();
        await(() -> "2".equals(text(rewards, R.id.text_gas_coins_reward)));
        // 0.5 yuan a ride
        assertEquals("¥1.00", text(rewards, R.id.text_cash_reward));
        rewards.findViewById(R.id.cash_reward).performClick();
        assertEquals(MyRewardsHistoryActivity.class.getName(), shadowOf(rewards).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rewardsHistoryListsTheDayAndItsDetails() throws Exception {
        refer();
        MyRewardsHistoryActivity history = Robolectric.buildActivity(MyRewardsHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_list);
        await(() -> BackendRule.firstRow(list) != null);
        View row = BackendRule.firstRow(list);
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), text(row, R.id.reward_day));
        assertEquals("2", text(row, R.id.coins_reward));
        assertEquals("¥1.00", text(row, R.id.cash_reward));

        row.performClick();
        View dialog = ((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.users).getRootView();
        assertEquals("1", text(dialog, R.id.users));
        assertEquals("1", text(dialog, R.id.p_r_u_15));
        assertEquals("1", text(dialog, R.id.p_r_a_15));
        assertEquals("0", text(dialog, R.id.rides_under_15));
    }

    @Test
    public void aDayAcrossTwoWeeksShowsEachWeekOnlyItsOwnPart() throws Exception {
        String friend = refer();                                        // today's rides
        java.util.Calendar weekStart = java.util.Calendar.getInstance();
        weekStart.add(java.util.Calendar.DAY_OF_MONTH, -7);             // the first page's start, as the screen asks
        long boundary = weekStart.getTimeInMillis();
        weekStart.set(java.util.Calendar.HOUR_OF_DAY, 0);
        weekStart.set(java.util.Calendar.MINUTE, 0);
        weekStart.set(java.util.Calendar.SECOND, 0);
        long before = (weekStart.getTimeInMillis() + boundary) / 2;     // that day, before the start
        backend.server.addRide(ride("r3", friend, 1000, before));
        MyRewardsHistoryActivity history = Robolectric.buildActivity(MyRewardsHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.history_list);
        await(() -> list.getAdapter().getItemCount() > 0);
        assertEquals(1, list.getAdapter().getItemCount());              // today only
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(history.findViewById(R.id.swipeRefreshLayout), "mListener").onRefresh();
        await(() -> list.getAdapter().getItemCount() == 2);
        String day = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(before));
        assertEquals(day, text(BackendRule.firstRow(list), R.id.reward_day));
        assertEquals("1", text(BackendRule.firstRow(list), R.id.coins_reward));
    }

    @Test
    public void noRewardsInTwoWeeksSaysNoRecord() throws Exception {
        backend.signIn(ME);
        MyRewardsHistoryActivity history = Robolectric.buildActivity(MyRewardsHistoryActivity.class).setup().get();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(history.getString(R.string.no_record_found),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals(0, ((RecyclerView) history.findViewById(R.id.history_list)).getAdapter().getItemCount());
    }

    @Test
    public void qrScreenShowsTheUsersCodeOrAsksToSignIn() throws Exception {
        QRCodeActivity signedOut = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        assertNull(((ImageView) signedOut.findViewById(R.id.qrcode)).getDrawable());
        assertEquals(LoginActivity.class.getName(), shadowOf(signedOut).getNextStartedActivity().getComponent().getClassName());

        backend.signIn(ME);
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        assertEquals(qr.getString(R.string.my_qrcode), text(qr, R.id.toolbar_title));
        assertQrCode(qr.findViewById(R.id.qrcode));
    }

    @Test
    public void theQrScreenAsksToWriteSettingsThenRaisesTheBrightnessUntilItPauses() throws Exception {
        backend.signIn(ME);
        dimScreen();
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        ActivityController<QRCodeActivity> screen = Robolectric.buildActivity(QRCodeActivity.class).setup();
        Intent asked = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.getAction());
        assertEquals("package:" + screen.get().getPackageName(), asked.getDataString());
        allowWriteSettings(AppOpsManager.MODE_ALLOWED); // the user allows it on the system's screen
        shadowOf(screen.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertBrightness(210, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        screen.pause();
        assertBrightness(100, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    @Test
    public void theQrTabRaisesTheBrightnessAgainWhenTheScreenIsRebuilt() throws Exception {
        backend.signIn(ME);
        dimScreen();
        ActivityController<ReferralActivity> screen = Robolectric.buildActivity(ReferralActivity.class).setup();
        assertBrightness(210, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        screen.recreate(); // a rotation: the tab is rebuilt without the activity handed to it
        assertQrCode(screen.get().findViewById(R.id.qrcode));
        assertBrightness(210, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        screen.pause();
        assertBrightness(100, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private void dimScreen() {
        Settings.System.putInt(backend.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        Settings.System.putInt(backend.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
    }

    private void allowWriteSettings(int mode) {
        shadowOf(backend.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), backend.app.getPackageName(), mode);
    }

    private void assertBrightness(int brightness, int mode) throws Exception {
        assertEquals(brightness, Settings.System.getInt(backend.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(mode, Settings.System.getInt(backend.app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE));
    }

    /** FRIEND registers as a driver naming ME as referee, then rides twice as a rider: one under 15 yuan, one above. */
    private String refer() throws Exception {
        User me = backend.signIn(ME);
        User friend = backend.signIn(FRIEND);
        DriverRegistration registration = new DriverRegistration();
        registration.referee = ME;
        assertEquals(200, ApiClient.service.registerDriver(registration).execute().code());
        long now = System.currentTimeMillis();
        backend.server.addRide(ride("r1", friend.uid, 1000, now - 60_000));
        backend.server.addRide(ride("r2", friend.uid, 2000, now - 30_000));
        me.save();
        return friend.uid;
    }

    private static JsonObject ride(String id, String riderUid, int fareCents, long time) {
        JsonObject ride = new JsonObject();
        ride.addProperty("id", id);
        ride.addProperty("p_id", riderUid);
        ride.addProperty("d_id", "");
        ride.addProperty("status", 32);
        ride.addProperty("f_total", fareCents);
        ride.addProperty("time", time);
        return ride;
    }

    private static void assertQrCode(ImageView view) {
        String uid = User.getInstance().uid;
        assertEquals(512, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        assertNotNull(uid);
    }
}
