package ca.ralravio.android;

import android.content.Context;

import com.amap.api.maps.model.Marker;

/**
 * A place shown on the map with its marker: the ride's pickup, its destination or a place search
 * result. The place list keeps one with each listed item (MarkerInfo in PlaceListLayout and
 * PlaceListItem is this class) and sets it as the marker's object, so a tapped marker leads back
 * to it.
 */
public class MapPlace {
    public enum Type {
        pickup,
        destination,
        searchResult
    }

    public Type type;
    public String title = "";
    public String snippet = "";
    private Context context;
    private Marker marker;

    public MapPlace() {
    }

    public MapPlace(Context context) {
        this.context = context;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /** Takes the marker off the map; a place without a marker has nothing to remove. */
    public void remove() {
        if (marker != null) {
            marker.remove();
        }
    }
}
