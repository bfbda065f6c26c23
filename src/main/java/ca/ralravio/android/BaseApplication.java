/*
 * Runs the setup once per process, in onCreate, before any activity starts.
 */
package ca.ralravio.android;

import android.app.Application;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

/**
 * Sets up what the app's classes take as given before any screen or push runs: the store's
 * context and the current role's folder (LocalSettings.appType), the API client, the activity
 * tracking behind ActivityHolder, and the push registration whose device token goes to
 * PushDispatcher.
 */
public class BaseApplication extends Application {
    private static final Logger3 LOG = LoggerFactory.getLogger(BaseApplication.class);

    @Override
    public void onCreate() {
        super.onCreate();
        Analytics.INSTANCE.withContext(this);
        Analytics.INSTANCE.setAppType(LocalSettings.load().appType);
        // Runs here so ApiClient.service is set before the first activity can make a call.
        ApiClient.init(this);
        // Registered before the first activity is created, so ActivityHolder sees every activity's
        // callbacks, including the first onActivityCreated.
        registerActivityLifecycleCallbacks(new ActivityHolder());

        // The token comes back later on the main thread, after the subclass has set the
        // dispatcher's flags; it is sent once a user is signed in (PushDispatcher.sendPush).
        XGPushManager.registerPush(this, new XGIOperateCallback() {
            @Override
            public void onSuccess(Object data, int flag) {
                // data is cast to String; a value of any other type would throw
                // ClassCastException.
                PushDispatcher.INSTANCE.updateToken((String) data);
            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
                // A failure is only logged and registration is not retried, so this registration
                // gives the dispatcher no token.
                LOG.info("push registration failed: " + errCode + " " + msg);
            }
        });
    }
}
