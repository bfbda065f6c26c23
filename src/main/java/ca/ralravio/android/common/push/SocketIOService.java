/*
 * Bound Android service that owns one Socket.IO client and hands "app" events to
 * PushNotificationHandler. onCreate and reconnect both build a fresh socket from the configured
 * URL, closing any previous one, then attach listeners and connect. Every transport handshake adds
 * the signed-in user's uid and sid headers, or closes the socket if nobody is signed in.
 * SocketIOConnector gets the instance through LocalBinder, sets context, and drives pauseSocket
 * and resumeSocket.
 */
package ca.ralravio.android.common.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.socket.client.Socket;
import ca.ralravio.android.Logger3;
import io.socket.emitter.Emitter;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import io.socket.client.IO;
import io.socket.engineio.client.Transport;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SocketIOService extends Service {

    private static final Logger3 logger = LoggerFactory.getLogger(SocketIOService.class);

    private final LocalBinder binder = new LocalBinder();

    private Socket socket;

    /**
     * Set by SocketIOConnector after binding, not by the service itself.
     */
    public Context context;

    /**
     * Starts true, is cleared on connect, and is set again only on connect_error or
     * connect_timeout; a plain disconnect leaves it unchanged.
     */
    private boolean disconnected = true;

    /**
     * Returns the service object directly, so it works only for clients in the same process.
     */
    public class LocalBinder extends Binder {
        public SocketIOService getService() {
            return SocketIOService.this;
        }
    }

    /**
     * Needs the socket assigned by connectSocket; listeners are attached before connect so that
     * early events are not missed.
     */
    private void registerSocketListeners() {
        // The manager emits "transport" for each new transport, including on reconnection, so the
        // headers are set on every handshake.
        socket.io().on("transport", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                ((Transport) args[0]).on("requestHeaders", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> requestHeadersMap = (Map<String, List<String>>) args[0];
                        // attach the signed-in user's credentials to the handshake headers
                        User currentUser = User.getInstance();
                        // Without a uid the socket is closed instead of connecting anonymously,
                        // and it must be started again by resumeSocket or reconnect.
                        if (currentUser.uid.isEmpty()) {
                            logger.trace("user not signed in yet");
                            socket.disconnect();
                            return;
                        }

                        // Header values are lists because HTTP allows repeated headers; each list
                        // here holds one value.
                        requestHeadersMap.put("uid", Arrays.asList(currentUser.uid));
                        requestHeadersMap.put("sid", Arrays.asList(currentUser.sid));
                    }
                });

            }
        });
        socket.on("connect", new Emitter.Listener(){

            @Override
            public void call(Object... args) {
                disconnected = false;
                logger.trace("socket io connected");
            }
        });

        socket.on("disconnect", new Emitter.Listener(){

            @Override
            public void call(Object... args) {
                logger.trace("socket io disconnected");
            }
        });

        socket.on("connect_error", new Emitter.Listener(){

            @Override
            public void call(Object... args) {
                disconnected = true;
                logger.trace("socket io failed to connect");
            }
        });

        socket.on("connect_timeout", new Emitter.Listener(){

            @Override
            public void call(Object... args) {
                disconnected = true;
                logger.trace("socket io connect timeout");
            }
        });
        registerAppHandler();
        socket.connect();
    }

    private void connectSocket() {
        logger.trace("SocketIO connecting...");
        IO.Options options;
        try {
            options = new IO.Options();
            options.reconnection = true;
            // 10 minutes
            options.timeout = 10 * 60 * 1000;
            // The old socket is closed before it is replaced, so two connections are not left
            // open.
            if (socket != null) {
                socket.disconnect();
                socket = null;
            }
            // The push URL is a setting: the system property ark.push.url, else the resource
            // push_base_url.
            String socketURL = System.getProperty("ark.push.url", getString(R.string.push_base_url));
            socket = IO.socket(socketURL, options);

        } catch (Exception e) {
            // Errors from building the socket are logged and not rethrown.
            logger.error("Exception in socketio creation", e);
        }
    }

    /**
     * Each call adds another listener, so calling it twice on one socket would handle every
     * message twice.
     */
    public void registerAppHandler() {
        socket.on("app", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The payload must be a String; any other type makes this cast throw
                // ClassCastException.
                String json = (String) args[0];

                logger.trace("app message: " + json);
                new PushNotificationHandler().handlePushMessage(SocketIOService.this.context, json);
            }
        });
    }

    /**
     * Both pause and resume reuse the same socket, so its listeners stay attached.
     */
    public void pauseSocket() {
        if (socket == null) {
            return;
        }
        socket.disconnect();
    }

    public void resumeSocket() {
        if (socket == null) {
            return;
        }
        socket.connect();
    }

    /**
     * Builds a new socket, so listeners must be registered again on it, and that must happen after
     * connectSocket.
     */
    public void reconnect() {
        logger.trace("reconnecting...");
        connectSocket();
        registerSocketListeners();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        connectSocket();
        registerSocketListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        socket.disconnect();
    }
}
