/*
 * Holds one entry of a place list: a type tag, title and subtitle, coordinates, a detail text and
 * nested children. It also keeps a map marker wrapper, which is transient so serializers that
 * honour transient skip it. The MapPlace constructor copies the title, snippet and marker position
 * from a wrapper, and getLatLng rebuilds an AMap LatLng from the stored coordinates.
 */
package ca.ralravio.android.rider.main;

import ca.ralravio.android.MapPlace;

import com.amap.api.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class PlaceListItem {

    public final static transient int TYPE_NONE = 0;
    public final static transient int TYPE_ITEM = 1;
    public final static transient int TYPE_HEADER = 10;

    public int type = TYPE_NONE;
    public String title = "";
    public String subtitle = "";
    public double lat = 0;
    public double lng = 0;
    public String detail = "";
    public List<PlaceListItem> children = new ArrayList<>();
    public transient MapPlace markerWrapper = new MapPlace();


    public LatLng  getLatLng(){
        return new LatLng(lat, lng);
    }

    @Override
    public String toString() {
        return "PlaceListItem{" +
                "type=" + type +
                ", title='" + title + '\'' +
                ", subtitle='" + subtitle + '\'' +
                ", lat=" + lat +
                ", lng=" + lng +
                ", markerWrapper=" + markerWrapper +
                '}';
    }

    public PlaceListItem(){
    }

    public PlaceListItem(MapPlace wrapper){
        this.markerWrapper = wrapper;
        this.title = wrapper.title;
        this.subtitle = wrapper.snippet;
        // The wrapper must already carry a marker, because the marker's position supplies lat and
        // lng.
        this.lat = wrapper.getMarker().getPosition().latitude;
        this.lng = wrapper.getMarker().getPosition().longitude;
    }
}
