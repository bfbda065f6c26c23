/*
 * Holds one map place's type, texts and position, and the AMap marker that shows it. init fixes
 * the type and position, which addTo then needs to place the marker and pick its icon; addTo
 * stores the marker and attaches this object to it. setMarker(Marker, String) later renames the
 * place and any marker it already has, and remove takes that marker off the map.
 */
package ca.ralravio.android;

import android.content.Context;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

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

    /**
     * Unset until init runs; the no-argument constructors leave it null.
     */
    public Type type;
    public String title = "";
    public String snippet = "";
    /** Where the ride's pickup or destination is (init sets it). */
    public LatLng position;
    private Context context;
    private Marker marker;

    /**
     * Leaves context null; only the other constructor sets it.
     */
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

    /** Makes this place the ride's pickup (or its destination) at latLng. */
    public void init(boolean isPickup, LatLng latLng) {
        type = isPickup ? Type.pickup : Type.destination;
        position = latLng;
    }

    /** Puts the place's marker on the map with the pickup or destination icon; the marker leads back to the place. */
    public void addTo(AMap map) {
        // Any type other than pickup, searchResult and null included, gets the destination icon.
        marker = map.addMarker(new MarkerOptions().position(position)
                .icon(BitmapDescriptorFactory.fromResource(type == Type.pickup ? R.drawable.i1 : R.drawable.hy)));
        marker.setObject(this);
    }

    /**
     * Names the place by the text its input shows; when it was picked from a place search result,
     * that result's marker gives its snippet (the address).
     */
    public void setMarker(Marker source, String title) {
        this.title = title;
        // A null source keeps the snippet the place already had.
        if (source != null) {
            snippet = source.getSnippet();
        }
        // Before addTo there is no marker, so only the field changes.
        if (marker != null) {
            marker.setTitle(title);
        }
    }

    /** Takes the marker off the map; a place without a marker has nothing to remove. */
    public void remove() {
        if (marker != null) {
            marker.remove();
        }
    }
}
