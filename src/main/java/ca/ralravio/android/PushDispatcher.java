/*
 * Registers the device's push token with the server and acknowledges received pushes, keeping its
 * state in the shared INSTANCE. updateToken builds the token from the flags and calls sendPush,
 * which uses the ark or non-ark endpoint, stores the token on the User before the call and clears
 * it on failure so a later call retries. ack skips ids it has already sent. sendCommand and
 * dispatch pass commands and payloads on locally.
 */
package ca.ralravio.android;

import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import retrofit2.Call;

/**
 * Handles the registration of push ids.
 */
public class PushDispatcher {

    public static final String EXTRA_CMD_TYPE = "SOCKETIO_CMD_TYPE";
    public static final int CMD_TYPE_PUSH = 1;
    public static final int CMD_TYPE_ACK = 2;

    private static final Logger3 LOG = LoggerFactory.getLogger(PushDispatcher.class);

    /**
     * Broadcasts a socket command of the given type locally.
     */
    public static void sendCommand(Context context, int commandType) {
        // The action and the extra key are the same string, so a receiver for this action reads
        // the command from that key.
        Intent intent = new Intent(EXTRA_CMD_TYPE);
        intent.putExtra(EXTRA_CMD_TYPE, commandType);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Hands a push that came through a vendor receiver (XG, Huawei) to the push handler, as the
     * Socket.IO channel does with its "app" events: payload is the PushMessage JSON.
     */
    public void dispatch(Context context, String payload) {
        new ca.ralravio.android.common.push.PushNotificationHandler().handlePushMessage(context, payload);
    }

    /**
     * Acks a push.
     */
    public void ack(final String uid) {
        synchronized (INSTANCE) {
            if (ackedIds.contains(uid)) {
                LOG.trace("push already acked");
                return;
            } else if (ackedIds.size() > 30) {
                // Let's not keep unlimited list of ids.
                ackedIds.clear();
            }
            // Because the set is cleared once it holds more than 30 ids, it never holds more than
            // 31: at 31 it is emptied and this add leaves 1.
            ackedIds.add(uid);
        }

        ApiClient.enqueueCall(null, ApiClient.service.pushMessage(uid), new ApiCallback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable error) {
                // Removing the id after a failed or unsuccessful call lets a later ack of it send
                // again.
                ackedIds.remove(uid);
            }

            @Override
            public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                if (response.isSuccessful() == false) {
                    ackedIds.remove(uid);
                }
            }
        });
    }

    private String arkPrefix = "0";
    private String nonArkPrefix = "1";

    private String token = "";

    private Set<String> ackedIds = new HashSet<String>();

    /**
     * Ark flag. We send a different pushId to ark/non-ark devices.
     */
    public boolean isArk = true;

    private boolean encrypted = false;

    public void updateToken(String newToken) {
        // The token is one flag char (arkPrefix or nonArkPrefix), then "0" if encrypted or "1" if
        // not, then newToken; for example isArk true, encrypted false and "abc" give "01abc".
        // Flags are read here, so setFlags must come first.
        token = (isArk ? arkPrefix : nonArkPrefix) + (encrypted ? "0" : "1") + newToken;
        sendPush();
    }

    /**
     * Only stores the flags; the token already built keeps the old ones until updateToken runs
     * again.
     */
    public void setFlags(boolean isArk, boolean encrypted) {
        this.isArk = isArk;
        this.encrypted = encrypted;
    }

    /**
     * Registers the current push token with the server.
     */
    public void sendPush() {
        final User user = User.getInstance();
        LOG.trace("push. uid: " + user.uid + ", isArk: " + isArk + ", pushid: " + user.pushId + ", " + user.dPushId + ", token: " + token);
        // Nothing is sent while the user id or the token is empty.
        if (user.uid.isEmpty() || token.isEmpty()) {
            return;
        }
        if (isArk) {
            if (user.pushId.equals(token)) {
                // No need to send anything.
                return;
            }
            // Storing the token before the call makes a repeat sendPush skip it; a failure clears
            // it so the next call retries, and only success saves the user.
            user.pushId = token;
            ApiClient.enqueueCall(null, ApiClient.service.updatePushId(user), new ApiCallback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable error) {
                    user.pushId = "";
                }

                @Override
                public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                    if (response.isSuccessful()) {
                        user.save();
                    } else {
                        user.pushId = "";
                    }
                }
            });
        } else {
            if (user.dPushId.equals(token)) {
                // No need to send anything.
                return;
            }
            // Non-ark devices record the token in both fields, but only dPushId is compared above,
            // and a failed response clears both.
            user.pushId = user.dPushId = token;
            ApiClient.enqueueCall(null, ApiClient.service.updateDPushId(user), new ApiCallback<Void>() {
                @Override
                public void onFailure(Call<Void> call, Throwable error) {
                    user.dPushId = "";
                }

                @Override
                public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                    if (response.isSuccessful()) {
                        user.save();
                    } else {
                        user.dPushId = "";
                        user.pushId = "";
                    }
                }
            });
        }
    }

    /**
     * Shared instance; ack also uses it as the lock for ackedIds.
     */
    public static final PushDispatcher INSTANCE = new PushDispatcher();

}
