/*
 * Draws a navigation car on an AMap map view: a visible car marker, a direction marker, a hidden
 * target marker that holds the car's real map position and rotation, and an optional straight
 * leader line from the car to a destination. Each position fix goes through drawCarMarker, which
 * creates any missing overlays, moves the camera and markers, and then redraws the leader line.
 * When following is on, the camera is moved onto the fix and the car and direction markers are
 * pinned to a screen pixel taken from the navi view's anchor fractions. When following is off,
 * they are placed at the fix's map point. The setters change shared flags and icons that later
 * draws and camera calls read.
 */
package ca.ralravio.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.R;
import com.amap.api.navi.core.view.BaseNaviView;
import com.autonavi.amap.mapcore.DPoint;
import com.autonavi.amap.mapcore.IPoint;
import com.autonavi.base.ae.gmap.GLMapState;

import java.util.ArrayList;
import java.util.List;

public final class NaviCarOverlay {

    /**
     * Bearing the camera uses in place of the car's heading when lockMode is 1 or 2 and the navi
     * mode is not 1.
     */
    protected float lockedBearing;
    protected Bitmap directionBitmap;
    protected Bitmap carBitmap;
    protected Marker targetMarker;
    protected Marker carMarker;
    protected Marker directionMarker;

    protected boolean followCar = true;
    protected float carAngle = 0.0F;
    /**
     * A value of -1 means no leader line: drawing is skipped and any existing line is hidden.
     */
    protected int lineColor = -1;
    private boolean visible = true;
    /**
     * Visibility applied to the direction marker only; setOverlaysVisible also overwrites it.
     */
    protected boolean markerVisible = true;
    protected LatLng destination = null;

    protected Polyline leaderLine = null;

    /**
     * Reused two-point buffer (current position, destination) passed to setPoints when the leader
     * line already exists.
     */
    protected List<LatLng> linePoints = new ArrayList<>();
    protected AMap aMap;
    protected TextureMapView mapView;
    protected BaseNaviView naviView;

    protected BitmapDescriptor directionIcon;
    protected BitmapDescriptor carIcon;
    /**
     * Values 1 and 2 make camera moves use lockedBearing; any other value uses carAngle.
     */
    protected int lockMode = 0;
    private boolean bearingLocked = true;


    /**
     * Loads default direction and car icons from the navi drawable resources; markers are created
     * later, on the first drawCarMarker call.
     */
    public NaviCarOverlay(TextureMapView mapView, BaseNaviView naviView) {
        this.mapView = mapView;
        this.naviView = naviView;
        this.aMap = mapView.getMap();
        this.directionIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getResources(),
                R.drawable.amap_navi_direction));
        this.carIcon = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getResources(),
                R.drawable.amap_navi_caricon));
    }

    /**
     * Takes the car position in the map's internal geo coordinates and converts it back to
     * longitude/latitude, with DPoint.x as longitude and DPoint.y as latitude. It creates the
     * polyline on first use, with width 5 and the current lineColor, and afterwards only replaces
     * its points and shows it. With no destination, an existing line is hidden and kept for reuse.
     * Failures are printed and reported instead of being thrown to the draw loop.
     */
    private synchronized void drawLeaderLine2(IPoint nowPoint) {
        try {
            if (this.lineColor == -1) {
                return;
            }

            if (!this.visible) {
                return;
            }

            if (this.destination != null) {
                DPoint temp = new DPoint();
                GLMapState.geo2LonLat(nowPoint.x, nowPoint.y, temp);
                LatLng nowPosition = new LatLng(temp.y, temp.x, false);

                this.linePoints.clear();
                this.linePoints.add(nowPosition);
                this.linePoints.add(this.destination);

                if (this.leaderLine == null) {
                    this.leaderLine = aMap.addPolyline(new PolylineOptions()
                            .add(nowPosition)
                            .add(this.destination)
                            .color(this.lineColor)
                            .width(5.f));
                } else {
                    this.leaderLine.setPoints(this.linePoints);
                    this.leaderLine.setVisible(true);
                }
            } else {
                Polyline line = this.leaderLine;
                if (line != null) {
                    line.setVisible(false);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.reportError(e, "NaviCarOverlay", "drawLeaderLine(IPoint nowPoint");
        }
    }

    /**
     * Only the car marker gets the new icon. The hidden target marker keeps the icon it was
     * created with.
     */
    public final void setCarIcon(Bitmap icon) {
        this.carBitmap = icon;

        this.carIcon = BitmapDescriptorFactory.fromBitmap(icon);

        if (this.carMarker != null && this.carIcon != null) {
            this.carMarker.setIcon( this.carIcon);
        }
    }

    /**
     * Affects only the direction marker. The car marker and leader line are controlled by
     * setOverlaysVisible.
     */
    public final void setMarkerVisible( boolean visible) {
        this.markerVisible = visible;
        if (this.directionMarker != null) {
            this.directionMarker.setVisible(visible);
        }
    }

    /**
     * Removes every overlay from the map and clears its field, so the next drawCarMarker call
     * creates all three markers again. The leader line is rebuilt on the next draw that has a
     * destination and a line color.
     */
    public final void removeAll() {
        Marker tempMarker = this.carMarker;
        
        if (tempMarker != null) {
            tempMarker.remove();
            this.carMarker = null;
        }

        tempMarker = this.directionMarker;
        
        if (tempMarker != null) {
            tempMarker.remove();
            this.directionMarker = null;
        }

        tempMarker = this.targetMarker;
        if (tempMarker != null) {
            tempMarker.remove();
            this.targetMarker = null;
        }

        Polyline line = this.leaderLine;

        if (line != null) {
            line.remove();
            this.leaderLine = null;
        }
    }

    /**
     * The target marker is left alone, so it stays hidden. The leader line is shown only if a
     * color is set, even when visible is true.
     */
    public final void setOverlaysVisible( boolean visible) {
        this.visible = visible;
        this.markerVisible = visible;
        
        Marker tempMarker = this.carMarker;
        if (tempMarker != null) {
            tempMarker.setVisible(visible);
        }
        
        tempMarker = this.directionMarker;
        if (tempMarker != null) {
            tempMarker.setVisible(visible);
        }
        
        Polyline line = this.leaderLine;
        if (line != null) {
            line.setVisible(visible && this.lineColor != -1);
        }
    }

    /**
     * Does nothing unless following is on and a position has been drawn. The camera is reset to
     * tilt 0 and bearing 0 at the navi view's zoom.
     */
    public final void moveCameraToTarget() {
        if (this.followCar && this.targetMarker != null) {
            CameraPosition pos = new CameraPosition(this.targetMarker.getPosition(),
                    this.naviView.getZoom(), 0.f, 0.f);
            this.aMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            // With carAngle 90 the marker's rotate angle becomes 270. The same 360 minus heading
            // conversion is used wherever the car marker is rotated.
            this.carMarker.setRotateAngle(360.0f - this.carAngle);
        }
    }

    /**
     * Moves the camera back onto the target marker and pins the markers to the anchor pixel again,
     * with no new position fix. It has no effect when following is off.
     */
    public final void centerCarMarker() {
        if (this.carMarker == null) {
            return;
        }

        if (this.followCar) {
            // Anchor fractions scale the view size and are truncated by the cast. For example, a
            // 1080 by 1920 view with anchors 0.5 and 0.7 gives pixel (540, 1344).
            int anchorX = (int) ((double) this.mapView.getWidth() * this.naviView.getAnchorX());
            int anchorY = (int) ((double) this.mapView.getHeight() * this.naviView.getAnchorY());
            
            // In navi mode 1 the bearing is forced to 0, and the car is drawn upright (not flat)
            // and rotated by its own heading instead.
            if (this.naviView.getNaviMode() == 1) {
                this.aMap.moveCamera(CameraUpdateFactory.changeBearing(0.0f));
                this.carMarker.setPositionByPixels(anchorX, anchorY);
                this.carMarker.setFlat(false);
                this.carMarker.setRotateAngle(360.0f - this.carAngle);
            } else {
                CameraUpdate cameraUpdate;
                if (this.bearingLocked) {
                    if (this.lockMode == 1 || this.lockMode == 2) {
                        cameraUpdate = CameraUpdateFactory.changeBearing(this.lockedBearing);
                    } else {
                        cameraUpdate = CameraUpdateFactory.changeBearing(this.carAngle);
                    }
                } else {
                    cameraUpdate = CameraUpdateFactory.changeBearing(this.carAngle);
                }

                // The bearing is set before the center moves to the target, as two separate camera
                // updates.
                this.aMap.moveCamera(cameraUpdate);
                cameraUpdate = CameraUpdateFactory.changeLatLng(this.targetMarker.getPosition());
                this.aMap.moveCamera(cameraUpdate);
                this.carMarker.setPositionByPixels(anchorX, anchorY);
            }
          
            if (this.directionMarker != null) {
                this.directionMarker.setPositionByPixels(anchorX, anchorY);
                this.directionMarker.setVisible(this.markerVisible);
            }
        }
    }

    /**
     * Reapplies the combined rule (overlays visible and a color set) after visible or lineColor
     * change outside this class's setters.
     */
    public final void updateLeaderLineVisibility() {
        Polyline line = this.leaderLine;
        if (line != null) {
            line.setVisible(this.visible && this.lineColor != -1);
        }
    }

    public final void setLockMode(int mode) {
        this.lockMode = mode;
    }

    public final void setLockedBearing(float bearing) {
        this.lockedBearing = bearing;
    }

    public final boolean isFollowCar() {
        return this.followCar;
    }

    /**
     * Read only on the next drawCarMarker call. Null makes that call hide the leader line.
     */
    public final void setDestination(LatLng pos) {
        this.destination = pos;
    }

    /**
     * Passing -1 hides an existing line; any other color shows it when overlays are visible and
     * recolors it. A line that does not exist yet is created with the new color on the next draw.
     */
    public final void setLineColor(int color) {
        this.lineColor = color;
        
        if (this.leaderLine != null) {
            if (color == -1) {
                this.leaderLine.setVisible(false);
            } else {
                this.leaderLine.setVisible(this.visible);
                this.leaderLine.setColor(color);
            }
        }

    }

    /**
     * Main per-fix entry point; a null location or null car icon makes it a no-op. rotation is the
     * car's heading and is stored as carAngle for the other camera methods.
     */
    public final void drawCarMarker( LatLng location, float rotation) {
        if (location == null || this.carIcon == null) {
            return;
        }

        try {
            if (this.carMarker == null) {
                this.carMarker = this.aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .setFlat(true)
                        .icon(this.carIcon)
                        .position(location)
                        .zIndex(1.f));
                // Overrides the zIndex of 1 from the options with a very large value, so the car
                // is drawn above overlays with lower z-index. The direction marker gets the same
                // value.
                this.carMarker.setZIndex(2.1474836E9F);
                this.carMarker.setVisible(this.visible);
            }

            // The target marker reuses the car icon but is kept hidden. It stores the real geo
            // point and rotation that setFollowCar restores when following stops.
            if (this.targetMarker == null) {
                this.targetMarker = this.aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .setFlat(true)
                        .icon(this.carIcon)
                        .position(location));
                this.targetMarker.setRotateAngle(rotation);
                this.targetMarker.setVisible(false);
            }

            if (this.directionMarker == null) {
                this.directionMarker = this.aMap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .setFlat(true)
                        .icon(this.directionIcon)
                        .position(location)
                        .zIndex(1.f));
                this.directionMarker.setVisible(this.markerVisible);
                this.directionMarker.setZIndex(2.1474836E9F);
            }

            // Geo point is taken with obtain and handed back with recycle only after
            // drawLeaderLine2 has used it, so the recycle must stay last.
            IPoint geoPoint = IPoint.obtain();
            GLMapState.lonlat2Geo(location.longitude, location.latitude, geoPoint);

            if (this.carMarker != null) {
                this.carAngle = rotation;

                if (this.followCar) {
                    if (this.naviView.getNaviMode() == 1) {
                        // Navi mode 1 centres on the fix with bearing 0 and tilt 0. Other modes
                        // keep the current tilt and pick lockedBearing or carAngle as the bearing.
                        this.aMap.moveCamera(CameraUpdateFactory.changeBearingGeoCenter(0.f, geoPoint));
                        this.aMap.moveCamera(CameraUpdateFactory.changeTilt(0.f));
                    } else {
                        if (this.bearingLocked) {
                            if (this.lockMode == 1 || this.lockMode == 2) {
                                this.aMap.moveCamera(CameraUpdateFactory.changeBearingGeoCenter(this.lockedBearing, geoPoint));
                            } else {
                                this.aMap.moveCamera(CameraUpdateFactory.changeBearingGeoCenter(this.carAngle, geoPoint));
                            }
                        } else {
                            this.aMap.moveCamera(CameraUpdateFactory.changeBearingGeoCenter(this.carAngle, geoPoint));
                        }
                    }

                    int anchorX = (int) ((double) this.mapView.getWidth() * this.naviView.getAnchorX());
                    int anchorY = (int) ((double) this.mapView.getHeight() * this.naviView.getAnchorY());
                    
                    this.carMarker.setPositionByPixels(anchorX, anchorY);
                    this.carMarker.setRotateAngle(360.0f - this.carAngle);
                    this.carMarker.setFlat(true);

                    if (this.directionMarker != null) {
                        this.directionMarker.setPositionByPixels(anchorX, anchorY);
                        this.directionMarker.setVisible(this.markerVisible);
                    }
                } else {
                    // Without following, the camera is left as it is, and the car and direction
                    // markers are placed at the fix on the map instead of at a screen pixel.
                    this.carMarker.setGeoPoint(geoPoint);
                    this.carMarker.setFlat(true);
                    this.carMarker.setRotateAngle(360.0f - this.carAngle);
                    
                    if (this.directionMarker != null) {
                        this.directionMarker.setGeoPoint(geoPoint);
                    }
                }

                if (this.targetMarker != null) {
                    this.targetMarker.setGeoPoint(geoPoint);
                    this.targetMarker.setRotateAngle(360.0f - this.carAngle);
                }

                drawLeaderLine2(geoPoint);
            }

            geoPoint.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.reportError(e, "NaviCarOverlay", "draw()");
        }

    }

    public final void setDirectionIcon( Bitmap bitmap) {
        this.directionBitmap = bitmap;
        this.directionIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
        if (this.directionMarker != null && this.directionIcon != null) {
            this.directionMarker.setIcon(this.directionIcon);
        }

    }

    /**
     * Returns at once if the value is unchanged. If any marker is missing, only the flag changes,
     * and the next drawCarMarker applies it.
     */
    public final void setFollowCar( boolean follow) {
        if (this.followCar == follow) {
            return;
        }

        this.followCar = follow;
        
        if (this.aMap != null && this.carMarker != null && this.directionMarker != null && this.targetMarker != null) {
            if (follow) {
                CameraPosition.Builder builder;
                
                LatLng position = this.targetMarker.getPosition();
                
                // Builds a full camera position from the target marker. Navi mode 1 uses bearing 0
                // and tilt 0; other modes use the navi view's lock tilt and the locked or current
                // bearing.
                if (this.naviView.getNaviMode() == 1) {
                    builder = new CameraPosition.Builder()
                            .target(position)
                            .bearing(0.f)
                            .tilt(0.f)
                            .zoom(this.naviView.getZoom());
                } else {
                    if (this.bearingLocked) {
                        if (this.lockMode == 1 || this.lockMode == 2) {
                            builder = new CameraPosition.Builder()
                                    .target(position)
                                    .bearing(this.lockedBearing)
                                    .tilt(this.naviView.getLockTilt())
                                    .zoom(this.naviView.getZoom());
                        } else {
                            builder = new CameraPosition.Builder()
                                    .target(position)
                                    .bearing(this.carAngle)
                                    .tilt(this.naviView.getLockTilt())
                                    .zoom(this.naviView.getZoom());
                        }
                    } else {
                        builder = new CameraPosition.Builder()
                                .target(position)
                                .bearing(this.carAngle)
                                .tilt(this.naviView.getLockTilt())
                                .zoom(this.naviView.getZoom());
                    }
                }

                this.aMap.moveCamera(CameraUpdateFactory.newCameraPosition(builder.build()));
                this.carMarker.setPositionByPixels(
                        (int) ((double) this.mapView.getWidth() * this.naviView.getAnchorX()),
                        (int) ((double) this.mapView.getHeight() * this.naviView.getAnchorY()));
                this.carMarker.setFlat(true);
                this.directionMarker.setVisible(this.markerVisible);
            } else {
                // Drops the pixel pinning: the car and direction markers move back to the target
                // marker's stored geo point, and the car takes its stored rotation.
                this.carMarker.setFlat(true);
                this.carMarker.setGeoPoint(this.targetMarker.getGeoPoint());
                this.carMarker.setRotateAngle(this.targetMarker.getRotateAngle());
                this.directionMarker.setGeoPoint(this.targetMarker.getGeoPoint());
            }
        }
    }

    /**
     * Like moveCameraToTarget, but keeps the navi view's lock tilt and rotates the camera to the
     * car's heading, not to bearing 0.
     */
    public final void lockCameraToCar() {
        if (this.followCar && this.targetMarker != null) {
            CameraPosition pos = new CameraPosition(this.targetMarker.getPosition(),
                    this.naviView.getZoom(),
                    this.naviView.getLockTilt(),
                    this.carAngle);
            this.aMap.moveCamera(CameraUpdateFactory.newCameraPosition(pos));
            this.carMarker.setFlat(true);
            this.carMarker.setRotateAngle(360.0f - this.carAngle);
        }
    }
}
