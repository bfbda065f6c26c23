/*
 * Receives callbacks from the AMap navigation core, turns its raw location, guidance, route and
 * error data into AMap navigation model objects, and forwards them to the controller's main
 * handler as numbered messages. Each core callback only queues a message for a private
 * HandlerThread through postMessage, so all conversion runs in order on that one worker thread.
 * Routing network requests go to a shared executor and come back to the worker as message 1.
 * initRoutes rebuilds the route set into pathMap and routeIds, and the selected route is kept in
 * currentPath. The latest location, guidance event and reused NaviInfo objects are cached so
 * resendNaviInfo can replay them; reset clears them, and destroy stops the worker so later
 * callbacks are dropped.
 */
package ca.ralravio.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapNaviGuide;
import com.amap.api.navi.model.AMapNaviLink;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviStep;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPath;
import com.autonavi.ae.guide.model.CalcRouteInfo;
import com.autonavi.ae.guide.model.NaviInfoEvent;
import com.autonavi.ae.guide.model.SoundInfo;
import com.autonavi.ae.pos.LocInfo;
import com.autonavi.ae.pos.LocMapPoint;
import com.autonavi.ae.pos.LocMatchInfo;
import com.autonavi.ae.route.model.NaviGuideItem;
import com.autonavi.ae.route.model.POIInfo;
import com.autonavi.ae.route.route.TravelRoute;
import com.autonavi.ae.route.route.TravelRouteLink;
import com.autonavi.ae.route.route.TravelRouteSegment;
import com.autonavi.amap.navicore.AMapNaviCoreTravelObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Build it with a controller whose context and handler are read once in the constructor, and call
 * destroy when finished to end the worker thread.
 */
public final class NaviCoreObserver
        implements AMapNaviCoreTravelObserver {

    /**
     * Route chosen by selectRoute from pathMap; null until routes arrive, after a lookup that
     * finds no key, or after destroy.
     */
    private NaviPath currentPath;

    /**
     * Controller handler that receives every converted result; it may be null, so each send is
     * guarded.
     */
    private Handler mainHandler;

    /**
     * Handler bound to handlerThread; destroy sets it to null, and postMessage checks for that so
     * callbacks after destroy are discarded.
     */
    private ObserverHandler workerHandler;

    /**
     * Reused guidance snapshot: case 6 overwrites its fields in place and posts this same object,
     * and case 3 writes the current speed into it.
     */
    private NaviInfo naviInfo;

    private InnerNaviInfo innerNaviInfo;

    /**
     * Last converted location, replayed by resendNaviInfo and cleared by reset.
     */
    private AMapNaviLocation lastLocation;

    /**
     * Last non-null guidance event; resendNaviInfo uses it only to tell whether naviInfo has been
     * filled yet.
     */
    private NaviInfoEvent lastEvent;

    private Context context;

    /**
     * Maps a route id (path index plus 12) to its built path; initRoutes clears and refills it,
     * and destroy clears it.
     */
    private Map<Integer, NaviPath> pathMap = new HashMap<>();

    /**
     * Ids of the last route set in path order, e.g. three paths give {12, 13, 14}; null before the
     * first initRoutes that finds paths.
     */
    private int[] routeIds;

    private NaviController2 core;

    private HandlerThread  handlerThread;

    /**
     * Starts the worker thread at once, so the observer owns a live thread from construction until
     * destroy; the main handler comes from the controller's poiItemCache call and is fixed here.
     */
    public NaviCoreObserver(NaviController2 naviController) {
        this.core = naviController;
        this.context = this.core.getContext();
        this.mainHandler = this.core.poiItemCache();
        this.naviInfo = new NaviInfo();
        this.innerNaviInfo = new InnerNaviInfo();
        this.handlerThread = new HandlerThread("AMapNaviCoreObserverImpl Thread");
        // A HandlerThread has a looper only after start, so start must come before getLooper on
        // the next line.
        this.handlerThread.start();
        this.workerHandler = new ObserverHandler(this.handlerThread.getLooper());
    }

    @Override
    public final boolean isPlaying() {
        // Answers from a shared static flag, not from this object's state.
        return DensityUtils.playing;
    }

    @Override
    public final void onReroute(int i) {
    }

    @Override
    public final void onLocInfoUpdate(LocInfo locInfo) {
        // Each callback hands its argument to the worker with its own code so handleMessage can
        // cast message.obj back to the matching type; the calling thread returns at once.
        this.postMessage(3, locInfo);
    }

    @Override
    public final void onNaviStop(int i) {
        // The stop value is boxed as an Integer and unboxed in case 7.
        this.postMessage(7, i);
    }

    @Override
    public final void onNewRouteError(CalcRouteInfo calcRouteInfo) {
        this.postMessage(4, calcRouteInfo);
    }

    @Override
    public final void onPlayTTS(SoundInfo soundInfo) {
        this.postMessage(5, soundInfo);
    }

    @Override
    public final void onRequestSend(boolean sync, int requestId, int timeout, byte[] data, String host, String contentType, String path,
                                    String query) {
        // Only sync requests are started; each runs a RouteRequestTask on the shared executor,
        // which posts its result back as message 1.
        if (sync) {
            ExecutorHolder.getExecutor().execute(new RouteRequestTask(timeout, requestId, data, host, path, query));
        }
    }

    @Override
    public final void onUpdateCurrentRoute(int routeId, boolean rough) {
        // Route id and flag are wrapped together because a Message carries one object; case 9
        // unpacks them.
        this.postMessage(9, new RouteSelectMessage(routeId, rough));
    }

    @Override
    public final void onUpdateGPSSignalStrength(int i) {
        this.postMessage(10, i);
    }

    @Override
    public final void onUpdateRouteData(int naviType, int calcType, int pathCount) {
        this.postMessage(8, new RouteDataMessage(naviType, calcType, pathCount));
    }

    @Override
    public final void onUpdateTravelNaviInfo(NaviInfoEvent naviInfoEvent) {
        this.postMessage(6, naviInfoEvent);
    }

    /**
     * Synchronized with destroy so a callback cannot read the handler while destroy is clearing
     * it; with a null handler the message is dropped without notice.
     */
    private synchronized void postMessage(int what, Object obj) {
        Handler handler = this.workerHandler;
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * Runs on handlerThread, so messages are handled one at a time in posting order, and the
     * cached fields, pathMap and currentPath are written here apart from reset and destroy. An
     * exception that escapes a case reaches the outer catch and is only printed.
     */
    final class ObserverHandler extends Handler {
        ObserverHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public final void handleMessage(Message message) {
            try {
                switch (message.what) {
                    // Codes 1 and 2 both carry a RouteResult from RouteRequestTask; this class
                    // posts only code 1.
                    case 1:
                    case 2:
                        try {
                            RouteResult responseData = (RouteResult) message.obj;
                            // The status is 100 when response bytes arrived and 6 when data is
                            // null, which covers both an empty response and a failed request.
                            core.travelNetworkCallback(responseData.requestId, responseData.data != null ? 100 : 6, responseData.data, responseData.extra);
                            return;
                        } catch (Throwable e) {
                            e.printStackTrace();
                            return;
                        }
                    case 3:
                        LocInfo locInfo = (LocInfo) message.obj;
                        try {
                            // Only the first match entry is read; an empty MatchInfos array
                            // throws, the catch below logs it, and no location is produced.
                            LocMatchInfo locMatchInfo = locInfo.MatchInfos[0];
                            LocMapPoint position = locMatchInfo.stPos;
                            // positions are given in 1/3600000 degree units
                            double latitude = position.lat / 3600000.0d;
                            // For example a raw lon of 432000000 gives 432000000 / 3600000 = 120.0
                            // degrees.
                            double longitude = position.lon / 3600000.0d;
                            AMapNaviLocation naviLocation = new AMapNaviLocation();
                            naviLocation.setAccuracy(locInfo.posAcc);
                            naviLocation.setAltitude(RouteIdHolder.currentAltitude());
                            naviLocation.setBearing(locMatchInfo.course);
                            naviLocation.setSpeed(locInfo.speed);
                            naviLocation.setCurStepIndex(locMatchInfo.segmCur);
                            naviLocation.setCurLinkIndex(locMatchInfo.linkCur);
                            naviLocation.setCurPointIndex(locMatchInfo.posCur);
                            // Location type is 1 when the controller's navi type is 2 and 2 for
                            // any other type; match status is 1 only for isOnGuideRoad 1 or 2, and
                            // the location type flag below is 1 only for 128.
                            naviLocation.setType(2 == core.getNaviType() ? 1 : 2);
                            naviLocation.setMatchStatus(locMatchInfo.isOnGuideRoad == 1 || locMatchInfo.isOnGuideRoad == 2 ? 1 : 0);
                            naviLocation.setCoord(new NaviLatLng(latitude, longitude));
                            // The timestamp is taken when the worker converts the message, not
                            // when the core produced the fix.
                            naviLocation.setTime(System.currentTimeMillis());
                            naviLocation.setLocationType(locMatchInfo.isOnGuideRoad == 128 ? 1 : 0);
                            // Speed is truncated to an int, e.g. 13.9 becomes 13.
                            naviInfo.setCurrentSpeed((int) locInfo.speed);
                            lastLocation = naviLocation;
                            // The location is cached and passed to RouteIdHolder before the type
                            // check, so with navi type 0 it is still recorded while nothing goes
                            // to the main handler.
                            RouteIdHolder.postLocation(naviLocation);
                            if (core.getNaviType() == 0 || mainHandler == null) {
                                return;
                            }
                            mainHandler.obtainMessage(22, naviLocation).sendToTarget();
                            return;
                        } catch (Throwable e) {
                            ErrorReporter.logError(e, "gObserver", "updateNaviInfo");
                            e.printStackTrace();
                            return;
                        }
                    case 4:
                        try {
                            CalcRouteInfo calcRouteInfo = (CalcRouteInfo) message.obj;
                            // Failure type starts at 3 for plain core states; state 10000 maps the
                            // REST info code through ErrorCodeMapper and sets type 2, while states
                            // 13 and 19 are renumbered to 19 and 20.
                            int dispatchFailureType = 3;
                            int dispatchErrorCode = calcRouteInfo.state;
                            if (dispatchErrorCode == 10000) {
                                // A non-numeric info code makes parseInt throw; the Exception
                                // catch below prints it, and no failure result or stats event is
                                // sent.
                                dispatchErrorCode = ErrorCodeMapper.mapErrorCode(Integer.parseInt(calcRouteInfo.errorInfo.infoCode));
                                dispatchFailureType = 2;
                            } else if (dispatchErrorCode == 13) {
                                dispatchErrorCode = 19;
                            } else if (dispatchErrorCode == 19) {
                                dispatchErrorCode = 20;
                            }
                            AMapCalcRouteResult calcRouteResult = new AMapCalcRouteResult();
                            calcRouteResult.setCalcRouteType(DensityUtils.toCalcRouteType(calcRouteInfo.type));
                            calcRouteResult.setErrorCode(dispatchErrorCode);
                            calcRouteResult.setErrorDescription(calcRouteInfo.stateText);
                            calcRouteResult.setErrorDetail("原始算路类型为：" + calcRouteInfo.type + "原始引擎错误码为：" + calcRouteInfo.errorCode + "开平错误码为：" + calcRouteInfo.state + "rest服务错误码" + calcRouteInfo.errorInfo.infoCode);
                            ErrorCodeMapper.reportErrorInfo(calcRouteInfo.errorInfo, dispatchErrorCode);
                            Handler handler = mainHandler;
                            if (handler != null) {
                                handler.obtainMessage(41, calcRouteResult).sendToTarget();
                                // Message 41 carries the full result and 29 only the boxed code;
                                // both are sent only when a handler exists.
                                mainHandler.obtainMessage(29, Integer.valueOf(dispatchErrorCode)).sendToTarget();
                            }
                            // A final code of 19 or 2 sets type 1 whatever branch produced it:
                            // state 13 becomes 19 and so type 1, and a mapped code 2 from state
                            // 10000 also ends as type 1.
                            if (19 == dispatchErrorCode || 2 == dispatchErrorCode) {
                                dispatchFailureType = 1;
                            }
                            JSONObject params = new JSONObject();
                            // "0" marks a failed calculation in the stats event; the success path
                            // in case 8 sends "1".
                            params.put("amap_navi_calculation", "0");
                            params.put("amap_navi_calculation_fail_type", String.valueOf(dispatchFailureType));
                            params.put("amap_navi_calculation_fail_code", String.valueOf(dispatchErrorCode));
                            // Mode 2 is reported as "1", any other mode as "2".
                            params.put("amap_navi_type", calcRouteInfo.mode == 2 ? "1" : "2");
                            StatsEvent statsEvent = new StatsEvent(context, "navi", "7.5.0", "O006");
                            statsEvent.setParams(params.toString());
                            // The statistics event is uploaded even when there is no main handler.
                            StatsUploader.upload(statsEvent, context);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 5:
                        SoundInfo soundInfo = (SoundInfo) message.obj;
                        try {
                            // Stream type is 1 for ordinary prompts and 4 only for sound type
                            // -200; it travels in arg1 of message 17 with the text as obj.
                            int streamType = 1;
                            if (soundInfo.type == -200) {
                                streamType = 4;
                            }
                            if (mainHandler != null) {
                                mainHandler.obtainMessage(17, streamType, 0, soundInfo.text).sendToTarget();
                                return;
                            }
                            return;
                        } catch (Throwable e) {
                            ErrorReporter.logError(e, "gObserver", "onPlayTTS");
                            e.printStackTrace();
                            return;
                        }
                    case 6:
                        NaviInfoEvent naviInfoEvent = (NaviInfoEvent) message.obj;
                        // A null event is dropped before the try, so lastEvent keeps its previous
                        // value.
                        if (naviInfoEvent == null) {
                            return;
                        }
                        try {
                            lastEvent = naviInfoEvent;
                            NaviCoreObserver.this.naviInfo.pathID = naviInfoEvent.pathID;
                            // The core's type is shifted by one, e.g. type 0 is stored as navi
                            // type 1.
                            NaviCoreObserver.this.naviInfo.setNaviType(naviInfoEvent.type + 1);
                            NaviCoreObserver.this.naviInfo.setCurrentRoadName(naviInfoEvent.curRoadName);
                            NaviCoreObserver.this.naviInfo.setNextRoadName(naviInfoEvent.nextRoadName);
                            NaviCoreObserver.this.naviInfo.setPathRetainDistance(naviInfoEvent.routeRemainDist);
                            NaviCoreObserver.this.naviInfo.setPathRetainTime(naviInfoEvent.routeRemainTime);
                            NaviCoreObserver.this.naviInfo.setCurStepRetainDistance(naviInfoEvent.segmentRemainDist);
                            NaviCoreObserver.this.naviInfo.setCurStepRetainTime(naviInfoEvent.segmentRemainTime);
                            NaviCoreObserver.this.naviInfo.setCurStep(naviInfoEvent.curSegIdx);
                            NaviCoreObserver.this.naviInfo.setCurLink(naviInfoEvent.curLinkIdx);
                            NaviCoreObserver.this.naviInfo.setCurPoint(naviInfoEvent.curPointIdx);
                            NaviCoreObserver.this.naviInfo.m_Split = naviInfoEvent.split;
                            NaviCoreObserver.this.naviInfo.setIconType(naviInfoEvent.maneuverID);
                            // innerNaviInfo is refreshed from the just-updated naviInfo, so the
                            // two describe the same event when posted together.
                            NaviCoreObserver.this.innerNaviInfo.setInnerNaviInfo(NaviCoreObserver.this.naviInfo);
                            if (NaviCoreObserver.this.mainHandler != null) {
                                // The posted objects are the fields themselves, not new instances,
                                // and the next event rewrites the same naviInfo.
                                NaviCoreObserver.this.mainHandler.obtainMessage(1, NaviCoreObserver.this.naviInfo).sendToTarget();
                                NaviCoreObserver.this.mainHandler.obtainMessage(27, NaviCoreObserver.this.innerNaviInfo).sendToTarget();
                                return;
                            }
                            return;
                        } catch (Throwable e) {
                            ErrorReporter.logError(e, "MyGuideObserver", "onUpdateNaviInfo");
                            e.printStackTrace();
                            return;
                        }
                    case 7:
                        // Unboxed before the try, so a failure here skips the local catch and
                        // reaches only the outer one.
                        int num = (Integer) message.obj;
                        try {
                            if (core != null) {
                                // The controller's route id is cleared before the main handler is
                                // told.
                                core.resetRouteId();
                            }
                            Handler handler = mainHandler;
                            if (handler != null) {
                                // The stop value is sent plus one, e.g. a core value of 0 arrives
                                // as 1.
                                handler.obtainMessage(9, Integer.valueOf(num + 1)).sendToTarget();
                                return;
                            }
                            return;
                        } catch (Throwable e) {
                            ErrorReporter.logError(e, "gObserver", "onNaviStop");
                            e.printStackTrace();
                            return;
                        }
                    case 8:
                        RouteDataMessage dataMessage = (RouteDataMessage) message.obj;
                        try {
                            // Paths are rebuilt first so that routeIds, attached to the result
                            // below, reflect the new set; if initRoutes returned early, routeIds
                            // still holds the previous set or null.
                            initRoutes(dataMessage.routeType, dataMessage.pathCount);
                            AMapCalcRouteResult calcRouteResult = new AMapCalcRouteResult();
                            calcRouteResult.setCalcRouteType(DensityUtils.toCalcRouteType(dataMessage.calcType));
                            calcRouteResult.setRouteid(routeIds);
                            Handler handler = mainHandler;
                            if (handler != null) {
                                handler.obtainMessage(28, routeIds).sendToTarget();
                                mainHandler.obtainMessage(40, calcRouteResult).sendToTarget();
                            }
                            StatsEvent statsEvent = new StatsEvent(context, "navi", "7.5.0", "O006");
                            JSONObject params = new JSONObject();
                            params.put("amap_navi_calculation", "1");
                            // Route type 3 is reported as "1", others as "2".
                            params.put("amap_navi_type", dataMessage.routeType == 3 ? "1" : "2");
                            statsEvent.setParams(params.toString());
                            StatsUploader.upload(statsEvent, context);
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return;
                        }
                    case 9:
                        RouteSelectMessage selectMessage = (RouteSelectMessage) message.obj;
                        try {
                            // The core's route id is passed as a path index; selectRoute adds the
                            // 12 offset itself.
                            selectRoute(selectMessage.routeId);
                            Handler handler = mainHandler;
                            if (handler != null) {
                                handler.obtainMessage(43, Integer.valueOf(selectMessage.routeId)).sendToTarget();
                                // Message 61 follows 43 only when the core flagged the update, and
                                // neither is sent without a main handler.
                                if (selectMessage.needsRefresh) {
                                    mainHandler.obtainMessage(61).sendToTarget();
                                    return;
                                }
                                return;
                            }
                            return;
                        } catch (Throwable e) {
                            ErrorReporter.logError(e, "MyRouteObserver", "onSelectRouteId");
                            e.printStackTrace();
                            return;
                        }
                    case 10:
                        // Signal value 1 enables multi-path on the controller and sends false with
                        // message 36; value 2 disables it and sends true; any other value disables
                        // it and sends false.
                        int intValue = (Integer) message.obj;
                        if (core != null) {
                            core.setMultiPathEnabled(intValue == 1);
                        }
                        Handler signalHandler = mainHandler;
                        if (signalHandler != null) {
                            signalHandler.obtainMessage(36, Boolean.valueOf(intValue == 2)).sendToTarget();
                            return;
                        }
                        return;
                    default:
                        return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds every path of the given navi type from the core's TravelRoute data, replaces
     * pathMap and routeIds, then selects the path whose index equals routeCount. It is
     * synchronized and, in this class, called only from case 8 on the worker thread.
     */
    private synchronized void initRoutes(int naviType, int routeCount) {
        try {
            if (core == null) {
                return;
            }
            int pathCount = core.getTravelPathCount(naviType);
            // With no paths it returns before clearing, so the previous map, ids and current path
            // stay in place.
            if (pathCount <= 0) {
                return;
            }
            pathMap.clear();
            routeIds = new int[pathCount];
            for (int i = 0; i < pathCount; i++) {
                NaviPath naviPath = new NaviPath();
                // Each path has its own try, so a failure while reading one route is logged and
                // the partly filled NaviPath is still stored under its id, keeping pathMap and
                // routeIds at pathCount entries.
                try {
                    TravelRoute route = core.getTravelRoute(naviType, i);
                    // A null route likewise leaves an empty NaviPath for that index.
                    if (route != null) {
                        POIInfo startInfo = route.getStartInfo();
                        naviPath.setStartPoint(new NaviLatLng(startInfo.latitude, startInfo.longitude));
                        POIInfo endInfo = route.getEndInfo();
                        naviPath.setEndPoint(new NaviLatLng(endInfo.latitude, endInfo.longitude));
                        naviPath.setPathId(route.getPathID());
                        naviPath.setAllLength(route.getLength());
                        naviPath.setAllTime(route.getTravelTime());
                        naviPath.setStepsCount(route.getSegmentCount());
                        naviPath.setRouteType(naviType);
                        naviPath.setLabels(route.getPathText());
                        naviPath.setTrafficIncident(route.getRouteIncident());
                        List<AMapNaviStep> steps = new ArrayList<>();
                        List<NaviLatLng> lights = new ArrayList<>();
                        List<NaviLatLng> coords = new ArrayList<>();
                        int segmentCount = route.getSegmentCount();
                        // Extremes start at opposite sentinels so the first link point sets all
                        // four; a route with no link points keeps the sentinels in its max and min
                        // coordinates and bounds.
                        double maxLat = -Double.MAX_VALUE;
                        double maxLon = -Double.MAX_VALUE;
                        double minLat = Double.MAX_VALUE;
                        double minLon = Double.MAX_VALUE;
                        // Running index into the path-wide coords list, carried across segments so
                        // each step's start and end refer to positions in coords.
                        int pointIndex = 0;
                        for (int s = 0; s < segmentCount; s++) {
                            TravelRouteSegment segment = route.getSegment(s);
                            AMapNaviStep step = new AMapNaviStep();
                            step.setTime(segment.getTravelTime());
                            step.setIconType(segment.getManeuverIconID());
                            step.setLength(segment.getLength());
                            step.setStartIndex(pointIndex);
                            double[] points = segment.getPoints();
                            List<NaviLatLng> stepCoords = new ArrayList<>();
                            // A null points array adds no coordinates; the loop bound of length -
                            // 1 drops a trailing unpaired value, e.g. five values give two points.
                            if (points != null) {
                                // points are stored as longitude, latitude pairs
                                for (int p = 0; p < points.length - 1; p += 2) {
                                    double lat = points[p + 1];
                                    double lon = points[p];
                                    stepCoords.add(new NaviLatLng(lat, lon));
                                    pointIndex++;
                                }
                            }
                            // The end index is inclusive: a first segment with six values yields
                            // points 0 to 2, and the next segment starts at 3; a segment without
                            // points ends one before its own start.
                            step.setEndIndex(pointIndex - 1);
                            step.setCoords(stepCoords);
                            coords.addAll(stepCoords);
                            int linkCount = segment.getLinkCount();
                            List<AMapNaviLink> links = new ArrayList<>();
                            for (int k = 0; k < linkCount; k++) {
                                TravelRouteLink link = segment.getLink(k);
                                AMapNaviLink aMapNaviLink = new AMapNaviLink();
                                aMapNaviLink.setTime(link.getTravelTime());
                                aMapNaviLink.setRoadClass(link.getRoadClass());
                                aMapNaviLink.setRoadName(link.getRoadName());
                                aMapNaviLink.setOwnership(link.getOwnership());
                                aMapNaviLink.setRoadType(link.getRoadType());
                                aMapNaviLink.setTrafficLights(link.hasTrafficLight());
                                aMapNaviLink.setLength(link.getLength());
                                double[] linkPoints = link.getPoints();
                                // A light sits at the link's last point, read from the final two
                                // values in longitude, latitude order; a null linkPoints array
                                // throws here and sends this path into its catch.
                                if (link.hasTrafficLight() && linkPoints.length > 1) {
                                    lights.add(new NaviLatLng(linkPoints[linkPoints.length - 1], linkPoints[linkPoints.length - 2]));
                                }
                                List<NaviLatLng> linkCoords = new ArrayList<>();
                                // Only link points, not segment points, feed the bounding box.
                                for (int q = 0; q < linkPoints.length - 1; q += 2) {
                                    double lat = linkPoints[q + 1];
                                    double lon = linkPoints[q];
                                    linkCoords.add(new NaviLatLng(lat, lon));
                                    if (maxLat < lat) {
                                        maxLat = lat;
                                    }
                                    if (maxLon < lon) {
                                        maxLon = lon;
                                    }
                                    if (minLat > lat) {
                                        minLat = lat;
                                    }
                                    if (minLon > lon) {
                                        minLon = lon;
                                    }
                                }
                                aMapNaviLink.setCoords(linkCoords);
                                links.add(aMapNaviLink);
                            }
                            step.setLinks(links);
                            // The count is derived from the links just set on the step, so
                            // setLinks must come first.
                            step.setTrafficLightCount(step.getTrafficLightNumber());
                            steps.add(step);
                        }
                        naviPath.setLightList(lights);
                        naviPath.setListStep(steps);
                        naviPath.setList(coords);
                        naviPath.setMaxCoordForPath(new NaviLatLng(maxLat, maxLon));
                        naviPath.setMinCoordForPath(new NaviLatLng(minLat, minLon));
                        // Center and bounds come from the same extremes as the max and min
                        // coordinates.
                        naviPath.setCenter(DensityUtils.computeCenter(minLat, minLon, maxLat, maxLon));
                        naviPath.setBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)));
                        List<AMapNaviGuide> guides = new ArrayList<>();
                        // The guide list takes the path index first and the navi type second, the
                        // reverse of getTravelRoute.
                        for (NaviGuideItem naviGuideItem : core.getTravelNaviGuideList(i, naviType)) {
                            guides.add(new AMapNaviGuide(naviGuideItem));
                        }
                        naviPath.setGuideList(guides);
                        naviPath.setGuideGroups(route.getGuideGroups());
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    ErrorReporter.logError(e, "rObserver", "initNaviPath1");
                }
                // route ids are the path index offset by 12
                routeIds[i] = i + 12;
                pathMap.put(routeIds[i], naviPath);
            }
            // routeCount is used as a path index, so selection happens only when it is below
            // pathCount; otherwise currentPath keeps its previous value.
            selectRoute(routeCount);
        } catch (Throwable e) {
            ErrorReporter.logError(e, "MyRouteObserver", "initNaviPath");
            e.printStackTrace();
        }
    }

    /**
     * Treats routeId as a zero-based path index: with three paths, index 2 selects key 14, and 3
     * or more returns with no change. A negative index passes the size check and finds no key, so
     * currentPath becomes null.
     */
    private void selectRoute(int routeId) {
        Map<Integer, NaviPath> map = pathMap;
        if (map == null || map.size() <= routeId) {
            return;
        }
        currentPath = pathMap.get(routeId + 12);
    }

    /**
     * Returns the live array, not a copy.
     */
    public final int[] getRouteIds() {
        return routeIds;
    }

    /**
     * Replays the cached location as message 22 and, once any guidance event has arrived, naviInfo
     * and innerNaviInfo as messages 1 and 27, as cases 3 and 6 send them; after reset neither
     * cache is set and nothing is sent.
     */
    public final void resendNaviInfo() {
        Handler handler = mainHandler;
        if (handler == null) {
            return;
        }
        AMapNaviLocation aMapNaviLocation = lastLocation;
        if (aMapNaviLocation != null) {
            handler.obtainMessage(22, aMapNaviLocation).sendToTarget();
        }
        if (lastEvent != null) {
            mainHandler.obtainMessage(1, naviInfo).sendToTarget();
            mainHandler.obtainMessage(27, innerNaviInfo).sendToTarget();
        }
    }

    public final NaviPath getCurrentPath() {
        return currentPath;
    }

    public final List<AMapNaviGuide> getGuideList() {
        try {
            NaviPath naviPath = this.currentPath;
            if (naviPath != null) {
                return naviPath.getGuideList();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.logError(e, "AMapNaviCoreTravelObserver", "getNaviGuideList");
        }
        return null;
    }

    /**
     * Not synchronized with the worker; new instances replace the shared guidance objects, so
     * objects already posted keep their old contents while the next event fills the new ones.
     */
    public final void reset() {
        this.lastLocation = null;
        this.lastEvent = null;
        this.naviInfo = new NaviInfo();
        this.innerNaviInfo = new InnerNaviInfo();
    }

    /**
     * Returns the live map, which initRoutes clears and refills.
     */
    public final Map<Integer, NaviPath> getPathMap() {
        return pathMap;
    }

    /**
     * Clears routes, removes queued messages and nulls the handler under the same lock as
     * postMessage, then ends the looper, using quitSafely on API 18 and later and quit before.
     * Only the constructor creates the thread, so the observer cannot be restarted.
     */
    public final synchronized void destroy() {
        try {
            this.pathMap.clear();
            this.currentPath = null;
            if (this.workerHandler != null) {
                this.workerHandler.removeCallbacksAndMessages(null);
                this.workerHandler = null;
            }
            if (this.handlerThread != null) {
                if (Build.VERSION.SDK_INT >= 18) {
                    this.handlerThread.quitSafely();
                } else {
                    this.handlerThread.quit();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final AMapNaviLocation getLastLocation() {
        return lastLocation;
    }

    public final NaviInfo getNaviInfo() {
        return naviInfo;
    }

    /**
     * Carries the onUpdateCurrentRoute arguments to case 9; needsRefresh holds the core's rough
     * flag.
     */
    private final class RouteSelectMessage {
        boolean needsRefresh;
        int routeId;

        public RouteSelectMessage(int routeId, boolean needsRefresh) {
            this.routeId = routeId;
            this.needsRefresh = needsRefresh;
        }
    }

    /**
     * Carries the onUpdateRouteData arguments to case 8; routeType receives the naviType value.
     */
    private final class RouteDataMessage {
        int calcType;
        int pathCount;
        int routeType;

        public RouteDataMessage(int routeType, int calcType, int pathCount) {
            this.routeType = routeType;
            this.calcType = calcType;
            this.pathCount = pathCount;
        }
    }

    /**
     * Sends one routing request away from the calling thread and posts one message 1 per run, with
     * response data on success and nulls on any throwable, unless destroy has already run.
     */
    final class RouteRequestTask implements Runnable {
        byte[] data;
        String host;
        String path;
        String query;
        int requestId;
        int requestType;

        RouteRequestTask(int requestType, int requestId, byte[] data, String host, String path, String query) {
            this.requestType = requestType;
            this.requestId = requestId;
            this.data = data;
            this.host = host;
            this.path = path;
            this.query = query;
        }

        @Override // java.lang.Runnable
        public final void run() {
            try {
                RouteResponse response = RouteClient.sendRequest(context, this.query, this.data, this.host, this.path);
                byte[] data = response != null ? response.data : null;
                String rtstat = RouteClient.toText(response);
                postMessage(1, new RouteResult(this.requestId, data, rtstat, null));
            } catch (Throwable e) {
                e.printStackTrace();
                ErrorReporter.logError(e, "rObserver", "RouteTask run");
                // Null data makes case 1 report status 6 for this request id.
                postMessage(1, new RouteResult(this.requestId, null, null, null));
            }
        }
    }
}
