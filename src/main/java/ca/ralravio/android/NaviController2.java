/*
 * Drives one native navigation engine for drive and travel routing: it sets the engine up, works
 * out routes, chooses one, and starts or stops guidance. Calls that take POI ids record the
 * request in fields, then run a pool task. The task looks up any uncached ids in one batch search,
 * builds engine POI records and calls the engine only if the request is still the latest one.
 * Errors reach the UI handler as messages, and route results reach the observers registered with
 * the engine. naviType decides whether calls go to the drive API or the travel API, and the
 * instance lives from getInstance until destroy.
 */
package ca.ralravio.android;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.enums.AMapNaviOnlineCarHailingType;
import com.amap.api.navi.enums.TravelStrategy;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapCarInfo;
import com.amap.api.navi.model.AMapNaviGuide;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviPath;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.navi.model.NaviPath;
import com.amap.api.navi.model.NaviPoi;
import com.amap.api.navi.services.search.model.LatLonPoint;
import com.amap.api.navi.services.search.model.PoiItem;
import com.autonavi.ae.guide.model.SoundInfo;
import com.autonavi.ae.pos.LocationInfo;
import com.autonavi.ae.route.model.NaviGuideItem;
import com.autonavi.ae.route.route.Route;
import com.autonavi.ae.route.route.TravelRoute;
import com.autonavi.amap.navicore.AMapNaviCoreManager;
import com.autonavi.amap.navicore.CorePoiInfo;
import com.autonavi.amap.navicore.InitConfig;
import com.autonavi.amap.navicore.eyrie.EyrieControl;
import com.autonavi.base.ae.gmap.GLMapEngine;
import com.autonavi.base.amap.mapcore.AeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class NaviController2 extends NaviBase {
	
	/**
	 * Stays null if the constructor throws before it is assigned, which is why nearly every method
	 * checks it first.
	 */
	private AMapNaviCoreManager coreManager;
	private DriveNavi driveNavi;
	private  RideNavi rideNavi;
	private EventHandler eventHandler;

	/**
	 * 0 routes calls to the drive API. In selectRoute and startNavi, 2 maps to travel type 2 and 1
	 * maps to travel type 3. reCalculateTravelRoute sends every value other than 2 to type 3.
	 */
	private int naviType = 0;
	private Context appContext;

	/**
	 * -1 means no route is active. startNavi sets it to the started id and startAimlessMode sets
	 * it to 3. stopNavi, stopAimlessMode and resetRouteId put it back to -1.
	 */
	private int chosenRouteId = -1;
	/**
	 * Supplies bearings to resolveBearing, and startNavi notifies it of car-network changes. It is
	 * only set through setTrafficListener.
	 */
	private TrafficListener trafficListener = null;
	private boolean multiPathEnabled = false;
	/**
	 * Time in milliseconds of the last traffic refresh. Only setLastTrafficUpdate writes it, and
	 * updateTrafficStatus reads it to throttle refreshes.
	 */
	private long lastTrafficUpdate = 0;
	private AMapCarInfo carInfo = null;
	/**
	 * These five fields hold the arguments of the most recent request. Each background task
	 * compares its own arguments to them by reference and drops its result if a newer request has
	 * replaced them.
	 */
	private NaviPoi lastStartPoi = null;
	private NaviPoi lastEndPoi = null;
	private List<NaviPoi> wayPois = null;
	private int routeStrategy = 0;
	private byte[] pushData = null;
	private TravelNavi travelNavi;
	/**
	 * Keys are upper-case POI ids. batchSearchPoi fills it, the start, end and way-point lookups
	 * read it, and destroy clears it.
	 */
	private Map<String, PoiItem> poiItemCache = new HashMap<String, PoiItem>();

	
	/**
	 * Created by getInstance and set back to null by destroy, so the next getInstance after
	 * destroy builds a fresh controller.
	 */
	private static NaviController2 instance = null;

	/**
	 * Sets up the engine from the application context. The device id falls back from the primary
	 * source to the fallback source, then to a fixed string when both are empty. It builds
	 * InitConfig from resource parameters and three work folders, creates the three navi helpers
	 * and the event handler, and registers the observers before init. It then applies default
	 * switches: logging off, TMC and traffic TTS on, emulator speed 60. It uploads a stats event
	 * whose payload carries "1" or "0" for init success and posts handler message 32 or 34 after
	 * 150 ms. Any Throwable is reported and leaves later fields unset.
	 */
	private NaviController2(Context context)
	{
		super(context);
		try {
			appContext = context.getApplicationContext();

			String deviceID = DeviceIds.getDeviceId(appContext);
			if (TextUtils.isEmpty(deviceID)) {
				deviceID = DeviceIds.getFallbackId(appContext);
			}
			if (TextUtils.isEmpty(deviceID)) {
				deviceID = "00000000";
			}

			String mNaviPath = getWorkPath("navipath");
			String mCachePath = getWorkPath("cache");
			String mResPath = getWorkPath("res");

			GLMapEngine.InitParam param = AeUtil.initResource(appContext);

			InitConfig initConfig = new InitConfig();
			initConfig.rootPath = param.mRootPath;
			initConfig.configFilePath = "/sdcard/amap/GNaviConfig.xml";
			initConfig.configFileContent = param.mConfigContent;
			initConfig.dataFilePath = param.mOfflineDataPath;
			initConfig.p3dCrossPath = param.mP3dCrossPath;

			initConfig.deviceID = deviceID;
			initConfig.userCode = "<USER_CODE>";
			initConfig.password = "<PASSWORD>";
			initConfig.userBatch = "0";

			initConfig.naviPath = mNaviPath;
			initConfig.cachePath = mCachePath;
			initConfig.resPath = mResPath;

			initConfig.appKey = AppKeys.getAppKey(appContext);
			initConfig.motorUserCode = "<MOTOR_USER_CODE>";
			initConfig.motorPassword = "<MOTOR_PASSWORD>";
			
			coreManager = new AMapNaviCoreManager(appContext);

			rideNavi = new RideNavi(this);
			driveNavi = new DriveNavi(this);
			eventHandler = new EventHandler(appContext, this, rideNavi, driveNavi);
			travelNavi = new TravelNavi(this);
			coreManager.setCoreObserver(eventHandler);
			coreManager.setTravelObserver(travelNavi);
			boolean initSuccess = coreManager.init(initConfig);
			coreManager.setLogSwitch(false, false, 0);
			coreManager.setTMCEnable(true);		
			coreManager.setTTSTrafficRadioIsOpen(true);
			coreManager.setEmulatorNaviSpeed(60);
			StatsEvent event = new StatsEvent(appContext, "navi", "7.5.0", "O005");
			JSONObject json = new JSONObject();
			json.put("amap_navi_load", initSuccess ? "1" : "0");
			json.put("amap_navi_type", "0");
			event.setPayload(json.toString());
			StatsUploader.upload(event, appContext);
			if (uiHandler != null) {
				uiHandler.sendEmptyMessageDelayed(initSuccess ? 32 : 34, 150);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "constructor");
		}
	}

	/**
	 * Synchronized on the class, like the block in destroy, so creation and teardown never
	 * interleave. The context is used only on the first call; later contexts are ignored while an
	 * instance exists.
	 */
	public static synchronized NaviController2 getInstance(Context context)
	{
		if (instance == null) {
			instance = new NaviController2(context);
		}
		return instance;
	}


	/**
	 * Cache keys are upper-case POI ids.
	 */
	private static String toUpperPoiId(String poiId) {
		// Empty or null ids give null, so they never match a cache entry. Locale.ENGLISH keeps the
		// upper-casing the same whatever the device locale is.
		if (TextUtils.isEmpty(poiId)) {
			return null;
		}
		return poiId.toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Posts two messages: 29 carrying only the error code, then 41 carrying the full result.
	 * Nothing is sent when there is no handler, and a failure while posting is reported rather
	 * than thrown.
	 */
	private void notifyRouteError(AMapCalcRouteResult result) {
		try {
			if (uiHandler != null) {
				uiHandler.obtainMessage(29, result.getErrorCode()).sendToTarget();
				uiHandler.obtainMessage(41, result).sendToTarget();
			}
		} catch (Throwable e) {
			ErrorReporter.get(e, "A8C", "callbackErrorCode");
		}
	}

	/**
	 * Shared path for drive requests that take POIs. It stores the arguments as the latest
	 * request, then on a pool thread resolves POI ids, picks the start bearing and either
	 * calculates a route or pushes supplied route data. noStart allows a missing start: the engine
	 * then gets a null start and no angle. Without noStart, a missing start is reported as error 3
	 * and a missing end is always reported as error 6. A search error found earlier takes
	 * precedence over these default codes.
	 */
	private void calculateRouteInternal(
			final NaviPoi startPoi,
			final NaviPoi endPoi,
			final List<NaviPoi> wayPoiList,
			final int strategy,
			final byte[] data,
			final boolean noStart) {
		lastStartPoi = startPoi;
		lastEndPoi = endPoi;
		this.wayPois = wayPoiList;
		routeStrategy = strategy;
		pushData = data;
		// The work runs off the caller's thread because batchSearchPoi does a blocking network
		// search. The public callers therefore return before any result exists.
		ThreadPools.getExecutor().execute(new Runnable() {
			@Override
			public final void run() {
				try {
					// Returns null when every id is cached or there are no ids. Otherwise it
					// returns the search outcome, which is null on success and an error result on
					// failure.
					AMapCalcRouteResult missingPoiError = NaviController2.this.fetchMissingPois(startPoi, endPoi, wayPoiList);
					PoiItem endPoiItem = NaviController2.this.getEndPoiItem(endPoi);
					if (endPoiItem == null) {
						if (missingPoiError == null) {
							missingPoiError = new AMapCalcRouteResult(6);
							missingPoiError.setErrorDescription("终点错误");
						}
						NaviController2.this.notifyRouteError(missingPoiError);
						return;
					}
					PoiItem startPoiItem = NaviController2.this.getStartPoiItem(startPoi);
					float bearing;
					// The start POI's coordinate is passed so resolveBearing can look up a bearing
					// when the caller gave none.
					if (startPoiItem != null) {
						bearing = NaviController2.this.resolveBearing(new NaviLatLng(startPoiItem.getLatLonPoint().getLatitude(), startPoiItem.getLatLonPoint().getLongitude()), startPoi.getDirection());
					} else {
						if (!noStart) {
							if (missingPoiError == null) {
								missingPoiError = new AMapCalcRouteResult(3);
								missingPoiError.setErrorDescription("起点错误");
							}
							NaviController2.this.notifyRouteError(missingPoiError);
							return;
						}
						// The sentinel angle makes the POI builders leave startAngle unset.
						bearing = 0.1111f;
					}
					List<PoiItem> wayPoiItems = NaviController2.this.getWayPoiItems(wayPoiList);
					// Only the latest request is calculated.
					if (NaviController2.this.lastStartPoi == startPoi && NaviController2.this.wayPois == wayPoiList && NaviController2.this.lastEndPoi == endPoi && NaviController2.this.routeStrategy == strategy) {
						// The pushed data must also be the same array object. Null data means a
						// normal calculation, while a non-null array is handed to the engine as a
						// ready route.
						if (NaviController2.this.pushData == data) {
							if (data == null) {
								NaviController2.this.calculateDriveRouteInternal(startPoiItem, endPoiItem, wayPoiItems, strategy, bearing);
							} else {
								NaviController2.this.pushDriveRoute(startPoiItem, endPoiItem, wayPoiItems, strategy, bearing, data);
							}
						}
					}
				} catch (Throwable th) {
					// Any failure inside the task, including one thrown by the engine, turns into
					// error 19 so the UI still gets a reply.
					DensityUtils.logError(th);
					ErrorReporter.get(th, "A8C", "searchPoiIdInfoAndCalculateDriveRoute");
					AMapCalcRouteResult result = new AMapCalcRouteResult(19);
					result.setErrorDescription("引擎返回失败");
					NaviController2.this.notifyRouteError(result);
				}
			}
		});
	}


	/**
	 * Collects ids from the start, the end and each way point that are non-empty and not yet
	 * cached, then searches for them all in one batch. The ids are sent in their original case,
	 * and the cache check uses the upper-case form.
	 */
	private AMapCalcRouteResult fetchMissingPois(NaviPoi naviPoi, NaviPoi naviPoi2, List<NaviPoi> list) {
		List<String> arrayList = new ArrayList();
		if (!(naviPoi == null || TextUtils.isEmpty(naviPoi.getPoiId()) || poiItemCache.get(toUpperPoiId(naviPoi.getPoiId())) != null)) {
			arrayList.add(naviPoi.getPoiId());
		}
		if (!(naviPoi2 == null || TextUtils.isEmpty(naviPoi2.getPoiId()) || poiItemCache.get(toUpperPoiId(naviPoi2.getPoiId())) != null)) {
			arrayList.add(naviPoi2.getPoiId());
		}
		// Null entries and entries without ids are skipped, so a list of coordinate-only way
		// points causes no search.
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				NaviPoi naviPoi3 = (NaviPoi) list.get(i);
				if (!(naviPoi3 == null || TextUtils.isEmpty(naviPoi3.getPoiId()) || poiItemCache.get(toUpperPoiId(naviPoi3.getPoiId())) != null)) {
					arrayList.add(naviPoi3.getPoiId());
				}
			}
		}
		return arrayList.size() > 0 ? batchSearchPoi(arrayList) : null;
	}


	// An angle of 0.1111f means that no start angle is given.
	private static CorePoiInfo toCorePoi(NaviLatLng naviLatLng, float f) {
		// A null coordinate gives a null record, which the engine receives as "no point".
		if (naviLatLng == null) {
			return null;
		}
		CorePoiInfo corePoiInfo = new CorePoiInfo();
		try {
			// Both the location and the entrance are set to the same coordinate because a bare
			// coordinate has no separate entrance. Each gets its own NaviLatLng.
			corePoiInfo.locPoint = new NaviLatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
			corePoiInfo.enterLocPoint = new NaviLatLng(naviLatLng.getLatitude(), naviLatLng.getLongitude());
			// Exact float comparison against the same literal the callers pass. Any other value,
			// including 0, is used as the angle.
			if (f != 0.1111f) {
				corePoiInfo.startAngle = f;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return corePoiInfo;
	}

	/**
	 * Copies the id, location, entrance, type code, parent id and title into the engine record.
	 * The location and entrance are set only when the item has them.
	 */
	private static CorePoiInfo toCorePoiFromItem(PoiItem poiItem, float f) {
		if (poiItem == null) {
			return null;
		}
		CorePoiInfo corePoiInfo = new CorePoiInfo();
		try {
			corePoiInfo.mid = poiItem.getPoiId();
			if (poiItem.getLatLonPoint() != null) {
				corePoiInfo.locPoint = new NaviLatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
			}
			if (poiItem.getEnter() != null) {
				corePoiInfo.enterLocPoint = new NaviLatLng(poiItem.getEnter().getLatitude(), poiItem.getEnter().getLongitude());
			}
			corePoiInfo.typeCode = poiItem.getTypeCode();
			corePoiInfo.parentID = poiItem.getParentid();
			corePoiInfo.name = poiItem.getTitle();
			if (f != 0.1111f) {
				corePoiInfo.startAngle = f;
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		return corePoiInfo;
	}

	/**
	 * Returns <workdir>/AmapSdk/<name> and creates the folder if it is missing. It returns an
	 * empty string when the work directory is missing or anything throws, so the engine may
	 * receive empty paths.
	 */
	private String getWorkPath(String name) {
		try {
			File workDir = DensityUtils.getWorkDir(appContext);
			if (workDir != null && workDir.exists()) {
				String sdkPath = DensityUtils.getWorkDir(appContext).getAbsolutePath() + "/AmapSdk";
				String path = sdkPath + "/" + name;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				return dir.getAbsolutePath();
			}
			return "";
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "getWorkPath");
			return "";
		}
	}

	/**
	 * A caller angle other than the sentinel is returned unchanged, for example 45 gives 45.
	 * Otherwise it asks the traffic listener for a bearing at the point, or at the last stored
	 * location when the point is invalid. If the listener also gives the sentinel and the device
	 * is less than 100 m from that point, the device's own bearing is used. Any throwable returns
	 * whatever f holds at that moment.
	 */
	private float resolveBearing(NaviLatLng naviLatLng, float f) {
		if (f != 0.1111f) {
			return f;
		}
		try {
			// The drive helper supplies the location in drive mode, and the travel helper supplies
			// it in every other mode.
			AMapNaviLocation currentLocation = naviType == 0 ? driveNavi.getLocation() : travelNavi.getLocation();
			if (DensityUtils.isValidLatLng(naviLatLng)) {
				f = trafficListener.getBearing(naviLatLng.getLatitude(), naviLatLng.getLongitude());
				if (f != 0.1111f || currentLocation == null || DensityUtils.calculateDistance(currentLocation.getCoord(), naviLatLng) >= 100.0f) {
					return f;
				}
				return currentLocation.getBearing();
			}
			NaviLatLng lastLatLng = RouteIdHolder.getLastLatLng(appContext);
			f = trafficListener.getBearing(lastLatLng.getLatitude(), lastLatLng.getLongitude());
			if (f != 0.1111f || currentLocation == null || DensityUtils.calculateDistance(currentLocation.getCoord(), lastLatLng) >= 100.0f) {
				return f;
			}
			return currentLocation.getBearing();
		} catch (Throwable e) {
			e.printStackTrace();
			return f;
		}
	}

	/**
	 * Converts the items to engine records and asks the engine for a drive route. It returns false
	 * when there is no engine or the call throws. Only the start carries an angle; the end and way
	 * points get the sentinel.
	 */
	private boolean calculateDriveRouteInternal(
			PoiItem startPoi,
			PoiItem endPoi,
			List<PoiItem> wayPois,
			int strategy,
			float direction) {
		boolean z = false;
		try {
			// The strategy value is stored as the current route id, and reCalculateRoute later
			// compares against this value.
			RouteIdHolder.setCurrentRouteId(strategy);
			CorePoiInfo corePoiInfo = toCorePoiFromItem(startPoi, direction);
			CorePoiInfo corePoiInfo2 = toCorePoiFromItem(endPoi, 0.1111f);
			List arrayList = new ArrayList();
			if (wayPois != null) {
				for (PoiItem corePoiFromItem : wayPois) {
					arrayList.add(toCorePoiFromItem(corePoiFromItem, 0.1111f));
				}
			}
			if (coreManager != null) {
				z = coreManager.calculateDriveRoute(corePoiInfo, corePoiInfo2, arrayList, strategy);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "calculateDriveRoute internal");
		}
		return z;
	}

	/**
	 * i is the engine's travel type: 2 from calculateRideRouteByPoiAlt and 3 from
	 * calculateRideRouteByPoi.
	 */
	private boolean calculateTravelRoute(PoiItem startPoi, PoiItem endPoi, int strategy, float direction, int i) {
		boolean z = false;
		try {
			CorePoiInfo corePoiFromItem = toCorePoiFromItem(startPoi, direction);
			CorePoiInfo corePoiFromItem2 = toCorePoiFromItem(endPoi, 0.1111f);
			if (coreManager != null) {
				z = coreManager.calculateTravelRoute(i, corePoiFromItem, corePoiFromItem2, strategy);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "calculateDriveRoute internal");
		}
		return z;
	}


	/**
	 * Resolves each way point to a cached item or to an item built from its coordinate. Points
	 * with neither a cached entry nor a coordinate are dropped, as are null entries.
	 */
	private List<PoiItem> getWayPoiItems(List<NaviPoi> list) {
		List<PoiItem> arrayList = new ArrayList();
		if (list != null && !list.isEmpty()) {
			try {
				for (NaviPoi naviPoi : list) {
					if (naviPoi != null) {
						PoiItem poiItem = null;
						if (!TextUtils.isEmpty(naviPoi.getPoiId())) {
							poiItem = (PoiItem) poiItemCache.get(toUpperPoiId(naviPoi.getPoiId()));
						}
						if (poiItem == null && naviPoi.getCoordinate() != null) {
							// Unlike the start and end fallbacks, this item keeps the caller's POI
							// id.
							poiItem = new PoiItem(naviPoi.getPoiId(), new LatLonPoint(naviPoi.getCoordinate().latitude, naviPoi.getCoordinate().longitude), naviPoi.getName(), naviPoi.getName());
						}
						if (poiItem != null) {
							arrayList.add(poiItem);
						}
					}
				}
				// At most 16 way points are passed on. subList returns a view of the first 16, for
				// example 20 resolved points give 16.
				if (arrayList.size() > 16) {
					return arrayList.subList(0, 16);
				}
				return arrayList;
			} catch (Throwable e) {
				e.printStackTrace();
				ErrorReporter.get(e, "A8C", "getWayPoiItem");
			}
		}
		return arrayList;
	}

	/**
	 * Fetches the given ids and stores each result under its upper-case id. It returns null on
	 * success, or an error result whose description ends with the search tag.
	 */
	private AMapCalcRouteResult batchSearchPoi(List<String> list) {
		AMapCalcRouteResult result = null;
		PoiSearchRequest poiSearchRequest = new PoiSearchRequest();
		poiSearchRequest.setPoiIds(list);
		PoiSearchClient poiSearchClient = new PoiSearchClient(appContext);
		try {
			Map<String, PoiItem> search = poiSearchClient.search(poiSearchRequest);
			if (search != null) {
				// Entries whose key is empty are skipped because toUpperPoiId gives null for them.
				for (Map.Entry<String, PoiItem> entry : search.entrySet()) {
					String upperPoiId = toUpperPoiId((String) entry.getKey());
					if (!TextUtils.isEmpty(upperPoiId)) {
						poiItemCache.put(upperPoiId, (PoiItem) entry.getValue());
					}
				}
			}
		} catch (SearchException e) {
			int errorCode;
			// Search codes are mapped to route error codes. For example, 1103 gives 2, 1002 gives
			// 13, 1010 gives 17, and anything not listed gives 19.
			switch (e.getErrorCode()) {
				case 1002:
					errorCode = 13;
					break;
				case 1102:
				case 1103:
				case 1802:
				case 1803:
				case 1804:
				case 1806:
					errorCode = 2;
					break;
				case 1008:
					errorCode = 22;
					break;
				case 1009:
					errorCode = 24;
					break;
				case 1010:
					errorCode = 17;
					break;
				default:
					errorCode = 19;
					break;
			}
			result = new AMapCalcRouteResult(errorCode);
			StringBuilder append = new StringBuilder();
			String str;
			// The description is chosen from the mapped code, not the raw search code, so 1803 and
			// 1102 share the text for code 2.
			switch (errorCode) {
				case 2:
					str = "网络不畅，请稍后重试";
					break;
				case 3:
					str = "起点不在支持范围内";
					break;
				case 6:
					str = "终点不在支持范围内";
					break;
				case 10:
					str = "起点附近无道路，请重新设置";
					break;
				case 11:
					str = "终点附近无道路，请重新设置";
					break;
				case 12:
					str = "途经点附近无道路，请重新设置";
					break;
				case 13:
					str = "算路失败,key非法或过期";
					break;
				case 17:
					str = "算路失败,请求超出配额";
					break;
				case 20:
					str = "路线距离太长，超出最大范围";
					break;
				case 22:
					str = "算路失败,MD5安全码未通过验证";
					break;
				case 28:
					str = "参数错误，缺失有效的导航路径，无法开始导航";
					break;
				default:
					str = "路线请求失败，请稍后重试";
					break;
			}
			result.setErrorDescription(append.append(str).append("[POI搜索]").toString());
			result.setErrorDetail(e.getMessage());
			e.printStackTrace();
		} catch (Throwable th) {
			// Failures other than SearchException become error 19 with the throwable's message as
			// the detail.
			result = new AMapCalcRouteResult(19);
			result.setErrorDescription("未知错误[POI搜索]");
			result.setErrorDetail(th.getMessage());
			ErrorReporter.get(th, "A8C", "batchSearchPOI");
			DensityUtils.logError(th);
		}
		return result;
	}

	/**
	 * Checks the cache first and falls back to an item built from the coordinate. It returns null
	 * when the POI is null or has neither a cached entry nor a coordinate.
	 */
	private PoiItem getStartPoiItem(NaviPoi naviPoi) {
		PoiItem poiItem = null;
		if (naviPoi == null) {
			return null;
		}
		try {
			if (!TextUtils.isEmpty(naviPoi.getPoiId())) {
				poiItem = (PoiItem) poiItemCache.get(toUpperPoiId(naviPoi.getPoiId()));
			}
			if (poiItem == null && naviPoi.getCoordinate() != null) {
				// The fallback item has a null id, so the engine record built from it has no mid.
				poiItem = new PoiItem(null, new LatLonPoint(naviPoi.getCoordinate().latitude, naviPoi.getCoordinate().longitude), naviPoi.getName(), naviPoi.getName());
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ErrorReporter.get(th, "A8C", "getStartPoiItem");
		}
		return poiItem;
	}

	/**
	 * Same lookup as getStartPoiItem; its failures are reported under a different tag.
	 */
	private PoiItem getEndPoiItem(NaviPoi naviPoi) {
		PoiItem poiItem = null;
		if (naviPoi == null) {
			return null;
		}
		try {
			if (!TextUtils.isEmpty(naviPoi.getPoiId())) {
				poiItem = (PoiItem) poiItemCache.get(toUpperPoiId(naviPoi.getPoiId()));
			}
			if (poiItem == null && naviPoi.getCoordinate() != null) {
				poiItem = new PoiItem(null, new LatLonPoint(naviPoi.getCoordinate().latitude, naviPoi.getCoordinate().longitude), naviPoi.getName(), naviPoi.getName());
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ErrorReporter.get(th, "A8C", "getEndPoiItem");
		}
		return poiItem;
	}

	/**
	 * This and the following engine getters return null or 0 when the engine is absent.
	 */
	public List<CorePoiInfo> getWayPoisNoPass()
	{
		List<CorePoiInfo> response = null;
		if (coreManager != null) {
			response = coreManager.getWayPoisNoPass();	
		}
		return response;
	}
	

	public Route getRoute(int routeId)
	{
		Route response = null;
		if (coreManager != null) {
			response = coreManager.getRoute(routeId);	
		}
		return response;
	}
	
	/**
	 * Arguments are passed to the engine in the opposite order: travel type first, then route id.
	 */
	public TravelRoute getTravelRoute(int routeId, int travelType){
		TravelRoute response = null;
		if(coreManager != null){
			response = coreManager.getTravelRoute(travelType, routeId);
		}
		return response;
	}

	public int getPathCount()
	{
		int count = 0;
		if (coreManager != null) {
			count = coreManager.getPathCount();
		}
		return count;
	}
	
	public int getTravelPathCount(int naviTypeId){
		int count = 0;
		if(coreManager != null){
			count = coreManager.getTravelPathCount(naviTypeId);
		}
		return count;
	}

	/**
	 * multipleroute is ignored. A conversion failure is reported and gives strategy 0.
	 */
	@Override
	public int strategyConvert(boolean congestion, boolean avoidHightSpeed, boolean cost, boolean hightSpeed, boolean multipleroute)
	{
		try {
			return StrategyConverter.convert(congestion, avoidHightSpeed, cost, hightSpeed);
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "strategyConvert");
		}
		return 0;
	}

    /**
     * Same as calculateDriveRouteInternal, but hands the engine ready route data. Here the end
     * record is also given the start's direction.
     */
    private boolean pushDriveRoute(PoiItem startPoi, PoiItem endPoi, List<PoiItem> wayPois, int strategy, float direction, byte[] data)
    {
        boolean z = false;
        try {
        	RouteIdHolder.setCurrentRouteId(strategy);

            CorePoiInfo corePoiInfo = toCorePoiFromItem(startPoi, direction);
            CorePoiInfo corePoiInfo2 = toCorePoiFromItem(endPoi, direction);
            List arrayList = new ArrayList();
            if (wayPois != null) {
				for (PoiItem corePoiFromItem : wayPois) {
					arrayList.add(toCorePoiFromItem(corePoiFromItem, 0.1111f));
				}
			}
            if (coreManager != null) {
				z = coreManager.pushDriveRoute(data, corePoiInfo, corePoiInfo2, arrayList, strategy);
			}
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.get(e, "A8C", "cdrp");
        }
        return z;
    }


    @Override
    public void changeNaviPathToMainPath(long pathId)
    {
        if (coreManager != null) {
            coreManager.changeNaviPathToMainPath(pathId);
        }
    }

	/**
	 * Wraps each id in a NaviPoi that has only an id, so everything depends on the batch search.
	 * Always returns true; the outcome arrives later through the handler or the engine observers.
	 */
	@Override
	public boolean calculateDriveRouteByPoiId(String startPoiId, String endPoiId, List<String> wayPoiIDList,
                                              int strategy)
	{
		try {
			NaviPoi naviPoiSP = new NaviPoi(null, null, startPoiId);
			NaviPoi naviPoiEP = new NaviPoi(null, null, endPoiId);
			List<NaviPoi> naviPoiWPList = new ArrayList<NaviPoi>();

			// A null or empty id list becomes an empty way-point list, not null.
			if (wayPoiIDList != null && wayPoiIDList.size() > 0) {
				for (String str : wayPoiIDList) {
					naviPoiWPList.add(new NaviPoi(null, null, str));
				}
			}
			calculateRouteInternal(naviPoiSP, naviPoiEP, naviPoiWPList, strategy, null, false);
		} catch (Throwable e) {
			ErrorReporter.get(e, "A8C", "calculateDriveRoute by poiId");
		}
		return true;
	}

	/**
	 * The start is null and noStart is true, so the task skips the start-error check and
	 * calculates with no start record.
	 */
	@Override
	public boolean calculateDriveRouteToPoiId(String endPoiId, List<String> wayPoiIDList, int strategy)
	{
		try {
			NaviPoi naviPoiEP = new NaviPoi(null, null, endPoiId);
			List<NaviPoi> naviPoiWPList = new ArrayList<NaviPoi>();

			if (wayPoiIDList != null && wayPoiIDList.size() > 0) {
				for (String str : wayPoiIDList) {
					naviPoiWPList.add(new NaviPoi(null, null, str));
				}
			}
			calculateRouteInternal(null, naviPoiEP, naviPoiWPList, strategy, null, true);
		} catch (Throwable e) {
			ErrorReporter.get(e, "A8C", "calculateDriveRoute by poiId without start point");
		}
		return true;
	}

	/**
	 * Stores data as the latest pushData, so the task pushes these bytes instead of calculating a
	 * route.
	 */
	public boolean pushDriveRouteWithData(byte[] data, NaviPoi startPoi, NaviPoi endPoi, List<NaviPoi> wayPoiList,
                                          int strategy)
	{
		try {
			calculateRouteInternal(startPoi, endPoi, wayPoiList, strategy, data, false);
		} catch (Throwable e) {
			ErrorReporter.get(e, "A8C", "pushDriveRouteWithData");
		}
		return true;
	}
	
	/**
	 * Ride request for travel type 2 without way points. It shares lastStartPoi, lastEndPoi and
	 * routeStrategy with the drive path, so a drive request made meanwhile makes this one stale. A
	 * null start is allowed. A start that has an id but cannot be resolved sends error 3.
	 */
	public boolean calculateRideRouteByPoiAlt(NaviPoi start, NaviPoi end, final int strategy){
		lastStartPoi = start;
        lastEndPoi = end;
        routeStrategy = strategy;
        ThreadPools.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                try {
                	AMapCalcRouteResult missingPoiError = NaviController2.this.fetchMissingPois(start, end, null);
                	PoiItem endPoiItem = NaviController2.this.getEndPoiItem(end);
        			if (endPoiItem == null) {
        				if (missingPoiError == null) {
        					missingPoiError = new AMapCalcRouteResult(6);
        					missingPoiError.setErrorDescription("终点不在支持范围内");
        				}
        				NaviController2.this.notifyRouteError(missingPoiError);
        				return;
        			}
                    
                    PoiItem startPoiItem = NaviController2.this.getStartPoiItem(start);
                    float bearing;
        			if (startPoiItem != null) {
        				bearing = NaviController2.this.resolveBearing(new NaviLatLng(startPoiItem.getLatLonPoint().getLatitude(), startPoiItem.getLatLonPoint().getLongitude()), start.getDirection());
        			} else {
        				if (start != null && !TextUtils.isEmpty(start.getPoiId())) {
        					if (missingPoiError == null) {
        						missingPoiError = new AMapCalcRouteResult(3);
        						missingPoiError.setErrorDescription("起点不在支持范围内");
        					}
        					NaviController2.this.notifyRouteError(missingPoiError);
        				}
        				bearing = 0.1111f;
        			}
        			// The staleness check compares only start, end and strategy, because way
        			// points and push data are not part of this request.
        			if (NaviController2.this.lastStartPoi == start && NaviController2.this.lastEndPoi == end && NaviController2.this.routeStrategy == strategy) {
        				NaviController2.this.calculateTravelRoute(startPoiItem, endPoiItem, strategy, bearing, 2);
        			}
                } catch (Throwable th) {
                	DensityUtils.logError(th);
                    ErrorReporter.get(th, "A8C", "calculateRideRoute POI");
                    AMapCalcRouteResult result =new AMapCalcRouteResult(19);
                    result.setErrorDescription("引擎返回失败");
        			NaviController2.this.notifyRouteError(result);
                }
            }
        });
        return true;
	}
	
	/**
	 * @param start   起点信息NaviPoi
	 * @param end    终点信息NaviPoi
	 */
	public boolean calculateRideRouteByPoi(NaviPoi start, NaviPoi end, final int strategy)
	{
		// Same flow as calculateRideRouteByPoiAlt, but the engine is asked for travel type 3.
		lastStartPoi = start;
        lastEndPoi = end;
        routeStrategy = strategy;
        ThreadPools.getExecutor().execute(new Runnable() {
            @Override
            public final void run() {
                try {
                	AMapCalcRouteResult missingPoiError = NaviController2.this.fetchMissingPois(start, end, null);
                	PoiItem endPoiItem = NaviController2.this.getEndPoiItem(end);
        			if (endPoiItem == null) {
        				if (missingPoiError == null) {
        					missingPoiError = new AMapCalcRouteResult(6);
        					missingPoiError.setErrorDescription("终点不在支持范围内");
        				}
        				NaviController2.this.notifyRouteError(missingPoiError);
        				return;
        			}
                    
                    PoiItem startPoiItem = NaviController2.this.getStartPoiItem(start);
                    float bearing;
        			if (startPoiItem != null) {
        				bearing = NaviController2.this.resolveBearing(new NaviLatLng(startPoiItem.getLatLonPoint().getLatitude(), startPoiItem.getLatLonPoint().getLongitude()), start.getDirection());
        			} else {
        				if (start != null && !TextUtils.isEmpty(start.getPoiId())) {
        					if (missingPoiError == null) {
        						missingPoiError = new AMapCalcRouteResult(3);
        						missingPoiError.setErrorDescription("起点不在支持范围内");
        					}
        					NaviController2.this.notifyRouteError(missingPoiError);
        				}
        				bearing = 0.1111f;
        			}
        			if (NaviController2.this.lastStartPoi == start && NaviController2.this.lastEndPoi == end && NaviController2.this.routeStrategy == strategy) {
        				NaviController2.this.calculateTravelRoute(startPoiItem, endPoiItem, strategy, bearing, 3);
        			}
                } catch (Throwable th) {
					DensityUtils.logError(th);
                    ErrorReporter.get(th, "A8C", "calculateRideRoute POI");
                    AMapCalcRouteResult result =new AMapCalcRouteResult(19);
                    result.setErrorDescription("引擎返回失败");
        			NaviController2.this.notifyRouteError(result);
                }
            }
        });
        return true;
	}

	/**
	 * 根据模式重新规划路线
	 */
	public boolean reCalculateTravelRoute(){
		// Returns false with no engine or when the engine throws an Exception.
		boolean success = false;
		try {
			if(coreManager != null){
				int naviTypeId = naviType == 2 ? 2 : 3;
				success = coreManager.reCalculateTravelRoute(naviTypeId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * When routeId already equals the current id, the engine gets type 12. Otherwise the id is
	 * stored first and type 3 is used. For example, with current id 5, calling with 5 sends (5,
	 * 12) and calling with 7 sends (7, 3). An engine failure also posts error 19.
	 */
	@Override
	public boolean reCalculateRoute(int routeId){
		boolean success = false;
		try {
			int type;
			if (RouteIdHolder.getCurrentRouteId() == routeId) {
				type = 12;
			} else {
				RouteIdHolder.setCurrentRouteId(routeId);
				type = 3;
			}
			if (coreManager != null) {
				success = coreManager.reCalculateDriveRoute(RouteIdHolder.getCurrentRouteId(), type);
				if (!success) {
					notifyRouteError(new AMapCalcRouteResult(19));
				}
			}
		} catch (Throwable e) {
			DensityUtils.logError(e);
			ErrorReporter.get(e, "AMapNavi", "reCalculateRoute");
		}
		return success;
	}
	
    /**
     * index is used only in drive mode; the travel call takes no index. It returns false when
     * there is no engine.
     */
    @Override
    public boolean readTrafficInfo(int index)
    {
        if (coreManager != null) {
        	if (naviType == 0) {
				return coreManager.playTRManual(index);
			}
        	return coreManager.playTravelTRManual();
        }
        return false;
    }
    
    /**
     * Refreshes only when at least 10000 ms have passed since the stored time. For example, with
     * the last update at t=1000, a call at t=9000 does nothing and a call at t=11000 refreshes.
     * This method does not move the stored time.
     */
    public void updateTrafficStatus()
    {
        try {
            if ((System.currentTimeMillis() - lastTrafficUpdate) >= 10000) {
                rideNavi.updateTrafficStatus();
            }
        } catch (Throwable th) {
            th.printStackTrace();
            ErrorReporter.get(th, "A8C", "updateTrafficStatus");
        }
    }
    
    /**
     * Always returns true, even when there is no engine.
     */
    @Override
	public boolean setBroadcastMode(int mode)
	{
        if (coreManager != null) {
        	coreManager.setBroadcastMode(mode);
        }
        return true;
	}

	@Override
	public void setTrafficInfoUpdateEnabled(boolean isOpen)
	{
        if (coreManager != null) {
        	coreManager.setTTSTrafficRadioIsOpen(isOpen);
        }
	}

	@Override
	public void setTrafficStatusUpdateEnabled(boolean enabled)
	{
        if (coreManager != null) {
        	coreManager.setTMCEnable(enabled);
        }
	}

	@Override
	public void setCameraInfoUpdateEnabled(boolean isOpen)
	{
        if (coreManager != null) {
        	coreManager.setTTSCameraIsOpen(isOpen);
        }
	}

	public void setLastTrafficUpdate(long notify)
	{
		lastTrafficUpdate = notify;
	}

	public void setTrafficListener(TrafficListener listener)
	{
		trafficListener = listener;
	}

	/**
	 * The engine receives number and key joined with no separator. A car-info object is created
	 * once and reused, and the restriction is switched on whatever its previous state.
	 */
	@Override
	public void setCarNumber(String number, String key)
	{
		if (carInfo == null) {
			carInfo = new AMapCarInfo();
		}
		carInfo.setCarNumber(number.concat(key));
		if (coreManager != null) {
			coreManager.setVehicleInfo(carInfo);
			coreManager.setETARestriction(true);
		}
	}

    /**
     * 设置车辆信息(限行信息处理)
     * @param carInfo 车辆信息
     */
	@Override
	public void setCarInfo(AMapCarInfo carInfo)
	{
		// A null argument is ignored and the previous car info is kept. Otherwise the restriction
		// follows the object's own flag.
		if (carInfo == null) {
			return;
		}
		this.carInfo = carInfo;
		if (coreManager != null) {
			coreManager.setVehicleInfo(carInfo);
			coreManager.setETARestriction(carInfo.isRestriction());
		}
	}

	public boolean isMultiPathEnabled()
	{
		return multiPathEnabled;
	}

	public void setMultiPathEnabled(boolean enable)
	{
		multiPathEnabled = enable;
	}

	public String getRouteVersion()
	{
		String response = null;
		if (coreManager != null) {
			response = coreManager.getRouteVersion();
		}
		return response;
	}

	public String getRouteSdkVersion()
	{
		String response = null;
		if (coreManager != null) {
			response = coreManager.getRouteSdkVersion();
		}
		return response;
	}
	
	/**
	 * Only clears the local id; the engine is not told.
	 */
	public void resetRouteId(){
		chosenRouteId = -1;
	}

	/**
	 * Holds the class lock, so it cannot overlap getInstance. It stops guidance, saves location
	 * storage and destroys the engine before releasing the helpers, then clears the cache and
	 * drops the singleton. If an Exception is thrown partway, it returns early and the singleton
	 * stays set.
	 */
	public void destroy()
	{
		synchronized (NaviController2.class) {
			EyrieControl.onDestroy();
			try {
				if (coreManager != null) {
					coreManager.stopNavi();
					coreManager.saveLocStorage();
					coreManager.destroy();
				}
				if (eventHandler != null) {
					eventHandler.release();
				}
				if (travelNavi != null) {
					travelNavi.release();
				}
				if (rideNavi != null) {
					rideNavi.release();
				}
				if (driveNavi != null) {
					driveNavi.release();
				}

				if (poiItemCache != null) {
					poiItemCache.clear();
				}
				if (instance != null) {
					instance.destroyBase();
					instance = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Clears the route state held by all three helpers; the engine itself is not called.
	 */
	@Override
	public void notifyNaviStopped()
	{
		if (driveNavi != null) {
			driveNavi.clearRoutes();
			driveNavi.resetState();
		}
		if (rideNavi != null) {
			rideNavi.resetRouteState();
		}
		if (travelNavi != null) {
			travelNavi.resetTravelState();
		}
	}

	/**
	 * Passes a network response back into the engine unchanged; it is dropped when there is no
	 * engine.
	 */
	public void networkCallback(int method, int networkState, byte[] error, String requestBuf, byte[] responseBuf)
	{
		if (coreManager != null) {
			coreManager.networkCallback(method, networkState, error, requestBuf, responseBuf);
		}
	}
	
	// Route ids passed here start at 12.
  	public boolean selectRoute(int routeId){
		// Subtracts 12 before calling the engine, for example 12 gives 0 and 14 gives 2. A
		// naviType other than 0, 1 or 2 leaves the result false.
		boolean success = false;
		try {
			if(coreManager != null){
				if(naviType == 0){
					success = coreManager.selectedRouteBeforeNavi(routeId - 12);
				} else if(naviType == 2){
					success = coreManager.selectedTravelRouteBeforeNavi(routeId - 12, 2);
				} else if(naviType == 1){
					success = coreManager.selectedTravelRouteBeforeNavi(routeId - 12, 3);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "selectRoute");
		}
		return success;
  	}

	/**
	 * Clears each helper's route cache, syncs the car-network option and starts guidance for the
	 * current mode with routeId minus 1, for example 1 gives 0. On success it records the id and
	 * posts message 26 with it.
	 */
	public boolean startNavi(int routeId)
	{
		boolean success = false;
		try {
			if (driveNavi != null) {
				driveNavi.clearRouteCache();
			}
			if (rideNavi != null) {
				rideNavi.clearRouteCache();
			}
			if (travelNavi != null) {
				travelNavi.clearRouteCache();
			}

			// The listener is told only when the engine accepts the option, and it receives the
			// negation of the configured flag.
			if ((coreManager != null ? coreManager.setECloudOptionCarNetworkEnable(CarNetworkConfig.enabled) : false) && trafficListener != null) {
				trafficListener.onCarNetworkChanged(!CarNetworkConfig.enabled);
			}
			// The engine counts navigation modes from 0.
			if (coreManager != null) {
				if (naviType == 0) {
					success = coreManager.startNavi(routeId - 1);
				} else if (naviType == 2) {
					success = coreManager.startTravelNavi(routeId - 1, 2);
				} else if (naviType == 1) {
					success = coreManager.startTravelNavi(routeId - 1, 3);
				}
			}
			// A failed start leaves chosenRouteId as it was and posts nothing.
			if (success) {
				chosenRouteId = routeId;
				if (uiHandler != null) {
					uiHandler.obtainMessage(26, Integer.valueOf(routeId)).sendToTarget();
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ErrorReporter.get(th, "A8C", "startNavi");
		}
		return success;
	}
	
	public boolean stopNavi(){
		boolean success = false;
		try {
			if(coreManager != null){
				if(naviType == 0){
					success = coreManager.stopNavi();
				} else {
					success = coreManager.stopTravelNavi();
				}
			}
			// Only a successful stop clears the id and posts message 38.
			if (success) {
				chosenRouteId = -1;
				if (uiHandler != null) {
					uiHandler.obtainMessage(38).sendToTarget();
				}
			}
		} catch (Throwable e) {
			ErrorReporter.get(e, "A8C", "stopNavi");
		}
		return success;
	}

	public void resumeNavi()
	{
		if (coreManager != null) {
			coreManager.resumeNavi();
		}
	}

	public void pauseNavi()
	{
		if (coreManager != null) {
			coreManager.pauseNavi();
		}
	}

	/**
	 * Clamped to 9..120 before reaching the engine, for example 150 gives 120 and 5 gives 9.
	 * Nothing is clamped or sent when there is no engine.
	 */
	public void setEmulatorSpeed(int speed)
	{
		if (coreManager != null) {
			if (speed < 9) {
				speed = 9;
			} else if (speed > 120) {
				speed = 120;
			}
			coreManager.setEmulatorNaviSpeed(speed);
		}
	}

	
	public void playCustomTts(SoundInfo info)
	{
		if (coreManager != null) {
			coreManager.playCustomTTS(info);
		}
	}

	/**
	 * Copies an Android Location into the engine's record. encrypted equal to 2 sets the encrypted
	 * flag, and the provider "gps" gives source 0 while any other provider gives 1. A null
	 * location throws and is reported.
	 */
	public void setGpsLocation(int encrypted, Location location)
	{
		try {
			if (coreManager != null) {
				LocationInfo info = new LocationInfo();
				info.lat = location.getLatitude();
				info.lon = location.getLongitude();
				info.speed = location.getSpeed();
				info.accuracy = location.getAccuracy();
				info.alt = (float) location.getAltitude();
				info.course = location.getBearing();
				info.isEncrypted = encrypted == 2;
				info.sourType = "gps".equals(location.getProvider()) ? 0 : 1;
				coreManager.setGpsInfo(info);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "sgi");
		}
	}

	/**
	 * @param milliseconds clamped to 5000..15000
	 */
	public void setGpsWeakInterval(long milliseconds)
	{
		// After clamping, the value is sent in whole seconds, so fractions are truncated. For
		// example, 7500 gives 7, 20000 gives 15 and 1000 gives 5.
		if (milliseconds > 15000L) {
			milliseconds = 15000L;
		} else if (milliseconds < 5000L) {
			milliseconds = 5000L;
		}
		if (coreManager != null) {
			coreManager.setGPSWeakDetecedInterval((int) (milliseconds / 1000L));
		}
	}

	public CorePoiInfo getStartPoi()
	{
		CorePoiInfo response = null;
		if (coreManager != null) {
			response = coreManager.getStartPoi();
		}
		return response;
	}

	public CorePoiInfo getEndPoi()
	{
		CorePoiInfo response = null;
		if (coreManager != null) {
			response = coreManager.getEndPoi();
		}
		return response;
	}

	public AMapNaviCoreManager getCoreManager()
	{
		return coreManager;
	}
	
    /**
     * Asks for travel type 2 with a single-route strategy and no start record. A null end posts
     * error 6 and returns false.
     */
    @Override
    public boolean calculateRideRouteToPoint(NaviLatLng end)
    {
        try {
			if (end == null) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			CorePoiInfo endPoi = toCorePoi(end, 0.1111f);
			if (coreManager != null) {
				return coreManager.calculateTravelRoute(2, null, endPoi, TravelStrategy.SINGLE.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }
    
    /**
     * Same as the ride variant but with travel type 3.
     */
    @Override
    public boolean calculateDriveRouteToPoint(NaviLatLng end){
    	try {
			if (end == null) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			CorePoiInfo endPoi = toCorePoi(end, 0.1111f);
			if (coreManager != null) {
				return coreManager.calculateTravelRoute(3, null, endPoi, TravelStrategy.SINGLE.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return false;
    }
    
	/**
	 * The start angle comes from resolveBearing with the sentinel, so it is a looked-up or device
	 * bearing. A null start posts error 3 and a null end posts error 6.
	 */
	@Override
	public boolean calculateRideRouteBetween(NaviLatLng start, NaviLatLng end){
		try {
			if (start == null) {
				notifyRouteError(new AMapCalcRouteResult(3));
				return false;
			}
			if (end == null) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			CorePoiInfo startPoi = toCorePoi(start, resolveBearing(start, 0.1111f));
			CorePoiInfo endPoi = toCorePoi(end, 0.1111f);
			if (coreManager != null) {
				return coreManager.calculateTravelRoute(2, startPoi, endPoi, TravelStrategy.SINGLE.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public boolean calculateTravelRouteBetween(NaviLatLng start, NaviLatLng end){
		try {
			if (start == null) {
				notifyRouteError(new AMapCalcRouteResult(3));
				return false;
			}
			if (end == null) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			CorePoiInfo startPoi = toCorePoi(start, resolveBearing(start, 0.1111f));
			CorePoiInfo endPoi = toCorePoi(end, 0.1111f);
			if (coreManager != null) {
				return coreManager.calculateTravelRoute(3, startPoi, endPoi, TravelStrategy.SINGLE.getValue());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
    /**
     * noStart is true when the start is null or has neither a coordinate nor an id, so such
     * requests go ahead with no start record.
     */
    @Override
    public boolean calculateDriveRoute(NaviPoi startPoi, NaviPoi endPoi, List<NaviPoi> wayPoiList,
                                       int strategy)
    {
        try {
            calculateRouteInternal(startPoi, endPoi, wayPoiList, strategy, null,
					startPoi == null || (startPoi.getCoordinate() == null && TextUtils.isEmpty(startPoi.getPoiId())));
        } catch (Throwable e) {
            ErrorReporter.get(e, "A8C", "calculateDriveRoute by NaviPoi");
        }
        return true;
    }
    
    /**
     * Uses the last element of the first list as the end and sends a null start. The first 16
     * points of the second list become way points. An empty first list posts error 6.
     */
    @Override
	public boolean calculateDriveRoute(List<NaviLatLng> list, List<NaviLatLng> list2, int i) {
		boolean z = false;
		try {
			if (list == null || list.isEmpty()) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			RouteIdHolder.setCurrentRouteId(i);
			// The single-element subList gives the last point, the same as list.get(list.size() -
			// 1).
			CorePoiInfo toCorePoi = toCorePoi((NaviLatLng) list.subList(list.size() - 1, list.size()).get(0), 0.1111f);
			List arrayList = new ArrayList();
			if (list2 != null) {
				for (NaviLatLng wayPoint : list2.size() > 16 ? list2.subList(0, 16) : list2) {
					arrayList.add(toCorePoi(wayPoint, 0.1111f));
				}
			}
			if (coreManager != null) {
				z = coreManager.calculateDriveRoute(null, toCorePoi, arrayList, i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "calculateDriveRoute with multi start and end points");
		}
		return z;
	}

	/**
	 * Uses the last element of the first list as the start and the last element of the second list
	 * as the end, with up to 16 way points from the third list.
	 */
	@Override
	public boolean calculateDriveRoute(List<NaviLatLng> list, List<NaviLatLng> list2, List<NaviLatLng> list3, int i) {
		boolean z = false;
		try {
			if (list == null || list.isEmpty()) {
				notifyRouteError(new AMapCalcRouteResult(3));
				return false;
			}
			if (list2 == null || list2.isEmpty()) {
				notifyRouteError(new AMapCalcRouteResult(6));
				return false;
			}
			RouteIdHolder.setCurrentRouteId(i);
			float calculateBearing;
			// The bearing comes from the first two start points. With one point, or two equal
			// points, it is the sentinel, and resolveBearing then looks it up from the first
			// point.
			if (list.size() <= 1) {
				calculateBearing = 0.1111f;
			} else {
				LatLng latLng = new LatLng(((NaviLatLng) list.get(0)).getLatitude(), ((NaviLatLng) list.get(0)).getLongitude());
				LatLng latLng2 = new LatLng(((NaviLatLng) list.get(1)).getLatitude(), ((NaviLatLng) list.get(1)).getLongitude());
				if (latLng.equals(latLng2)) {
					calculateBearing = 0.1111f;
				} else {
					calculateBearing = DensityUtils.calculateBearing(latLng, latLng2);
				}
			}
			float resolveBearing = resolveBearing((NaviLatLng) list.get(0), calculateBearing);
			CorePoiInfo toCorePoi = toCorePoi((NaviLatLng) list.get(list.size() - 1), resolveBearing);
			CorePoiInfo toCorePoi2 = toCorePoi((NaviLatLng) list2.get(list2.size() - 1), 0.1111f);
			List arrayList = new ArrayList();
			if (list3 != null) {
				for (NaviLatLng toCorePoi3 : list3.size() > 16 ? list3.subList(0, 16) : list3) {
					arrayList.add(toCorePoi(toCorePoi3, 0.1111f));
				}
			}
			if (coreManager != null) {
				z = coreManager.calculateDriveRoute(toCorePoi, toCorePoi2, arrayList, i);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "calculateDriveRoute with multi start and end points");
		}
		return z;
	}

	public void setNaviType(int type)
	{
		naviType = type;
	}

	public int getNaviType()
	{
		return naviType;
	}
	
	/**
	 * Returns true when there is no engine; in travel modes it plays the travel traffic report.
	 */
	public boolean playNaviManual()
	{
		boolean response = false;
		if (coreManager != null) {
			if (naviType == 0) {
				response = coreManager.playNaviManual();
			} else {
				response = coreManager.playTravelTRManual();
			}
		} else {
			response = true;
		}
		return response;
	}
	
	/**
	 * Reads from the drive helper in mode 0 and from the travel helper otherwise. An Exception
	 * gives null.
	 */
	public NaviInfo getNaviInfo()
	{
		NaviInfo info = null;;
		try {
			if (naviType == 0) {
				info = driveNavi.getNaviInfo();
			} else {
				info = travelNavi.getNaviInfo();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return info;
	}
	
	/**
	 * In mode 0 the guide list comes from the ride helper, and in other modes from the travel
	 * helper.
	 */
	public List<AMapNaviGuide> getNaviGuideList()
	{
		List<AMapNaviGuide> response = null;
		try {
			if (naviType == 0) {
				if (rideNavi != null) {
					response = rideNavi.getGuideList();
				}
			} else {
				if (travelNavi != null) {
					response = travelNavi.getGuideList();
				}
			}
		} catch (Throwable th) {
			th.printStackTrace();
			ErrorReporter.get(th, "A8C", "getNaviGuideList");
		}
		return response;
	}

	public NaviGuideItem[] getTravelNaviGuideList(int routeId, int index)
	{
		NaviGuideItem[] response = null;
		if (coreManager != null) {
			response = coreManager.getTravelNaviGuideList(routeId, index);
		}
			
		return response;
	}
	
	public Context getContext()
	{
		return appContext;
	}
	
	@Override
	public void setOpenNextRoadInfo(boolean enabled)
	{
		if(coreManager != null){
			coreManager.setOpenNextRoadInfo(enabled);
		}
	}
	
	/**
	 * This overload goes through the event handler, while the int overload below calls the engine
	 * directly.
	 */
	@Override
	public void setAMapNaviOnlineCarHailingType(AMapNaviOnlineCarHailingType type)
	{
		if (eventHandler != null) {
			eventHandler.setOnlineCarHailingType(type);
		}
	}

	public void setOnlineCarHailingType(int type)
	{
		if (coreManager != null) {
			coreManager.setOnlineCarHailingType(type);
		}
	}

	@Override
	public void setOnlineCarHailingXML(String xml) {
		if(coreManager != null){
			coreManager.setOnlineCarHailingXML(xml);
		}
	}
	
	@Override
	public void setLabelId(String labelId) {
		if (coreManager != null) {
			coreManager.setLabelId(labelId);
		}
	}
	
	@Override
	public void setMultiPathNaviMode(boolean enable){
		if(coreManager != null){
			coreManager.setMultiPathsNaviMode(enable);
		}
	}
	
	/**
	 * Returns the chosen result's path from the ride helper in mode 0 and from the travel helper
	 * otherwise. It returns null when nothing is chosen or a lookup throws.
	 */
	public AMapNaviPath getCurrentNaviPath()
	{
		try {
			if (naviType == 0) {
				if (rideNavi.getChosenResult() != null) {
					return rideNavi.getChosenResult().amapNaviPath;
				}
			} else {
				if (travelNavi.getChosenResult() != null) {
					return travelNavi.getChosenResult().amapNaviPath;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			ErrorReporter.get(e, "A8C", "getCurrentChosenNaviPath");
		}
		return null;
	}

	public void travelNetworkCallback(int code, int bufferSize, byte[] response, String savePath)
	{
		try {
			if (coreManager != null) {
				coreManager.travelNetworkCallback(code, bufferSize, response, savePath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setDetectedMode(int type)
	{
		
	}

	@Override
	public void setEscortId(long id)
	{
		if(coreManager != null){
			coreManager.setEscortInfo(id);
		}
	}

	/**
	 * Switches the engine to the given cruise mode and marks route 3 as active, posting message 26
	 * with 3 as startNavi does.
	 */
	@Override
	public void startAimlessMode(int type)
	{
		if (coreManager != null) {
			coreManager.setCruiseDetectedMode(type);
		}
		if (uiHandler != null) {
			uiHandler.obtainMessage(26, Integer.valueOf(3)).sendToTarget();
		}
		chosenRouteId = 3;
	}

	/**
	 * Mode 0 turns cruise detection off; the UI gets the same message 38 as stopNavi.
	 */
	@Override
	public void stopAimlessMode()
	{
		if (coreManager != null) {
			coreManager.setCruiseDetectedMode(0);
		}
		if (uiHandler != null) {
			uiHandler.obtainMessage(38).sendToTarget();
		}
		chosenRouteId = -1;
	}

	@Override
	public void setReCalculateRouteForYaw(boolean isOpen)
	{
		
	}

	@Override
	public void setReCalculateRouteForTrafficJam(boolean isOpen)
	{
		
	}

	/**
	 * Both arguments are ignored; the statuses of the whole current path are returned, or null.
	 */
	@Override
	public List<AMapTrafficStatus> getTrafficStatuses(int i, int i2)
	{
		try {
			if (getCurrentNaviPath() != null) {
				return getCurrentNaviPath().getTrafficStatuses();
			}
		} catch (Throwable th) {
			ErrorReporter.get(th, "A8C", "getTrafficStatuses");
			th.printStackTrace();
		}
		return null;
	}

	@Override
	public int getChosenRouteId() {
		return chosenRouteId;
	}

	/**
	 * Route ids come from the ride helper in mode 0 and from the travel helper otherwise. They are
	 * null if the lookup throws.
	 */
	@Override
	public int[] getAllRouteID() {
		try {
            if (naviType == 0)
                return rideNavi.getRouteIds();
            else
                return travelNavi.getRouteIds();
        } catch (Throwable th) {
            th.printStackTrace();
            ErrorReporter.get(th, "A8C", "getAllRouteID");
            return null;
        }
	}

	/**
	 * Copies each helper path's public path into a new map under the same key. It never returns
	 * null; if reading fails partway, it returns what was copied up to that point.
	 */
	@Override
	public HashMap<Integer, AMapNaviPath> getMultipleNaviPathsCalculated() {
		HashMap<Integer, AMapNaviPath> hashMap = new HashMap(3);
        try {
            Set<Map.Entry<Integer, NaviPath>> entries ;
            if (naviType == 0){
                entries = rideNavi.getNaviPaths().entrySet();
                for (Map.Entry<Integer, NaviPath> entry : entries)
                    hashMap.put(entry.getKey(), entry.getValue().amapNaviPath);
            }else{
                entries = travelNavi.getNaviPaths().entrySet();
                for (Map.Entry<Integer, NaviPath> entry : entries)
                    hashMap.put(entry.getKey(), entry.getValue().amapNaviPath);
            }
        } catch (Throwable th) {
            th.printStackTrace();
            ErrorReporter.get(th, "A8C", "getMultipleNaviPathsCalculated");
        }
        return hashMap;
	}

	/**
	 * Forwards the orientation to the engine unchanged and does nothing when there is no engine.
	 */
	@Override
	public void switchParallelRoad(int orientation)
	{
		if (coreManager != null) {
			coreManager.switchParallelRoad(orientation);
		}
	}
}
