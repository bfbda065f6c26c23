/*
 * Keeps scheduled ride requests in a map keyed by request ID and stores it as JSON under one app
 * key through Analytics.INSTANCE. Most static helpers load the whole map, read or change it, and
 * write it all back, so each change persists at once. countRides is the exception: it reads the
 * user's pSche list rather than this store.
 */
package ca.ralravio.android;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.google.gson.annotations.SerializedName;

public class EventPoster {
    /**
     * Being static and transient, the key stays out of the serialized ride map.
     */
    private static final transient String storeKey = "ScheduledRideList";

    @SerializedName("rides")
    public Map<String, RideRequest> rides = new HashMap<String, RideRequest>();

    public static RideRequest findNextRide() {
        // When no rides are stored, this empty RideRequest is returned. When rides exist but none
        // match, the same object comes back with its srsTime set to the far-future bound.
        RideRequest bestRide = new RideRequest();
        EventPoster eventPoster = load();

        if (eventPoster.rides.isEmpty()) {
            return bestRide;
        }

        // Start from a time far in the future so any matching ride is earlier
        bestRide.srsTime = (new Date()).getTime() + 9999999999L;
        for (RideRequest ride : eventPoster.rides.values()) {
            // Only rides with status 10 or 1 are candidates.
            final boolean isActiveOrScheduled = ride.status.intValue() == 10
                    || ride.status.intValue() == 1;
            // Rides without srsTime are skipped. With >=, a ride whose time ties the current best
            // replaces it. For example, at time T a ride at T+1000 beats the starting bound of
            // T+9999999999.
            final boolean isEarlierThanCurrentBest = ride.srsTime != null && bestRide.srsTime >= ride.srsTime;
            if (isActiveOrScheduled && isEarlierThanCurrentBest) {
                bestRide = ride;
            }
        }

        return bestRide;
    }

    public static boolean containsRide(String requestId) {
        return load().rides.containsKey(requestId);
    }

    public static int countRides() {
        // Counts the user's pSche entries, not the rides in this store.
        return User.getInstance().pSche.size();
    }

    public static EventPoster load() {
        return Analytics.INSTANCE.readAppJson(storeKey, EventPoster.class);
    }

    public static void saveAll(List<RideRequest> allRides) {
        // Builds a fresh map, so the stored set is replaced rather than merged. Rides with an
        // empty requestId are dropped, and for duplicate IDs the last one wins.
        EventPoster eventPoster = new EventPoster();
        for (RideRequest ride : allRides) {
            if (!ride.requestId.isEmpty()) {
                eventPoster.rides.put(ride.requestId, ride);
            }
        }
        eventPoster.save();
    }

    public static boolean hasRideWithStatus42() {
        EventPoster eventPoster = load();
        for (RideRequest ride : eventPoster.rides.values()) {
            if (ride.status.intValue() == 42) {
                return true;
            }
        }
        return false;
    }

    public static void saveRide(RideRequest ride) {
        // Rides with an empty requestId are never stored, which keeps them out of the map's keys.
        if (ride.requestId.isEmpty()) {
            return;
        }
        EventPoster eventPoster = load();
        eventPoster.rides.put(ride.requestId, ride);
        eventPoster.save();
    }

    public static void updateStatus(String rideId, int status) {
        if (rideId.isEmpty()) {
            return;
        }
        EventPoster eventPoster = load();
        // An unknown ID leaves the store unchanged and writes nothing.
        if (eventPoster.rides.containsKey(rideId)) {
            RideRequest ride = eventPoster.rides.get(rideId);
            ride.status = status;
            eventPoster.rides.put(rideId, ride);
            eventPoster.save();
        }
    }

    public static int countScheduledRides() {
        EventPoster eventPoster = load();
        int count = 0;
        String myUid = User.getInstance().uid;
        for (RideRequest ride : eventPoster.rides.values()) {
            // Counts only rides with status 10 whose driverId equals the current user's uid.
            if (ride.status.intValue() == 10 && ride.driverId.equals(myUid)) {
                count++;
            }
        }
        return count;
    }

    public void save() {
        Analytics.INSTANCE.writeAppJson(storeKey, this);
    }

    @Override
    public String toString() {
        String ridesStr = "";
        for (RideRequest ride : rides.values()) {
            // Each ride adds "id,status,time;" to the string.
            ridesStr += ride.requestId + "," + ride.status + "," + ride.srsTime + ";";
        }
        return "ScheduledRideList{rides=" + ridesStr + "}";
    }
}
