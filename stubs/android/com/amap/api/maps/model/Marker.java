/* Stand-in for the AMap SDK's map marker: keeps position, title,
   snippet, attached object, icon and visibility; remove() takes it off its map and the info
   window calls go through the map, which shows one info window at a time. */
package com.amap.api.maps.model;

import com.amap.api.maps.AMap;

public class Marker {

    private final AMap map;
    private LatLng position;
    private BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private String title;
    private String snippet;
    private final boolean draggable;
    private boolean visible;
    private Object object;
    private boolean removed;

    /** Created by AMap.addMarker. */
    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.title = options.title;
        this.snippet = options.snippet;
        this.draggable = options.draggable;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        refreshInfoWindow();
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        refreshInfoWindow();
    }

    public String getSnippet() {
        return snippet;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
        refreshInfoWindow();
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }


    public boolean isVisible() {
        return visible && !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Takes the marker (and its info window) off the map; later calls do nothing. */
    public void remove() {
        if (removed) {
            return;
        }
        map.removeMarker(this);
    }

    /** Called by the map when the marker leaves it (remove() or AMap.clear()). */
    public void markRemoved() {
        removed = true;
    }

    public void showInfoWindow() {
        if (!removed) {
            map.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        map.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return map.isInfoWindowShown(this);
    }

    private void refreshInfoWindow() {
        if (!removed && map.isInfoWindowShown(this)) {
            map.showInfoWindow(this);
        }
    }
}
