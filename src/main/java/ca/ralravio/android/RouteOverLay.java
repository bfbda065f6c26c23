/*
 * Draws one navigation route on an AMap map as two textured polylines that share the same points:
 * a main line whose segments use texture indices 0 to 5 by traffic status, and an outline line
 * using the matching indices 6 to 11, with setDisplayState showing one or the other. The
 * constructor decodes the textures, creates both polylines and registers one shared texture list.
 * drawRoute or updateTrafficStatus then append points through addSegmentPoints, which keeps point
 * and index lists in step, and push the options to the map. drawWalkLines adds dotted lines for
 * the leading stretch on the two named road types and for the stretch from the path's car-to-foot
 * point, both of which updateTrafficStatus skips when building the solid line. destroy2 removes
 * the polylines and sets destroyed, which addSegmentPoints and updateTrafficStatus check before
 * changing anything.
 */
package ca.ralravio.android;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.navi.R;
import com.amap.api.navi.model.AMapNaviForbiddenInfo;
import com.amap.api.navi.model.AMapNaviLimitInfo;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.view.NaviLimitOverlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class RouteOverLay {
    /**
     * Set from DensityUtils.dip2px(context, 22); the dotted walk lines are drawn 10 narrower than
     * this.
     */
    protected float lineWidth;
    protected AMap aMap;
    protected Context context;
    protected AMapNaviPath naviPath;
    /**
     * The four dotted lines come in pairs: first and second cover the leading inner-road stretch,
     * third and fourth the stretch from the foot point on; first and third use the selected
     * texture and show when displayState is 1.0, second and fourth use the unselected texture and
     * show otherwise.
     */
    protected Polyline dottedLineFirst = null;
    protected Polyline dottedLineSecond = null;
    protected Polyline dottedLineThird = null;
    protected Polyline dottedLineFourth = null;
    protected Marker routeMarker;
    protected BitmapDescriptor greenTexture = null;
    protected BitmapDescriptor normalTexture = null;
    protected BitmapDescriptor slowTexture = null;
    protected BitmapDescriptor badTexture = null;
    protected BitmapDescriptor grayRedTexture = null;
    protected BitmapDescriptor dottGrayTexture = null;
    protected BitmapDescriptor noUnselectedTexture = null;
    protected BitmapDescriptor greenUnselectedTexture = null;
    protected BitmapDescriptor slowUnselectedTexture = null;
    protected BitmapDescriptor badUnselectedTexture = null;
    protected BitmapDescriptor seriousUnselectedTexture = null;
    protected BitmapDescriptor dottGrayUnselectedTexture = null;
    protected BitmapDescriptor[] bubbleTextures = new BitmapDescriptor[3];
    /**
     * Main polyline, drawn from routeOptions with texture indices 0 to 5 and visible when
     * displayState is 1.0.
     */
    protected Polyline routePolyline = null;

    /**
     * Outline polyline, drawn from routeOutlineOptions with the same points and indices 6 to 11,
     * visible when displayState is not 1.0.
     */
    protected Polyline routeOutlinePolyline = null;

    /**
     * Holds the accumulated points and their texture indices; edits here reach the map only when
     * the options are passed to routePolyline.setOptions.
     */
    protected PolylineOptions routeOptions = null;

    protected PolylineOptions routeOutlineOptions = null;

    protected NaviLimitOverlay limitOverlay;

    protected List<Marker> markers = new ArrayList<>();

    /**
     * Ferry bubble markers added by updateTrafficStatus, one per step whose first link has link
     * type 1.
     */
    protected List<Marker> ferryMarkers = new ArrayList<>();

    /**
     * Maps a traffic status to the selected texture at the same position in the custom texture
     * list, keys 0 to 5; addSegmentPoints treats a status with no entry as 0.
     */
    protected HashMap<Integer, BitmapDescriptor> textureMap = new HashMap<>();

    /**
     * Link type of the most recent step whose first link was not type 1; starts at 0.
     */
    protected int currentLinkType = 0;

    /**
     * Traffic status of the link last added to the pending segment, -1 when there is none yet.
     */
    protected int lastTrafficStatus = -1;

    /**
     * Kept so that dotted lines created later by drawWalkLines get the z-index last set by
     * setZIndex2.
     */
    private int zIndex = 0;

    /**
     * 1.0 selects the main line and its dotted pair; any other value selects the outline set.
     */
    float displayState = 1.0f;

    /**
     * Set by destroy2; addSegmentPoints and updateTrafficStatus return at once when it is true.
     */
    public boolean destroyed = false;

    /**
     * Any failure while decoding textures or adding polylines is logged and reported rather than
     * rethrown, so construction returns even when later fields stay null; both polylines start
     * with no points and are filled by drawRoute or updateTrafficStatus.
     */
    public RouteOverLay(AMap amap, AMapNaviPath path, Context context) {
        try {
            this.aMap = amap;
            this.naviPath = path;
            this.context = context;
            lineWidth = DensityUtils.dip2px(context, 22);

            limitOverlay = new NaviLimitOverlay(this.context, amap);

            normalTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_green));

            greenTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture));

            slowTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_slow));

            badTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_bad));

            grayRedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_grayred));

            dottGrayTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_dott_gray));

            noUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_no_unselected));

            greenUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_green_unselected));

            slowUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_slow_unselected));

            badUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_bad_unselected));

            seriousUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_serious_unselected));

            dottGrayUnselectedTexture = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_lbs_custtexture_dott_gray_unselected));

            // Keys match each texture's position in customTextureList below, so a traffic status
            // can be used directly as a texture index.
            textureMap.put(0, greenTexture);
            textureMap.put(1, normalTexture);
            textureMap.put(2, slowTexture);
            textureMap.put(3, badTexture);
            textureMap.put(4, grayRedTexture);
            textureMap.put(5, dottGrayTexture);

            bubbleTextures[0] = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_bubble_midd1));
            bubbleTextures[1] = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_bubble_midd2));
            bubbleTextures[2] = BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(AppContextHolder.getContext(), R.drawable.amap_navi_bubble_midd3));


            // The order here defines the texture index stored per point: positions 0 to 5 are the
            // selected textures, 6 to 11 the unselected ones.
            List<BitmapDescriptor> customTextureList = new ArrayList<>();
            customTextureList.add(greenTexture);
            customTextureList.add(normalTexture);
            customTextureList.add(slowTexture);
            customTextureList.add(badTexture);
            customTextureList.add(grayRedTexture);
            customTextureList.add(dottGrayTexture);

            // unselected variants, indexed 6 above the selected ones
            customTextureList.add(noUnselectedTexture);
            customTextureList.add(greenUnselectedTexture);
            customTextureList.add(slowUnselectedTexture);
            customTextureList.add(badUnselectedTexture);
            customTextureList.add(seriousUnselectedTexture);
            customTextureList.add(dottGrayUnselectedTexture);

            if (routeOptions == null) {
                routeOptions = new PolylineOptions();
            }
            // Both option sets receive this same list, so an index means the same texture on
            // either line; the outline differs only by using indices 6 to 11.
            routeOptions.setCustomTextureList(customTextureList);
            routeOptions.width(lineWidth);
            routeOptions.zIndex(zIndex);
            if (routePolyline == null) {
                routePolyline = amap.addPolyline(routeOptions);
            } else {
                routePolyline.setOptions(routeOptions);
            }

            if (routeOutlineOptions == null) {
                routeOutlineOptions = new PolylineOptions();
            }

            routeOutlineOptions.setCustomTextureList(customTextureList);
            routeOutlineOptions.width(lineWidth);
            routeOutlineOptions.zIndex(zIndex);
            if (routeOutlinePolyline == null) {
                routeOutlinePolyline = amap.addPolyline(routeOutlineOptions);
            } else {
                routeOutlinePolyline.setOptions(routeOutlineOptions);
            }

        } catch (Throwable e) {
            DensityUtils.logException(e);
            ErrorReporter.report(e, "RouteOverLay", "init(AMap amap, AMapNaviPath aMapNaviPath)");
        }
    }

    /**
     * Called first by destroy2, before the two route polylines are removed.
     */
    protected abstract void removeRoute();

    /**
     * Returns null for null input rather than throwing.
     */
    protected static LatLng toLatLng(NaviLatLng naviLatLng) {
        if (naviLatLng == null) {
            return null;
        }
        return new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
    }

    /**
     * Appends a segment's points to both option sets, pairing each with a texture index: the type
     * on the main line and type + 6 on the outline, e.g. status 3 gives 3 and 9. A type with no
     * textureMap entry, such as -1, falls back to 0 and 6.
     */
    private synchronized void addSegmentPoints(List<LatLng> points, int type) {
        if (destroyed) {
            return;
        }
        BitmapDescriptor texture = textureMap.get(type);

        // The list is rebuilt from the points the options already hold, so the new points land
        // after them.
        List<LatLng> optionPoints = routeOptions.getPoints();

        List<LatLng> resultPoints = new DistinctLatLngList<>();

        resultPoints.addAll(optionPoints);

        List<Integer> typeList = new ArrayList<>();
        List<Integer> unselectedTypeList = new ArrayList<>();

        for (LatLng point : points) {
            // Only points for which add returns true get an index, so indices are added one per
            // accepted point.
            if (resultPoints.add(point)) {
                if (texture != null) {
                    typeList.add(type);
                    unselectedTypeList.add(type + 6);
                } else {
                    typeList.add(0);
                    unselectedTypeList.add(6);
                }
            }
        }
        // The same point list goes to both option sets; only their index lists differ.
        routeOptions.setPoints(resultPoints);
        List<Integer> types = routeOptions.getCustomTextureIndex();
        types.addAll(typeList);
        routeOptions.setCustomTextureIndex(types);

        routeOutlineOptions.setPoints(resultPoints);
        List<Integer> unselectedTypes = routeOutlineOptions.getCustomTextureIndex();
        unselectedTypes.addAll(unselectedTypeList);
        routeOutlineOptions.setCustomTextureIndex(unselectedTypes);
        // Empties the caller's list, so the caller's next segment starts with no points.
        points.clear();
    }

    /**
     * Appends a link's coordinates, skipping any equal to the last point already in the list, so a
     * link starting where the previous one ended adds no repeated point.
     */
    private static void addLinkCoords(List<LatLng> addPoints, AMapNaviLink link) {
        for (NaviLatLng naviLatLng : link.getCoords()) {
            LatLng latLng = new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude(), false);
            if (addPoints.size() == 0 || !addPoints.get(addPoints.size() - 1).equals(latLng)) {
                addPoints.add(latLng);
            }
        }
    }

    /**
     * Stores the z-index for dotted lines drawn later and applies it to each option set and
     * polyline that already exists; errors are printed, not rethrown.
     */
    public final void setZIndex2(int zIndex) {
        try {
            this.zIndex = zIndex;
            if (routeOptions != null) {
                routeOptions.zIndex(zIndex);
            }
            if (routePolyline != null) {
                routePolyline.setZIndex(zIndex);
            }
            if (routeOutlineOptions != null) {
                routeOutlineOptions.zIndex(zIndex);
            }
            if (routeOutlinePolyline != null) {
                routeOutlinePolyline.setZIndex(zIndex);
            }

            if (dottedLineFirst != null) {
                dottedLineFirst.setZIndex(zIndex);
            }
            if (dottedLineThird != null) {
                dottedLineThird.setZIndex(zIndex);
            }
            if (dottedLineSecond != null) {
                dottedLineSecond.setZIndex(zIndex);
            }
            if (dottedLineFourth != null) {
                dottedLineFourth.setZIndex(zIndex);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the ids of the polylines that exist, in the order main, outline, then dotted first,
     * third, second, fourth; the list is empty when none exist.
     */
    public final List<String> getPolylineIds() {
        ArrayList<String> list = new ArrayList<>();
        if (routePolyline != null) {
            list.add(routePolyline.getId());
        }
        if (routeOutlinePolyline != null) {
            list.add(routeOutlinePolyline.getId());
        }
        if (dottedLineFirst != null) {
            list.add(dottedLineFirst.getId());
        }
        if (dottedLineThird != null) {
            list.add(dottedLineThird.getId());
        }
        if (dottedLineSecond != null) {
            list.add(dottedLineSecond.getId());
        }
        if (dottedLineFourth != null) {
            list.add(dottedLineFourth.getId());
        }
        return list;
    }

    /**
     * Runs the subclass's removeRoute, removes both route polylines, clears the texture map and
     * destroys the limit overlay; destroyed is set last, so a failure on the way leaves it false.
     */
    public final synchronized void destroy2() {
        try {
            removeRoute();
            if (routePolyline != null) {
                routePolyline.remove();
                routePolyline = null;
            }
            if (routeOutlinePolyline != null) {
                routeOutlinePolyline.remove();
                routeOutlinePolyline = null;
            }
            if (null != textureMap) {
                textureMap.clear();
            }
            if (null != limitOverlay) {
                limitOverlay.destroy();
            }
            // With naviPath null, drawLimitInfos does nothing afterwards.
            naviPath = null;

            destroyed = true;
        } catch (Throwable e) {
            DensityUtils.logException(e);
            ErrorReporter.report(e, "RouteOverLay", "destroy()");
        }
    }


    /**
     * Appends the given points as one segment with texture 0 on the main line and 6 on the
     * outline, then pushes both option sets to the map; an empty list changes nothing. Points add
     * to what is already there, so clearPoints empties them for a fresh draw.
     */
    public final void drawRoute(List<NaviLatLng> pathPoints) {
        List<LatLng> latLngs = new ArrayList<>();
        for (NaviLatLng naviLatLng : pathPoints) {
            latLngs.add(new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude(), false));
        }
        if (latLngs.size() > 0) {
            addSegmentPoints(latLngs, 0);
            routePolyline.setOptions(routeOptions);

            routeOutlinePolyline.setOptions(routeOutlineOptions);
        }
    }

    /**
     * Builds dotted lines for two parts of the route: the leading links on either of the two named
     * roads with road class 10, and every coordinate from the car-to-foot point to the end of the
     * path. Each part gets a selected and an unselected line.
     */
    protected final void drawWalkLines(AMap amap, AMapNaviPath path) {
        try {
            NaviLatLng footPoint = path.getCarToFootPoint();
            List<NaviLatLng> innerCoords = new ArrayList<>();
            List<NaviLatLng> mainlyCoords = new ArrayList<>();
            boolean findInner = false;
            int index = -1;

            float l = -1f;
            if (null != footPoint) {
                // Distance from naviPath's start point to the foot point via
                // DensityUtils.calculateDistance; it stays -1 with no foot point, so the later
                // test against 1000 fails and no foot stretch is collected.
                l = DensityUtils.calculateDistance(naviPath.getStartPoint(), footPoint);
            }
            List<AMapNaviStep> steps = path.getSteps();

            for (int i = 0; i < steps.size(); i++) {
                List<AMapNaviLink> links = steps.get(i).getLinks();
                int size = links.size();
                for (int j = 0; j < size; j++) {
                    AMapNaviLink link = links.get(j);
                    int type = link.getRoadClass();
                    String name = link.getRoadName();
                    List<NaviLatLng> coords = link.getCoords();
                    // findInner turns true at the first link that fails this test and never
                    // resets, so only the unbroken run of such links at the start is collected.
                    if (!findInner && ("内部道路".equals(name) || "无名道路".equals(name))
                            && type == 10) {
                        innerCoords.addAll(coords);
                    } else {
                        findInner = true;
                        if (footPoint != null) {
                            int cSize = coords.size();
                            for (int z = 0; z < cSize; z++) {
                                NaviLatLng coord = coords.get(z);
                                // A coordinate matches the foot point when both latitude and
                                // longitude differ by less than 0.000005, e.g. 30.000003 against
                                // 30.000000 matches but 30.000006 does not.
                                if (l > 1000 && Math.abs(coord.getLatitude() - footPoint.getLatitude()) < 0.000005
                                        && Math.abs(coord.getLongitude() - footPoint.getLongitude()) < 0.000005) {
                                    index = z;
                                }
                                // index is never reset, so once a match is found every later
                                // coordinate of this and all following links is collected; its
                                // value serves only as a flag.
                                if (index >= 0) {
                                    mainlyCoords.add(coord);
                                }
                            }
                        }
                    }
                }
            }

            List<LatLng> innerList = new ArrayList<>();
            List<LatLng> mainlyList = new ArrayList<>();
            for (NaviLatLng inner : innerCoords) {
                innerList.add(toLatLng(inner));
            }
            for (NaviLatLng inner : mainlyCoords) {
                mainlyList.add(toLatLng(inner));
            }

            // Each stretch gets a selected line shown when displayState is 1.0 and an unselected
            // twin shown otherwise, so setDisplayState can swap them.
            if (innerList.size() > 0) {
                dottedLineFirst = amap.addPolyline(new PolylineOptions()
                        .setDottedLine(true).addAll(innerList)
                        .setCustomTexture(dottGrayTexture)
                        .width(lineWidth - 10.0f));

                dottedLineFirst.setZIndex(zIndex);
                dottedLineFirst.setVisible(displayState == 1.0f);

                dottedLineSecond = amap.addPolyline(new PolylineOptions()
                        .setDottedLine(true).addAll(innerList)
                        .setCustomTexture(dottGrayUnselectedTexture)
                        .width(lineWidth - 10.0f));

                dottedLineSecond.setZIndex(zIndex);
                dottedLineSecond.setVisible(displayState != 1.0f);
            }

            if (mainlyList.size() > 0) {
                dottedLineThird = amap.addPolyline(new PolylineOptions()
                        .setDottedLine(true).addAll(mainlyList)
                        .setCustomTexture(dottGrayTexture)
                        .width(lineWidth - 10.0f));

                dottedLineThird.setZIndex(zIndex);
                dottedLineThird.setVisible(displayState == 1.0f);

                dottedLineFourth = amap.addPolyline(new PolylineOptions()
                        .setDottedLine(true).addAll(mainlyList)
                        .setCustomTexture(dottGrayUnselectedTexture)
                        .width(lineWidth - 10.0f));

                dottedLineFourth.setZIndex(zIndex);
                dottedLineFourth.setVisible(displayState != 1.0f);
            }

        } catch (Throwable e) {
            // Failures are only printed, so dotted lines created before a failure stay on the map.
            e.printStackTrace();
        }

    }

    /**
     * A state of 1.0 redraws the limit markers and shows the main line, the route marker and
     * dotted lines first and third; any other value removes the limit markers and shows the
     * outline with dotted lines second and fourth. The state is stored so drawWalkLines can set
     * visibility on lines it creates later.
     */
    public final void setDisplayState(float state) {
        try {
            displayState = state;
            if (state == 1.0f) {
                drawLimitInfos();
            } else {
                if (null != limitOverlay) {
                    limitOverlay.removeAllMarker();
                }
            }

            if (routeMarker != null) {
                routeMarker.setVisible(state == 1.0f);
            }
            // Visibility is also stored on the options, which drawRoute and updateTrafficStatus
            // later pass whole to setOptions.
            if (routeOptions != null) {
                routeOptions.visible(state == 1.0f);
            }
            if (routePolyline != null) {
                routePolyline.setVisible(state == 1.0f);
            }
            if (routeOutlineOptions != null) {
                routeOutlineOptions.visible(state != 1.0f);
            }
            if (routeOutlinePolyline != null) {
                routeOutlinePolyline.setVisible(state != 1.0f);
            }

            if (dottedLineFirst != null) {
                dottedLineFirst.setVisible(state == 1.0f);
            }
            if (dottedLineThird != null) {
                dottedLineThird.setVisible(state == 1.0f);
            }
            if (dottedLineSecond != null) {
                dottedLineSecond.setVisible(state != 1.0f);
            }
            if (dottedLineFourth != null) {
                dottedLineFourth.setVisible(state != 1.0f);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Rebuilds the route's points link by link from naviPath, splitting them into segments
     * wherever a link's traffic status changes and texturing each by that status; the list
     * argument is only checked for being non-empty. Points are appended to what the options
     * already hold, and clearPoints empties them.
     */
    protected final synchronized void updateTrafficStatus(List<AMapTrafficStatus> trafficStatuses) {
        try {
            if (destroyed) {
                return;
            }
            if (trafficStatuses == null || trafficStatuses.size() <= 0) {
                return;
            }

            // Reset so the first link never flushes against a status left from an earlier call.
            lastTrafficStatus = -1;
            NaviLatLng footPoint = naviPath.getCarToFootPoint();
            boolean findInner = false;

            float l = -1f;

            boolean findFoot = false;

            List<LatLng> latLngs = new DistinctLatLngList<>();

            List<AMapNaviStep> steps = naviPath.getSteps();

            for (int i = 0; i < steps.size(); i++) {
                AMapNaviStep step = steps.get(i);

                List<AMapNaviLink> links = step.getLinks();
                AMapNaviLink link = step.getLinks().get(0);
                // A step whose first link has type 1 is drawn whole with ferry textures 5 and 11,
                // after flushing any pending segment of two or more points with the last status.
                if (link.getLinkType() == 1) {
                    if (latLngs.size() > 1) {
                        addSegmentPoints(latLngs, lastTrafficStatus);
                    }
                    if (link.getLinkType() != currentLinkType) {
                        // The marker sits at the step's first coordinate with a centred anchor and
                        // is kept in ferryMarkers.
                        NaviLatLng naviLatLng = step.getCoords().get(0);
                        LatLng ferryLatLng = new LatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
                        Marker ferryMarker = aMap.addMarker(new MarkerOptions()
                                .position(ferryLatLng)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                        .decodeResource(AppContextHolder.getContext(),
                                                R.drawable.amap_navi_bubble_car_ferry))));

                        ferryMarkers.add(ferryMarker);

                    }

                    List<LatLng> points = new ArrayList<>();
                    List<Integer> types = new ArrayList<>();
                    List<Integer> unselectedTypes = new ArrayList<>();
                    for (int j = 0; j < links.size(); j++) {
                        AMapNaviLink ferryLink = links.get(j);
                        for (int k = 0; k < ferryLink.getCoords().size(); k++) {
                            LatLng l1 = new LatLng(ferryLink.getCoords().get(k).getLatitude(),
                                    ferryLink.getCoords().get(k).getLongitude(), false);
                            if (points.size() == 0 || !points.get(points.size() - 1).equals(l1)) {
                                points.add(l1);
                                types.add(5);
                                // unselected part for ferry
                                unselectedTypes.add(11);
                            }
                        }
                    }
                    // These points go straight into the options, not through addSegmentPoints,
                    // with one index per point on each line.
                    routeOptions.addAll(points);

                    List<Integer> allTypes = routeOptions.getCustomTextureIndex();
                    allTypes.addAll(types);
                    routeOptions.setCustomTextureIndex(allTypes);

                    routeOutlineOptions.addAll(points);

                    List<Integer> unselectedAllTypes = routeOutlineOptions.getCustomTextureIndex();
                    unselectedAllTypes.addAll(unselectedTypes);
                    routeOutlineOptions.setCustomTextureIndex(unselectedAllTypes);

                    // Clearing the pending points and status keeps the next step from joining or
                    // flushing against the ferry stretch.
                    latLngs.clear();
                    lastTrafficStatus = -1;

                } else {
                    currentLinkType = link.getLinkType();
                    if (null != footPoint) {
                        // Same distance as in drawWalkLines: with no foot point l stays -1 and the
                        // foot check below never fires.
                        l = DensityUtils.calculateDistance(naviPath.getStartPoint(), footPoint);
                    }

                    for (int j = 0; j < links.size(); j++) {
                        AMapNaviLink aMapNaviLink = links.get(j);
                        int type = aMapNaviLink.getRoadClass();
                        String name = aMapNaviLink.getRoadName();
                        int trafficStatus = aMapNaviLink.getTrafficStatus();
                        // A status change flushes the pending points as one segment, e.g. link
                        // statuses 1, 1, 3 give a segment of the first two links with status 1,
                        // and the third link starts a new one.
                        if (latLngs.size() > 0 && lastTrafficStatus != -1 && lastTrafficStatus != trafficStatus) {
                            addSegmentPoints(latLngs, lastTrafficStatus);

                        }
                        // Leading links on either named road with road class 10 are skipped until
                        // the first other link sets findInner; drawWalkLines draws that stretch
                        // dotted.
                        if (findInner || !("内部道路".equals(name) || "无名道路".equals(name)) || type != 10) {
                            if (!findFoot) {
                                int cSize = aMapNaviLink.getCoords().size();

                                for (int z = 0; z < cSize; z++) {
                                    NaviLatLng coord = aMapNaviLink.getCoords().get(z);

                                    LatLng latLng = new LatLng(coord.getLatitude(), coord.getLongitude(), false);

                                    // At the foot point the coordinate is kept and findFoot stops
                                    // all later coordinates from being added, leaving the rest to
                                    // the dotted lines from drawWalkLines.
                                    if (footPoint != null && l > 1000) {
                                        if (Math.abs(latLng.latitude - footPoint.getLatitude()) < 0.000005
                                                && Math.abs(latLng.longitude - footPoint.getLongitude()) < 0.000005) {
                                            findFoot = true;
                                            latLngs.add(latLng);
                                            break;
                                        }
                                    }
                                    if (latLngs.size() == 0 || !latLngs.get(latLngs.size() - 1).equals(latLng)) {
                                        // Coordinates of the very last link are held back here and
                                        // added below only when that link is drawn solid.
                                        if (i != (steps.size() - 1) || (j != (links.size() - 1))) {
                                            latLngs.add(latLng);
                                        }
                                    }
                                }
                            }
                            // The status is recorded even after findFoot stops adding points, so
                            // later status changes still flush.
                            lastTrafficStatus = aMapNaviLink.getTrafficStatus();

                            if (i >= (steps.size() - 1) && (j >= (links.size() - 1))) {
                                // The last link counts as inner if either name matches or its road
                                // class is 10; its coordinates are left out when it is inner and
                                // the foot-point dotted line exists.
                                boolean isInner = ("内部道路".equals(name) || "无名道路".equals(name) || type == 10);
                                if (!isInner || dottedLineThird == null) {
                                    addLinkCoords(latLngs, aMapNaviLink);
                                }
                                // The final segment is always flushed with the last link's own
                                // status.
                                addSegmentPoints(latLngs, trafficStatus);
                            }
                            findInner = true;
                        }
                    }

                }
            }
            // Indices were added one per point, so dropping the first leaves one fewer index than
            // points on each line; on an empty list this throws, and the catch below prints it.
            routeOutlineOptions.getCustomTextureIndex().remove(0);
            routeOutlinePolyline.setOptions(routeOutlineOptions);

            routeOptions.getCustomTextureIndex().remove(0);
            routePolyline.setOptions(routeOptions);

        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties points and texture indices on both option sets and pushes them to any existing
     * polylines, so the next drawRoute or updateTrafficStatus starts from an empty route instead
     * of appending.
     */
    protected final void clearPoints() {
        if (routeOptions != null) {
            routeOptions.setPoints(new ArrayList<LatLng>());
            routeOptions.setCustomTextureIndex(new ArrayList<Integer>());
        }
        if (routePolyline != null) {
            routePolyline.setOptions(routeOptions);
        }
        if (routeOutlineOptions != null) {
            routeOutlineOptions.setPoints(new ArrayList<LatLng>());
            routeOutlineOptions.setCustomTextureIndex(new ArrayList<Integer>());
        }
        if (routeOutlinePolyline != null) {
            routeOutlinePolyline.setOptions(routeOutlineOptions);
        }
    }

    /**
     * Clears the overlay's markers and redraws limit, forbidden and incident info from naviPath,
     * each only when present; nothing happens without an overlay or after destroy2 has set
     * naviPath to null. setDisplayState calls this when switching to 1.0.
     */
    public final void drawLimitInfos() {
        try {
            if (limitOverlay != null && naviPath != null) {
                limitOverlay.removeAllMarker();
                if (naviPath.getLimitInfos() != null) {
                    limitOverlay.drawLimitInfo(naviPath.getLimitInfos());
                }
                if (naviPath.getForbiddenInfos() != null) {
                    limitOverlay.drawForbiddenInfo(naviPath.getForbiddenInfos());
                }
                if (naviPath.getTrafficIncidentInfo() != null) {
                    limitOverlay.drawIncidentInfo(naviPath.getTrafficIncidentInfo());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    /**
     * Callback receiving a single limit info or forbidden info item.
     */
    public interface RouteInfoListener {
        void onLimitInfo(AMapNaviLimitInfo limitInfo);

        void onForbiddenInfo(AMapNaviForbiddenInfo forbiddenInfo);
    }

}
