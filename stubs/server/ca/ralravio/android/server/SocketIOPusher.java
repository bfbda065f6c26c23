package ca.ralravio.android.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The push channel the app listens on (common/push/SocketIOService): a Socket.IO server that
 * takes a connection only with the uid and sid headers of a live session, and sends each push to
 * that user's connection as a JSON string. A connection counts from its first answer to a ping
 * (every pingMillis): the app's client drops an event that comes before it has the connect answer.
 * A push for a user who is not connected waits, in order, until his connection shows up and goes
 * then. Pushes are also kept, as RecordingPusher keeps them.
 */
public class SocketIOPusher extends RecordingPusher {
    private final Map<String, SocketIOClient> clients = new ConcurrentHashMap<>();
    private final Map<String, List<String[]>> waiting = new HashMap<>();
    private SocketIOServer server;
    /** How often the server pings each connection. */
    public int pingMillis = 1000;

    /** Starts listening on 127.0.0.1 at the port given (a free one for 0); backend checks the sessions. */
    public SocketIOPusher start(int port, BackendServer backend) {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setPingInterval(pingMillis);
        server = new SocketIOServer(config);
        server.addConnectListener(client -> {
            String uid = client.getHandshakeData().getHttpHeaders().get("uid");
            String sid = client.getHandshakeData().getHttpHeaders().get("sid");
            if (!backend.hasSession(uid, sid)) {
                client.disconnect();
            }
        });
        server.addPongListener(client -> {
            String uid = client.getHandshakeData().getHttpHeaders().get("uid");
            boolean live = backend.hasSession(uid, client.getHandshakeData().getHttpHeaders().get("sid"));
            synchronized (this) {
                if (live && clients.get(uid) != client) {
                    clients.put(uid, client);
                    for (String[] push : waiting.getOrDefault(uid, new ArrayList<>())) {
                        client.sendEvent(push[0], push[1]);
                    }
                    waiting.remove(uid);
                }
            }
        });
        server.addDisconnectListener(client -> clients.values().remove(client));
        server.start();
        return this;
    }

    public String pushUrl() {
        return "http://127.0.0.1:" + server.getConfiguration().getPort() + "/";
    }

    /** Whether the user's app is connected now (a push sent before it connects waits for it). */
    public boolean connected(String uid) {
        return clients.containsKey(uid);
    }

    @Override
    public synchronized void push(String uid, String event, JsonObject message) {
        super.push(uid, event, message);
        SocketIOClient client = clients.get(uid);
        if (client != null) {
            client.sendEvent(event, message.toString());
        } else {
            waiting.computeIfAbsent(uid, k -> new ArrayList<>()).add(new String[]{event, message.toString()});
        }
    }

    @Override
    public void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
