/*
 * Keeps the rider's pickup and destination in one shared store record under a fixed key.
 * saveLocations copies the two places from a RiderMainFragment into PlaceListItem entries,
 * clearing any that are unset, and then persists that record. showLocations reads the record back
 * through getInstance and builds a marker for each entry that is set.
 */
package ca.ralravio.android.rider.main;

import ca.ralravio.android.Analytics;
import ca.ralravio.android.MapPlace;
import ca.ralravio.android.ark.R;

public class MainUserData {
    /**
     * This single key is used by getInstance for reading and by persist for writing, so both work
     * on the same stored record.
     */
    private final static transient String DATA_KEY = "MainActivityUserData";


    PlaceListItem startItem;
    PlaceListItem endItem;


    public static void saveLocations(RiderMainFragment activity){
        MainUserData userData = getInstance();
        // An unset place is written as null rather than left alone, so a cleared pickup does not
        // come back from an earlier save.
        if (activity.pickupPlace != null){
            userData.startItem = new PlaceListItem(activity.pickupPlace);
        }
        else{
            userData.startItem = null;
        }

        if (activity.destinationPlace != null){
            userData.endItem = new PlaceListItem(activity.destinationPlace);
        }
        else {
            userData.endItem = null;
        }

        userData.persist();
    }

    public static MainUserData getInstance(){
        return Analytics.store.get(DATA_KEY, MainUserData.class);
    }

    public static void showLocations(RiderMainFragment activity){
        MainUserData userData = getInstance();

        if (userData.startItem != null){
            MapPlace markerWrapper = addMarker(activity, userData.startItem,
                    R.drawable.i1, false);
        }

        if (userData.endItem != null){
            MapPlace markerWrapper = addMarker(activity,userData.endItem, R.drawable.hy, true);
        }
    }

    private static MapPlace addMarker(RiderMainFragment context, PlaceListItem fromItem , int icon, boolean end){
        String snippet = fromItem.subtitle;
        String title = fromItem.title;
        // The subtitle is joined on only when the title is non-empty; for example, title "A" and
        // subtitle "B" give "A, B".
        if (!fromItem.title.isEmpty())
            title += ", " + fromItem.subtitle ;

        return new MapPlace();
    }

    public void persist() { Analytics.store.put(DATA_KEY, this);}

}
