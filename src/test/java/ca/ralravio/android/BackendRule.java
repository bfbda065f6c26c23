/*
 * A JUnit rule that, before each test, starts BackendServer on a free port, points ark.api.url at
 * it and rebuilds ApiClient. It first clears static state that earlier tests may have left. After
 * the test it stops the server and drops the shared broadcast manager. Its helpers let a test act
 * as the other party: sign a user in, drive a ride to a status with direct HTTP calls, replay a
 * recorded push into the app, and pump the main looper while waiting for answers.
 */
package ca.ralravio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.common.push.PushNotificationHandler;
import ca.ralravio.android.server.BackendServer;
import ca.ralravio.android.server.RecordingPusher;

import com.google.gson.JsonParser;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The backend replacement for a screen's job test: started on a free port with the app pointed at
 * it as the app reads its setting (ark.api.url, then ApiClient.init), and a signed-in user on
 * request. The rest of the set-up is the manifest's application's own.
 */
public class BackendRule extends ExternalResource {
    /**
     * Set afresh in before, so each test has its own server.
     */
    public BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    @Override
    protected void before() throws Exception {
        // Port 0 picks a free port; baseUrl reports the address actually bound.
        server = new BackendServer().start(0);
        // Set before ApiClient.init at the end of this method, so the client is built against this
        // server.
        System.setProperty("ark.api.url", server.baseUrl());
        // Analytics is a shared singleton, so events from earlier tests are cleared first.
        Analytics.INSTANCE.clearAll();
        // ActivityHolder's counts are static: activities earlier tests left started would count
        ReflectionHelpers.setStaticField(ActivityHolder.class, "startedCount", 0);
        ReflectionHelpers.setStaticField(ActivityHolder.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(ActivityHolder.class, "currentActivity", null);
        // the driver home's cross-city order is taken once in 2 s, across its instances
        ReflectionHelpers.setStaticField(DriverMainActivity.class, "sLastEventTime", 0L);
        ApiClient.init(app);
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("ark.api.url");
        // the next test's application gets a new LocalBroadcastManager: none of this test's
        // receivers (the application's, its screens') hears its broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Stops the server so that the app's calls fail; the API client is built again, so that no connection kept alive outlives it. */
    public void stopServer() {
        // Without the rebuild, a kept-alive connection could let a call still reach the stopped
        // server.
        server.stop();
        ApiClient.init(app);
    }

    /** Registers the number with the server and saves the user it answers, as sign-in does. */
    public User signIn(String number) throws Exception {
        // Both calls run synchronously on the test thread. The code is not read from a message:
        // lastCodeFor asks the server which code it issued to that number.
        ApiClient.service.sendRegisterCode(number).execute();
        User user = ApiClient.service.registerWithCode(number, server.lastCodeFor(number)).execute().body();
        // Saved as the current user, so the app's own calls from here on carry this user's
        // credentials.
        user.save();
        return user;
    }

    /**
     * A ride of the rider with the driver brought through the server's flow to the status (10
     * accepted, 21 started, 22 ended, 30 tolls settled) by each party's own calls (their apps are
     * not under test): the driver on duty at the pickup takes the offer, the trip ends at the
     * place 富春路290号 (a straight line from the pickup). Answers the ride's id.
     */
    public String ride(User rider, User driver, int status) {
        // The driver's reported position matches the pickup coordinates of the request below.
        call(driver, "POST", "gps_data/driverv2", "{lat:30.25,lng:120.2,time:60000}");
        String rid = JsonParser.parseString(call(rider, "POST", "ride/request/new", "{car_type:1,srs_lat:30.25,srs_lng:120.2,"
                + "srs_place:'平海路26号',sre_lat:30.26,sre_lng:120.21,sre_place:'庆春路'}")).getAsJsonObject().get("id").getAsString();
        String[] steps = {"ride/onroute/driver_ack/120.2/30.25", "ride/onroute/trip_starts", "ride/onroute/trip_ends", "ride/payment/confirm"};
        int[] reached = {10, 21, 22, 30};
        // A step runs while its code is not above the status asked for. Status 21 runs the accept
        // and the trip start, then stops. Status 1 runs nothing and leaves the ride waiting.
        // Status 25 stops after the trip end, at 22.
        for (int i = 0; i < steps.length && reached[i] <= status; i++) {
            // Every step sends the same body: the ride id and the trip's start and end
            // coordinates.
            call(driver, "POST", steps[i], "{id:'" + rid + "',status:10,rrs_lat:30.25,rrs_lng:120.2,rre_lat:30.24681,rre_lng:120.21233}");
        }
        return rid;
    }

    /** A user's own call to the server, for a party whose app is not under test; it must succeed. */
    public String call(User user, String method, String path, String json) {
        // The uid and sid headers identify the caller. A null json sends no body, which a GET
        // needs.
        Request request = new Request.Builder().url(server.baseUrl() + path).header("uid", user.uid).header("sid", user.sid)
                .method(method, json == null ? null : RequestBody.create(MediaType.parse("application/json"), json)).build();
        // A new OkHttpClient per call, separate from the app's client. The response is closed on
        // every path.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertTrue(path + ": " + response.code(), response.isSuccessful());
            return response.body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the user's last push to the app's push handler, as the push channel does. */
    public void deliverLast(String uid) {
        // The server's pusher must be a RecordingPusher. Only the user's last push is delivered,
        // and a user with no pushes makes the index throw.
        List<RecordingPusher.Push> pushes = ((RecordingPusher) server.getPusher()).to(uid);
        new PushNotificationHandler().handlePushMessage(app, pushes.get(pushes.size() - 1).message.toString());
        // The handler's work posted to the main looper runs before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own thread and the answer is posted to the main looper. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 3000 rounds of 5 ms, about 15 s, before the timeout fails the test.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first row of a list, laid out at a phone's size so that its views are bound. */
    public static View firstRow(RecyclerView list) {
        // Exact 1080×1920 specs give the list a size, so layout creates and binds the rows that
        // fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Returns null when the list has no rows.
        return list.getChildAt(0);
    }

    /**
     * The view with that id must be a TextView, or the cast throws.
     */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
