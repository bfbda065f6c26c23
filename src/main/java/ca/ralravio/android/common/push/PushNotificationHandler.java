/*
 * Takes incoming push messages as JSON, drops repeats, and then either hands them to the running
 * UI or posts a system notification. handlePushMessage is the entry point: it parses and
 * acknowledges the message and checks its id against a static queue of recent ids. It saves and
 * may speak ride requests (type 1), then sends a local broadcast if an activity is in the
 * foreground, or builds a notification otherwise. Later, an activity calls
 * handleIntentFromActivity to consume the saved ride request or the extras of a tapped
 * notification. On API 26+ createNotificationChannels must run first, since notifications posted
 * to a channel that does not exist are not shown.
 */
package ca.ralravio.android.common.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ca.ralravio.android.PushDispatcher;
import ca.ralravio.android.Logger3;
import com.google.gson.Gson;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Analytics;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.DistanceFormatter;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.Preferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.ActivityHolder;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.PushMessage;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;
import ca.ralravio.android.ark.ride.RideActivity;
import ca.ralravio.android.ark.ride.RideRequestService;
import ca.ralravio.android.common.ArkPartnerApplication;
import ca.ralravio.android.librarymain.coins.CoinsActivity;
import ca.ralravio.android.rider.main.RiderMainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

public class PushNotificationHandler {
    /**
     * Every notification uses this one id, so a new one replaces whatever is showing, and
     * cancelNotification removes it.
     */
    private static final transient int notificationId = 1231;

    /**
     * Channel ids chosen in showNotification; the important channel is created with high
     * importance, the normal one with default.
     */
    private static final transient String importantChannelId = "Important";
    private static final transient String normalChannelId = "Normal";
    private static final transient String importantChannelName = "打车请求,行程取消等";
    private static final transient String normalChannelName = "一般消息";

    private static final Logger3 logger = LoggerFactory.getLogger(PushNotificationHandler.class);
    /**
     * Recent message ids used to drop duplicates; static, so shared by every handler instance, and
     * only touched inside synchronized(logger) in handlePushMessage.
     */
    private static Queue<String> handledMessageIds = new LinkedList<>();

    /**
     * Filled in by showNotification from LocalSettings.appType and kept on the instance; if
     * appType is neither 1 nor 2, mainActivityClass keeps its previous value, which starts as
     * null.
     */
    private Class secondaryActivityClass = null;
    private Class mainActivityClass = null;

    // for pending message
    public static boolean handleIntentFromActivity(Activity activity) {
        // Consumes the persisted message once: the stored state is cleared before branching, so a
        // second call sees an empty message. It returns true only when an intent was forwarded
        // through ArkPartnerApplication.forwardBroadcast, and false otherwise.
        PushMessage message = PushMessage.load();
        logger.trace("push: " + message.toString());
        long now = new Date().getTime();
        // Age in ms since handlePushMessage stamped and saved the message; for example, saved
        // 25000 ms ago gives diff 25000, which skips the 20 s forward and shows the toast in the
        // 40 s window.
        long diff = now - message.timestamp;
        String content = message.content;
        int type = message.messageType;

        clearPendingState();

        switch (type) {
            case 1:
                // ride request
                if (diff < 20000L) {
                    logger.trace("from app");
                    Intent intent = new Intent(activity, RideActivity.class);
                    intent.putExtra("MESSAGE_CONTENT", content);
                    intent.putExtra("MESSAGE_TYPE", type);
                    ((ArkPartnerApplication)activity.getApplication()).forwardBroadcast(activity, intent);
                    return true;
                } else if (diff < 40000L) {
                    ToastUtil.showResToast(activity, R.string.m3, 0);
                }

                // After the forward window has passed, a stored ride request whose status equals
                // the type (1) and whose id equals the message content is overwritten by a fresh
                // RideRequest, dropping the expired request.
                RideRequest rideRequest = RideRequest.loadRideRequest();
                if (rideRequest.status == type && !rideRequest.requestId.isEmpty() && rideRequest.requestId.equals(content)) {
                    RideRequest newRideRequest = new RideRequest();
                    newRideRequest.saveRide();
                }
                return false;
            default:

                // opened from a notification
                Intent intent = activity.getIntent();
                if (intent.getStringExtra("MESSAGE_CONTENT") != null) {
                    logger.trace("from n");
                    ((ArkPartnerApplication)activity.getApplication()).forwardBroadcast(activity, intent);
                    // handed on once: the activity keeps this intent, and later resumes come here again
                    intent.removeExtra("MESSAGE_CONTENT");
                    return true;
                }
                break;
        }
        return false;
    }

    static public void clearPendingState() {
        // Overwrites the saved pending message with a new PushMessage so handleIntentFromActivity
        // will not act on it again.
        PushMessage message = new PushMessage();
        message.save();
    }

    public static void cancelNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the single notificationId, the one every notification from this class uses.
        manager.cancel(notificationId);
    }

    private void broadcastPushMessage(Context context, PushMessage message) {
        // Receivers registered with LocalBroadcastManager for "INTENT_NEW_PUSH_MESSAGE" get
        // content, type and the payload under "MESSAGE_D"; nothing leaves the process.
        Intent intent = new Intent("INTENT_NEW_PUSH_MESSAGE");
        intent.putExtra("MESSAGE_CONTENT", message.content);
        intent.putExtra("MESSAGE_TYPE", message.messageType);
        intent.putExtra("MESSAGE_D", message.payload);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void createNotificationChannels(Context context) {
        // Channels exist only from API 26; below that, priority set on the builder in
        // showNotification does the same job.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.
                    getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(importantChannelId, importantChannelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);

            channel = new NotificationChannel(normalChannelId, normalChannelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }
    }

    private void showOrderReminder(Context context, PushMessage message) {
        // Payload is "pickupDistance;tripDistance[;planTimeMillis[;orderType]]"; fewer than two
        // parts returns silently. For example "1200;5000" speaks the pickup distance and then
        // appends the trip distance, because 5000 > 800.
        String[] parts = message.payload.split(";");
        if (parts.length<2) {
            return;
        }
        RideRequest rideRequest = RideRequest.loadRideRequest();
        // Speaks only when the stored ride request has status 0.
        if (rideRequest.status != 0) {
            return;
        }

        String str = null;
        String hint;
        try {
            long distanceToPickup = Long.parseLong(parts[0]);
            long distanceTrip = Long.parseLong(parts[1]);
            long planTime = 0;
            int orderType = 0;
            if (parts.length>2) {
                planTime = Long.parseLong(parts[2]);
            }
            if (parts.length>3) {
                orderType = Integer.parseInt(parts[3]);
            }

            // When planTime > 0 this hint is replaced below, so a booked order speaks the
            // departure time instead of the pickup distance.
            hint = "云帆订单，接驾距离" + AppUtils2.formatDistance((double) distanceToPickup, context);
            if (planTime > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(planTime);
                // Calendar.MONTH is zero-based, hence the +1.
                str = "，出发时间，" + (cal.get(Calendar.MONTH) + 1) + "月";
                str += cal.get(Calendar.DATE) + "号";
                str += + cal.get(Calendar.HOUR_OF_DAY)+ "点";
                str += cal.get(Calendar.MINUTE)+ "分";
                hint = "云帆预约单" + str;
            }
            // Trip distance is appended only above 800; for example "1200;500" speaks the pickup
            // distance alone.
            if (distanceTrip > 800) {
                str = "，行程距离" + AppUtils2.formatDistance((double) distanceTrip, context);
                hint += str;
            }

            // Order type 11 replaces the whole hint, discarding the distance and time text built
            // above.
            if (orderType == 11) {
                hint = "云帆城际线订单";
            }

            LocalSettings settings = LocalSettings.load();
            // The on-duty check comes after parsing, so a payload that fails to parse ends in the
            // catch block even for a driver who is off duty.
            if (!settings.isOnDut) {
                return;
            }

            Preferences.speak(context, hint);

        } catch (Exception e) {
        }
    }

    /**
     * Maps the message type to a title, optional text and channel, then posts the single
     * notification. The default case, and case 40 with ride status 0 or 1, return without posting.
     * Several cases also call an ArkPartnerApplication or RideRequestService handler before
     * posting.
     */
    private void showNotification(Context context, PushMessage message) {
        Resources resources = context.getResources();
        String contentTitle = resources.getString(R.string.d7);
        Analytics.INSTANCE.withContext(context);

        LocalSettings settings = LocalSettings.load();
        if (settings.appType == 2) {
            mainActivityClass = DriverMainActivity.class;
            secondaryActivityClass = RideActivity.class;
        } else if (settings.appType == 1) {
            mainActivityClass = RiderMainActivity.class;
        }

        // Target activity for the tap; cases 100 and 105 redirect it to CoinsActivity, and a null
        // class leaves the notification without a content intent.
        Class cls = mainActivityClass;

        int type = message.messageType;
        logger.trace("notification type: " + type);
        String title;
        // Types that never assign text show a title with empty content text.
        String text = "";
        String channelId = normalChannelId; // default priority
        switch (type) {
            case 1:
                title = context.getResources().getString(R.string.f);
                text = contentTitle;
                channelId = importantChannelId; // high priority
                break;
            case 2:
                title = context.getResources().getString(R.string.f);
                text = contentTitle;
                channelId = importantChannelId; // high priority
                break;
            case 26:
                title = context.getResources().getString(R.string.h);
                text = contentTitle;
                channelId = importantChannelId; // high priority
                break;
            case 100:
                cls = CoinsActivity.class; // coins activity
                title = context.getResources().getString(R.string.c) + message.content;
                text = contentTitle;
                break;
            case 105:
                cls = CoinsActivity.class; // coins activity
                title = context.getResources().getString(R.string.d);
                text = contentTitle;
                break;
            case 48:
                title = context.getResources().getString(R.string.r);
                channelId = importantChannelId; // high priority
                break;
            case 81:
                title = context.getResources().getString(R.string.s);
                channelId = importantChannelId; // high priority
                break;
            case 45:
                title = context.getResources().getString(R.string.t);
                channelId = importantChannelId; // high priority
                break;
            case 80:
                title = context.getResources().getString(R.string.v);
                channelId = importantChannelId; // high priority
                break;
            case 21:
                title = context.getResources().getString(R.string.oo);
                text = contentTitle;
                break;
            case 85:
                title = context.getResources().getString(R.string.z);
                break;
            case 40: {
                RideRequest rideRequest = RideRequest.loadRideRequest();
                // Posts only while the stored ride status is neither 0 nor 1; otherwise the method
                // returns with nothing shown.
                if (rideRequest.status != 0 && rideRequest.status != 1) {
                    title = context.getResources().getString(R.string.q);
                    channelId = importantChannelId; // high priority
                    break;
                }
                return;
            }
            case 42:
                title = context.getResources().getString(R.string.i);
                channelId = importantChannelId; // high priority
                break;
            case 82:
                title = context.getResources().getString(R.string.j);
                break;
            case 610:
                title = context.getResources().getString(R.string.ec);
                ArkPartnerApplication.handleRideNotice(type, message.content, true);
                break;
            case 611:
                title = context.getResources().getString(R.string.ed);
                ArkPartnerApplication.handleRideNotice(type, message.content, true);
                break;
            case 60:
                title = context.getResources().getString(R.string.n_);
                RideRequestService.INSTANCE.showRetryHint(null, message.content);
                break;
            case 22:
                title = context.getResources().getString(R.string.oc);
                text = contentTitle;
                break;
            case 25:
                title = context.getResources().getString(R.string.k);
                text = contentTitle;
                break;
            case 30:
                title = context.getResources().getString(R.string.kh);
                text = contentTitle;
                channelId = importantChannelId; // high priority
                break;
            case 10:
                title = context.getResources().getString(R.string.e8);
                text = contentTitle;
                break;
            case 32:
                title = context.getResources().getString(R.string.w);
                break;
            case 12:
                ArkPartnerApplication.handleAlertMessage(type, message.content);
                title = context.getResources().getString(R.string.j7);
                break;
            case 502:
                title = context.getResources().getString(R.string.k7);
                ArkPartnerApplication.handleRideStatusNotice(type, message.content);
                break;
            case 702:
                title = context.getResources().getString(R.string.k7);
                ArkPartnerApplication.handleSessionEvent(type, message.content);
                break;
            case 80001:
                title = context.getResources().getString(R.string.bz);
                ArkPartnerApplication.handleAnnouncement(type, message.content, true);
                break;
            case 33:
                title = context.getResources().getString(R.string.k7);
                ArkPartnerApplication.handleAlertMessage(type, message.content);
                break;
            default:
                // don't show notifications
                return;
        }

        // On API 26+ the channel decides importance; the PRIORITY_HIGH set below only affects
        // older versions, matching the important channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        builder.setAutoCancel(true).setContentTitle(title)
                .setContentText(text).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis())
                .setLights(0xff00ff00, 2000, 15000);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.c_);
        } else {
            builder.setSmallIcon(R.mipmap.c);
        }

        if (cls != null) {
            logger.trace("cls: " + cls + ", c: " + message.content + ", t: " + message.messageType);
            Intent intent = new Intent(context, cls);
            intent.putExtra("MESSAGE_CONTENT", message.content);
            intent.putExtra("MESSAGE_TYPE", message.messageType);
            // SINGLE_TOP delivers the intent to an instance already at the top instead of starting
            // a new one; the extras are what handleIntentFromActivity reads.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent, so only
            // the latest message's extras are delivered, and FLAG_ONE_SHOT lets it fire once.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(pendingIntent);
        } else {
            logger.trace("cls is null");
        }
        if (channelId.equals(importantChannelId)) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }
        NotificationManager manager = (NotificationManager) context.
                getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notificationId replaces any notification already posted by this class.
        manager.notify(notificationId, builder.build());
    }

    public void handlePushMessage(Context context, String messageJson) {
        Gson parser = new Gson();
        PushMessage message = parser.fromJson(messageJson, PushMessage.class);
        // The ack is sent before the duplicate check, so repeated deliveries are acknowledged too.
        PushDispatcher.INSTANCE.ack(message.messageId);

        // Locks on the static logger so concurrent calls from different instances see a consistent
        // queue.
        synchronized (logger) {
            if (handledMessageIds.contains(message.messageId)) {
                logger.trace("push already handled");
                return;
            }

            // The size is checked before offering, so the queue peaks at 31 ids: at 31 one id is
            // polled and the new one makes 31 again.
            if (handledMessageIds.size() > 30) {
                handledMessageIds.poll();
            }

            handledMessageIds.offer(message.messageId);
        }

        switch (message.messageType) {
            case 1:

                // Stamped with the receipt time and saved, so handleIntentFromActivity can measure
                // its 20 s and 40 s windows from now.
                message.timestamp = new Date().getTime();
                message.save();

                // Age measured from the time uuidStringToMillis derives from the message id; the
                // reminder is spoken only within 40000 ms, the same limit as the later toast
                // window.
                long diff = new Date().getTime() - DistanceFormatter.uuidStringToMillis(message.messageId);
                logger.trace("diff: " + diff);

                if (diff < 40000L) {
                    showOrderReminder(context, message);
                }

                break;
            case 2:
                Preferences.speak(context, "云帆订单");
                break;
        }

        // A foreground app gets only the local broadcast and no notification; type 1 is saved
        // either way.
        if (ActivityHolder.isForeground()) {
            broadcastPushMessage(context, message);
        } else {
            showNotification(context, message);
        }
    }
}
