/*
 * Binds the app to SocketIOService and relays local broadcast commands to it. register stores the
 * context, binds with auto-create, and listens for the local action "SOCKETIO_CMD_TYPE". When the
 * service connects, its instance is published in the static service field and given the same
 * context. The receiver reads an int extra with the same name as the action and resumes or pauses
 * the socket; commands that arrive before the service connects are dropped. unbind releases the
 * binding at most once per successful bind.
 */
package ca.ralravio.android.common.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SocketIOConnector {

    private static final Logger3 logger = LoggerFactory.getLogger(SocketIOConnector.class);

    /**
     * Shared instance; its context and bound state are shared by every caller.
     */
    public static final SocketIOConnector INSTANCE = new SocketIOConnector();

    /**
     * Static and null until onServiceConnected runs, which is why CommandReceiver checks it first.
     */
    public static SocketIOService service;

    private Context context;

    /**
     * True only after bindService returned true and until unbind runs, so a second unbind is a
     * no-op.
     */
    private boolean bound;

    private void bindService() {
        Intent intent = new Intent(context, SocketIOService.class);
        boolean success = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = success;
        if (!success) {
            context.unbindService(connection);
            logger.info("failed to bind to socketio");
        }
    }

    private BroadcastReceiver receiver = new CommandReceiver();

    public void register(Context context) {
        this.context = context;
        bindService();
        // The same string serves as the broadcast action and as the extra key that onReceive
        // reads.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("SOCKETIO_CMD_TYPE"));
    }

    public void unbind() {
        // Does nothing if register was never called or the connection is not bound.
        if (context == null || !bound) {
            return;
        }
        bound = false;
        context.unbindService(connection);
    }

    /**
     * Created with the instance, so it already exists when register calls bindService.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            SocketIOService.LocalBinder binder = (SocketIOService.LocalBinder) iBinder;
            service = binder.getService();
            // The service passes this context to PushNotificationHandler for each "app" message.
            service.context = context;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            logger.trace("socketIOService disconnected");
        }
    };

    class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra yields -1, which matches neither case and is ignored.
            int cmd = intent.getIntExtra("SOCKETIO_CMD_TYPE", -1);
            if (service == null) {
                return;
            }
            // 1 resumes the socket, 2 pauses it
            switch (cmd) {
                case 1:
                    service.resumeSocket();
                    break;
                case 2:
                    service.pauseSocket();
                    break;
            }
        }
    }

}
