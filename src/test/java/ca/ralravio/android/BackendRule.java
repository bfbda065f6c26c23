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

import ca.ralravio.android.server.BackendServer;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/**
 * The backend replacement for a screen's job test: started on a free port with the app pointed at
 * it as the app reads its setting (ark.api.url, then ApiClient.init), and a signed-in user on
 * request. The rest of the set-up is the manifest's application's own.
 */
public class BackendRule extends ExternalResource {
    public BackendServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    @Override
    protected void before() throws Exception {
        server = new BackendServer().start(0);
        System.setProperty("ark.api.url", server.baseUrl());
        Analytics.INSTANCE.clearAll();
        // ActivityHolder's counts are static: activities earlier tests left started would count
        ReflectionHelpers.setStaticField(ActivityHolder.class, "startedCount", 0);
        ReflectionHelpers.setStaticField(ActivityHolder.class, "resumedCount", 0);
        ReflectionHelpers.setStaticField(ActivityHolder.class, "currentActivity", null);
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
        server.stop();
        ApiClient.init(app);
    }

    /** Registers the number with the server and saves the user it answers, as sign-in does. */
    public User signIn(String number) throws Exception {
        ApiClient.service.sendRegisterCode(number).execute();
        User user = ApiClient.service.registerWithCode(number, server.lastCodeFor(number)).execute().body();
        user.save();
        return user;
    }

    /** Runs the main looper until the condition holds: OkHttp answers on its own thread and the answer is posted to the main looper. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The first row of a list, laid out at a phone's size so that its views are bound. */
    public static View firstRow(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
