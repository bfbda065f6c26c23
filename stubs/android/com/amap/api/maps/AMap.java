/* Stand-in for the AMap SDK's map controller: keeps the markers,
   camera position, tile overlays, my-location settings, UI settings and listeners of one
   MapView as state, and calls the registered listeners when that state changes: camera change
   and change-finish on moveCamera/animateCamera (animateCamera applies on the next main-loop
   turn) and on a drag, map touch for every touch, marker click or map click on a tap, and map
   loaded once the view has been laid out. Nothing is rendered except info windows, which are
   added to the MapView as child views. */
package com.amap.api.maps;

import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CustomMapStyleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.TileOverlay;
import com.amap.api.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

    /** Icon size assumed for hit-testing a marker that has no icon. */
    private static final int DEFAULT_ICON_PX = 48;
    private static final float MIN_ZOOM = 3f;

    private final MapView view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection = new Projection(this);
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();

    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private float maxZoom = 20f;
    private boolean loaded;

    private LocationSource locationSource;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private boolean locationFixSeen;
    private Location myLocation;
    private final LocationSource.OnLocationChangedListener locationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    onMyLocation(location);
                }
            };

    private CustomMapStyleOptions customMapStyle;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private View infoWindowView;

    private OnCameraChangeListener cameraChangeListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedListener mapLoadedListener;
    private OnMapTouchListener mapTouchListener;
    private OnMarkerClickListener markerClickListener;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    AMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return projection;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }


    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(this, options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.apply(this), true);
    }

    /**
     * The whole change lands at once on the next main-loop turn, with no frames in between,
     * whereas the AMap SDK moves the camera step by step over a duration.
     */
    public void animateCamera(final CameraUpdate update) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!view.isDestroyed()) {
                    setCamera(update.apply(AMap.this), true);
                }
            }
        });
    }

    /** Removes every marker, tile overlay and the info window. */
    public void clear() {
        hideInfoWindow(infoWindowMarker);
        for (Marker m : markers) {
            m.markRemoved();
        }
        markers.clear();
        for (TileOverlay t : tileOverlays) {
            t.markRemoved();
        }
        tileOverlays.clear();
    }

    public void setLocationSource(LocationSource source) {
        if (source == locationSource) {
            return;
        }
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(locationListener);
        }
    }

    /**
     * Only the style's type is read, to decide whether fixes move the camera; the AMap SDK also
     * draws the location marker and accuracy circle from this style.
     */
    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (locationSource == null) {
            return;
        }
        if (enabled) {
            locationFixSeen = false;
            locationSource.activate(locationListener);
        } else {
            locationSource.deactivate();
        }
    }


    /**
     * Kept but never applied, unlike the AMap SDK, which restyles the drawn map with these
     * options.
     */
    public void setCustomMapStyle(CustomMapStyleOptions options) {
        customMapStyle = options;
    }


    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Also zooms the camera out when it is closer than the new limit. */
    public void setMaxZoomLevel(float zoom) {
        maxZoom = Math.max(MIN_ZOOM, zoom);
        if (camera.zoom > maxZoom) {
            setCamera(new CameraPosition(camera.target, maxZoom, camera.tilt, camera.bearing), true);
        }
    }



    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLoadedListener(OnMapLoadedListener listener) {
        mapLoadedListener = listener;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        mapTouchListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- used by Marker and TileOverlay ----

    /** Takes a marker off this map (Marker.remove()). */
    public void removeMarker(Marker marker) {
        if (marker == infoWindowMarker) {
            hideInfoWindow(marker);
        }
        markers.remove(marker);
        marker.markRemoved();
    }

    /** Takes a tile overlay off this map (TileOverlay.remove()). */
    public void removeTileOverlay(TileOverlay overlay) {
        tileOverlays.remove(overlay);
        overlay.markRemoved();
    }

    /**
     * Shows the marker's info window (hiding any other one): the adapter's getInfoWindow view,
     * else its getInfoContents view, else a text view with the title and snippet. Nothing is
     * shown when there is no view to show.
     */
    public void showInfoWindow(Marker marker) {
        View content = null;
        if (infoWindowAdapter != null) {
            content = infoWindowAdapter.getInfoWindow(marker);
            if (content == null) {
                content = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (content == null && marker.getTitle() != null && !marker.getTitle().isEmpty()) {
            TextView text = new TextView(view.getContext());
            String snippet = marker.getSnippet();
            text.setText(snippet == null || snippet.isEmpty()
                    ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
            content = text;
        }
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
            infoWindowView = null;
            infoWindowMarker = null;
        }
        if (content == null) {
            return;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        view.addView(content, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        infoWindowView = content;
        infoWindowMarker = marker;
        placeInfoWindow();
    }

    public void hideInfoWindow(Marker marker) {
        if (marker == null || marker != infoWindowMarker) {
            return;
        }
        if (infoWindowView != null) {
            view.removeView(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    public boolean isInfoWindowShown(Marker marker) {
        return marker != null && marker == infoWindowMarker;
    }

    // ---- used by MapView, Projection and CameraUpdateFactory ----

    int viewWidth() {
        return view.getWidth();
    }

    int viewHeight() {
        return view.getHeight();
    }

    float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(maxZoom, zoom));
    }

    void notifyLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        if (mapLoadedListener != null) {
            mapLoadedListener.onMapLoaded();
        }
    }

    void onViewLayout() {
        placeInfoWindow();
    }

    void destroy() {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        myLocationEnabled = false;
        handler.removeCallbacksAndMessages(null);
        clear();
    }

    /**
     * Only a one-finger drag and a tap are handled; unlike the AMap SDK, pinch, double tap and
     * fling never zoom or move the camera.
     */
    boolean handleTouch(MotionEvent event) {
        if (mapTouchListener != null) {
            mapTouchListener.onTouch(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    dragging = Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
                }
                if (dragging) {
                    pan(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    notifyCameraChangeFinish();
                } else {
                    tap(event.getX(), event.getY());
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    notifyCameraChangeFinish();
                }
                return true;
            default:
                return true;
        }
    }

    private void pan(float dx, float dy) {
        Point centre = new Point(Math.round(viewWidth() / 2f - dx), Math.round(viewHeight() / 2f - dy));
        LatLng target = projection.fromScreenLocation(centre);
        setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), false);
    }

    private void tap(float x, float y) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            if (!m.isVisible() || m.getPosition() == null || !hits(m, x, y)) {
                continue;
            }
            boolean handled = markerClickListener != null && markerClickListener.onMarkerClick(m);
            if (!handled && !m.isRemoved()) {
                showInfoWindow(m);
            }
            return;
        }
        hideInfoWindow(infoWindowMarker);
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private boolean hits(Marker m, float x, float y) {
        Point p = projection.toScreenLocation(m.getPosition());
        BitmapDescriptor icon = m.getIcon();
        int w = icon != null && icon.getWidth() > 0 ? icon.getWidth() : DEFAULT_ICON_PX;
        int h = icon != null && icon.getHeight() > 0 ? icon.getHeight() : DEFAULT_ICON_PX;
        float left = p.x - m.getAnchorU() * w;
        float top = p.y - m.getAnchorV() * h;
        return x >= left && x <= left + w && y >= top && y <= top + h;
    }

    private void setCamera(CameraPosition position, boolean finished) {
        camera = new CameraPosition(position.target, clampZoom(position.zoom), position.tilt, position.bearing);
        placeInfoWindow();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
        if (finished) {
            notifyCameraChangeFinish();
        }
    }

    private void notifyCameraChangeFinish() {
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChangeFinish(camera);
        }
    }

    private void onMyLocation(Location location) {
        if (!myLocationEnabled || location == null) {
            return;
        }
        myLocation = location;
        int type = myLocationStyle == null ? 4 : myLocationStyle.getMyLocationType();
        boolean first = !locationFixSeen;
        locationFixSeen = true;
        if (type >= 2 || (type == 1 && first)) {
            LatLng target = new LatLng(location.getLatitude(), location.getLongitude());
            setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), true);
        }
    }

    /** Puts the info window's bottom centre above the top of its marker's icon. */
    private void placeInfoWindow() {
        if (infoWindowView == null || infoWindowMarker == null || infoWindowMarker.getPosition() == null) {
            return;
        }
        Point p = projection.toScreenLocation(infoWindowMarker.getPosition());
        BitmapDescriptor icon = infoWindowMarker.getIcon();
        int iconH = icon != null && icon.getHeight() > 0 ? icon.getHeight() : DEFAULT_ICON_PX;
        infoWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        infoWindowView.setX(p.x - infoWindowView.getMeasuredWidth() / 2f);
        infoWindowView.setY(p.y - infoWindowMarker.getAnchorV() * iconH - infoWindowView.getMeasuredHeight());
    }

    public interface OnMapLoadedListener {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }
}
