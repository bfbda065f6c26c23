/*
 * Builds and drives the navigation page. It inflates a control layout into the host map view, puts
 * naviView under it, binds the built-in widgets to naviView and registers itself with the AMapNavi
 * engine for navigation, parallel-road and view callbacks. Engine callbacks and button clicks
 * update shared mode flags (isNaviMode, overviewChecked, naviInfoExpanded, roadStatusFlags) and
 * cached screen sizes; the update and layout helpers then recompute visibility, margins and the
 * map lock center from those flags plus viewOptions. The host must forward its lifecycle through
 * onCreate2 to onDestroy2, and onCreate2 sets aMap and activity, which some helpers skip while
 * they are null. Deferred UI work goes through MapViewHandler.
 */
package ca.ralravio.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AMapNaviView;
import com.amap.api.navi.AMapNaviViewListener;
import com.amap.api.navi.AMapNaviViewOptions;
import com.amap.api.navi.MyNaviListener;
import com.amap.api.navi.ParallelRoadListener;
import com.amap.api.navi.R;
import com.amap.api.navi.core.view.BaseNaviView;
import com.amap.api.navi.core.view.a;
import com.amap.api.navi.core.view.c;
import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapNotAvoidInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.AmapCarLocation;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.model.NaviInfo;
import com.amap.api.navi.model.NaviPath;
import com.amap.api.navi.model.RouteOverlayOptions;
import com.amap.api.navi.services.view.NaviInfoLayout_L;
import com.amap.api.navi.services.view.NaviInfoLayout_P;
import com.amap.api.navi.services.view.e;
import com.amap.api.navi.view.DirectionView;
import com.amap.api.navi.view.DriveWayView;
import com.amap.api.navi.view.NextTurnTipView;
import com.amap.api.navi.view.NightModeImageView;
import com.amap.api.navi.view.NightModeLinearLayout;
import com.amap.api.navi.view.NightModeTextView;
import com.amap.api.navi.view.OverviewButtonView;
import com.amap.api.navi.view.TrafficBarView;
import com.amap.api.navi.view.TrafficButtonView;
import com.amap.api.navi.view.TrafficProgressBar;
import com.amap.api.navi.view.ZoomButtonView;
import com.amap.api.navi.view.ZoomInIntersectionView;
import com.autonavi.ae.guide.model.NaviCongestionInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

import java.lang.ref.WeakReference;

/**
 * 导航页面
 */
public final class NaviViewWrapper implements View.OnClickListener, AMapNaviViewListener, MyNaviListener,
        ParallelRoadListener, a.a_2 {
    /**
     * 地图控制器
     */
    private AMap aMap;
    /**
     * Lane view supplied by the caller through setDriveWayView, kept apart from driveWayLayout,
     * which is looked up in the inflated layout; here it is only returned by getDriveWayView and
     * hidden in onDestroy2.
     */
    private DriveWayView driveWayView;
    /**
     * Receives every layout, map and lifecycle call this wrapper forwards; created in the
     * constructor and inserted at child index 0 of naviRootLayout, so every inflated control is
     * drawn on top of it.
     */
    private a naviView;
    /**
     * Resolved from the context in onCreate2; null before that, so dismissDialogByTag returns
     * early and recalculateRouteInternal skips its dialog.
     */
    private Activity activity;
    /**
     * The map view's context, unwrapped from NaviContext when wrapped; used for inflation, dp
     * conversion, toasts and the window manager.
     */
    private Context context;
    /**
     * 高德导航引擎
     */
    private AMapNavi naviEngine;
    private NightModeTextView exitNaviPortrait;
    private NightModeTextView exitNaviLand;
    /**
     * Caller-supplied bar from setLazyTrafficBarView; the wrapper only hands it to naviView,
     * returns it from getTrafficBarView and hides and recycles it on destroy.
     */
    private TrafficBarView trafficBar;
    /**
     * Caller-supplied progress bar returned by getTrafficProgressBar; the built-in one from the
     * layout is trafficBarHolder.
     */
    private TrafficProgressBar trafficProgressBar;
    private TrafficProgressBar trafficBarHolder;
    /**
     * Exit confirmation panel; whether it is on screen (isShown) decides in
     * updateNaviPanelVisibility whether the bottom info bars may appear.
     */
    private RelativeLayout exitLayout;
    private NightModeTextView exitNaviText;
    private NightModeTextView cancelNaviHolder;
    private NightModeTextView settingsPortraitHolder;
    private NightModeTextView settingsLandText;
    private NightModeTextView remainingTimeHolder;
    private NightModeTextView remainingDistanceHolder;
    private NightModeTextView remainingTxtHolder;
    private NightModeImageView footerImageHolder;
    /**
     * Recalculate button, visible only out of navi mode and only for navi type 1, by the same rule
     * in updateNaviTypeViews and onNaviViewShowMode.
     */
    private NightModeImageView refreshButton;
    /**
     * Holds the parallel-road and elevated-road switch buttons; hidden when the layout is turned
     * off or the info panel is expanded.
     */
    private FrameLayout roadSwitchesContainer;
    private NightModeImageView roadSwitchesImage;
    /**
     * Elevated-road switch; notifyParallelRoad hides it with INVISIBLE, which keeps its space in
     * the layout, while roadSwitchesImage is hidden with GONE.
     */
    private NightModeImageView elevateHolder;
    /**
     * Continue button that shares its pause/start label with settingsLandText; its clicks go
     * through the same branch of onClick as the settings buttons.
     */
    private NightModeTextView continueHolder;
    private LinearLayout remainingInfoPortrait;
    private RelativeLayout roadNameContainer;
    private NightModeTextView roadNameHolder;
    private LinearLayout zoomAndPreviewLayout;
    private RelativeLayout middleLayout;
    /**
     * Restriction banner: updateForbiddenVisibility shows or hides it and updateForbiddenMargin
     * moves its top margin.
     */
    private LinearLayout forbiddenLayout;
    private TextView forbiddenHolder;
    private NightModeTextView forbiddenLabelHolder;
    private NextTurnTipView nextTurnTipHolder;
    private ZoomInIntersectionView zoomInIntersection;
    /**
     * Built-in traffic button from the layout; trafficButtonHolder is the caller-supplied one from
     * setTrafficButtonView.
     */
    private TrafficButtonView tmcTrafficButton;
    private TrafficButtonView trafficButtonHolder;
    /**
     * Built-in preview button; overviewButtonView is the caller-supplied one, and
     * onNaviViewShowMode sets both checked states from overviewChecked.
     */
    private OverviewButtonView previewButton;
    private OverviewButtonView overviewButtonView;
    private DirectionView directionView;
    private ZoomButtonView zoomButton;
    private ZoomButtonView zoomButtonLayout;
    /**
     * Speed text handed to naviView.setNaviSpeed; layoutNaviInfoExpanded sets its top margin to 30
     * dp in landscape and 5 dp in portrait.
     */
    private TextView naviSpeedHolder;
    /**
     * Landscape info panel; naviInfoPortrait is the portrait one, and updateInfoPanelOrientation
     * shows at most one of the two.
     */
    private NaviInfoLayout_L naviInfoLayout;
    private NaviInfoLayout_P naviInfoPortrait;
    private DirectionView directionViewRoot;
    private RelativeLayout driveWayContainer;
    private DriveWayView driveWayLayout;

    /**
     * Caller-supplied intersection view from setZoomInIntersectionView; the built-in one is
     * zoomInIntersection, and onDestroy2 recycles both.
     */
    private ZoomInIntersectionView zoomInIntersectionView;
    /**
     * Bottom bar shown only in portrait for navi types other than 2; naviInfoLayoutSim is its
     * counterpart for type 2, and both are hidden while the exit panel is on screen.
     */
    private NightModeLinearLayout naviInfoLandscape;
    private NightModeLinearLayout naviInfoLayoutSim;
    /**
     * Landscape footer, visible only in landscape while the layout is visible and the info panel
     * is collapsed.
     */
    private RelativeLayout footerLandContainer;
    /**
     * Prompt shown only out of navi mode; tapping it re-locks the car, and it is hidden on
     * arrival.
     */
    private TextView keepOnText;
    private NightModeTextView exitSimHolder;
    private NightModeLinearLayout naviAlertHolder;

    /**
     * Created last in the constructor; runs posted layout work and the delayed overview message 8,
     * and onDestroy2 clears its queue.
     */
    private MapViewHandler uiHandler;
    /**
     * Holds only the most recently added external listener: it is asked first on exit clicks and
     * told about cancel and settings taps, while naviView keeps every listener added.
     */
    private AMapNaviViewListener naviListener;
    /**
     * Not null after the constructor, which fills in defaults, and setViewOptions ignores null.
     */
    private AMapNaviViewOptions viewOptions;
    /**
     * Host view that receives naviRootLayout; onDestroy2 removes all of its children.
     */
    private AMapNaviView mapView;


    /**
     * 禁限行提示信息
     */
    private AMapNotAvoidInfo notAvoidInfo;
    /**
     * 上次重新算路时间
     */
    private long lastRecalcTime;
    /**
     * Scale animations for the exit panel and the bottom bars. Each scales only X, between 0 and
     * full width, with Y fixed at 1.0. The Left pair pivots at the left edge (0.0) and the Right
     * ones at the right edge (1.0). The constructor sets each to 300 ms.
     */
    private ScaleAnimation animInLeft = new ScaleAnimation(0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private ScaleAnimation animOutLeft = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    /**
     * The Alt pair repeats the right-pivot curves as separate instances; they run on
     * naviInfoLayoutSim while the plain Right ones run on naviInfoLandscape, so each bar animates
     * with its own object.
     */
    private ScaleAnimation animOutRightAlt = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private ScaleAnimation animInRight = new ScaleAnimation(0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private ScaleAnimation animOutRight = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
    private ScaleAnimation animInRightAlt = new ScaleAnimation(0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF,
            1.0f, Animation.RELATIVE_TO_SELF, 0.0f);

    /**
     * Display size in pixels, filled by readScreenSize; they stay 0 until onNaviViewLoaded or
     * onConfigurationChanged2 runs, and the width and margin maths below uses them as they are.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * 上次布局的高度
     */
    private int lastLayoutHeight = 0;
    /**
     * 上次布局的宽度
     */
    private int lastLayoutWidth = 0;
    /**
     * readScreenSize recomputes this as screenWidth / 2; 1000 is only the starting value.
     */
    private int halfScreenWidth = 1000;
    /**
     * 屏幕高度的40%
     */
    private int mapPanelHeight = 500;
    /**
     * 锁地图时，默认中心
     */
    private double mapCenterX = 0.5;
    /**
     * Fraction of the height for the locked map center; 2/3 unless viewOptions gives a positive Y.
     */
    private double mapCenterY = 2.0 / 3;
    /**
     * Set from the show mode in onNaviViewShowMode: mode 1 gives navi mode without overview, mode
     * 2 navi mode with overview, mode 3 neither; other values leave both flags as they were.
     */
    private boolean isNaviMode = true;
    private boolean overviewChecked = false;

    /**
     * Sum of the parallel and elevated flags from the last notifyParallelRoad; it is only compared
     * with 0, to widen the logo's left margin when switch buttons are present.
     */
    private int roadStatusFlags = 0;

    /**
     * 最外层的布局
     */
    private RelativeLayout naviRootLayout;
    /**
     * 模拟导航是否在运行（未暂停）
     */
    private boolean isNaviRunning = true;
    /**
     * Can be true only in navi mode outside overview, because layoutNaviInfoExpanded forces false
     * otherwise; most visibility and margin helpers read it.
     */
    private boolean naviInfoExpanded = false;
    /**
     * Written by a(boolean, float); while panelShifted is true, the forbidden banner's top margin
     * becomes panelOffsetHolder + 8 dp.
     */
    private boolean panelShifted = false;
    private int panelOffsetHolder = 0;
    /**
     * 模拟导航速度档位
     */
    private int emulatorSpeedHolder = 2;

    /**
     * Forwards the four setting callbacks: a(int) to recalculateRouteInternal with that strategy,
     * b(int) to updateDayNightMode, c(int) to setNaviMode and a(boolean) to updateAutoChangeZoom.
     */
    private com.amap.api.navi.services.view.a.a_2 settingChangeListener = new com.amap.api.navi.services.view.a.a_2() {
        @Override
        public final void a(int i) {
            recalculateRouteInternal(i);
        }

        @Override
        public final void b(int i) {
            updateDayNightMode(i);
        }

        @Override
        public final void c(int i) {
            setNaviMode(i);
        }

        @Override
        public final void a(boolean z) {
            updateAutoChangeZoom(z);
        }
    };

    /**
     * Speed-mode label that onClick cycles through three texts; it is the last view looked up in
     * the constructor.
     */
    private TextView speedHolder;

    /**
     * @param mapView       MapView
     * @param viewOptions   NaviViewOptions
     */
    public NaviViewWrapper(AMapNaviView mapView, AMapNaviViewOptions viewOptions) {
        // Stored first, possibly null; defaults replace null once naviView exists.
        this.viewOptions = viewOptions;
        this.mapView = mapView;
        // A NaviContext wrapper is replaced by its base context, so the engine, the inflater and
        // the dp conversions all use the underlying context.
        Context parent = mapView.getContext();
        if (parent instanceof NaviContext) {
            context = ((NaviContext) parent).getBaseContext();
        } else {
            context = parent;
        }
        // The try blocks nest: view lookup and listener setup each catch and report their own
        // errors with their own tag, so a failure in lookup still lets listener setup run, and the
        // outer block catches failures in inflation or engine access.
        try {
            naviEngine = AMapNavi.getInstance(context);
            naviRootLayout = (RelativeLayout) AppContextHolder.inflate(context,
                    R.layout.amap_navi_api_navi_fragment, null);
            mapView.addView(naviRootLayout);
            // Added at index 0 so it is drawn first and every inflated control stays above it.
            naviView = new BaseNaviView(context);
            naviRootLayout.addView(naviView, 0);
            if (this.viewOptions == null) {
                this.viewOptions = new AMapNaviViewOptions();
            }
            // All six scale animations get the same 300 ms.
            animInLeft.setDuration(300);
            animOutLeft.setDuration(300);
            animInRight.setDuration(300);
            animOutRight.setDuration(300);
            animInRightAlt.setDuration(300);
            animOutRightAlt.setDuration(300);
            try {
                zoomInIntersection = (ZoomInIntersectionView) naviRootLayout.findViewById(R.id.navi_sdk_enlarge_road_layout);
                directionViewRoot = (DirectionView) naviRootLayout.findViewById(R.id.navi_sdk_directionView);
                driveWayContainer = (RelativeLayout) naviRootLayout.findViewById(R.id.drive_way_container);
                driveWayLayout = (DriveWayView) naviRootLayout.findViewById(R.id.navi_sdk_drive_way);
                naviInfoLayout = (NaviInfoLayout_L) naviRootLayout.findViewById(R.id.navi_sdk_info_expand_land);
                naviInfoPortrait = (NaviInfoLayout_P) naviRootLayout.findViewById(R.id.navi_sdk_info_expand_port);
                naviSpeedHolder = (TextView) naviRootLayout.findViewById(R.id.navi_sdk_navi_speed);
                naviInfoLandscape = (NightModeLinearLayout) naviRootLayout.findViewById(R.id.navigation_info_layout);
                naviInfoLayoutSim = (NightModeLinearLayout) naviRootLayout.findViewById(R.id.navigation_info_layout_sim);
                footerLandContainer = (RelativeLayout) naviRootLayout.findViewById(R.id.navigation_footer_land_container);
                keepOnText = (TextView) naviRootLayout.findViewById(R.id.keep_on_navigation_caption_portrait);
                exitNaviPortrait = (NightModeTextView) naviRootLayout.findViewById(R.id.exit_navigation_portrait);
                exitNaviLand = (NightModeTextView) naviRootLayout.findViewById(R.id.exit_navigation_land);
                exitLayout = (RelativeLayout) naviRootLayout.findViewById(R.id.exit_layout);
                naviAlertHolder = (NightModeLinearLayout) naviRootLayout.findViewById(R.id.navi_alert_layout);
                exitNaviText = (NightModeTextView) naviRootLayout.findViewById(R.id.exit_navi_tv);
                cancelNaviHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.cancel_navi_tv);
                footerImageHolder = (NightModeImageView) naviRootLayout.findViewById(R.id.navi_footer_line_end);
                settingsPortraitHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.navigation_settings_portrait);
                settingsLandText = (NightModeTextView) naviRootLayout.findViewById(R.id.navigation_settings_land);
                remainingInfoPortrait = (LinearLayout) naviRootLayout.findViewById(R.id.remaining_info_portrait);
                remainingDistanceHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.remaining_distance_portrait);
                remainingTimeHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.remaining_time_portrait);
                remainingTxtHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.remaining_txt_portrait);
                roadSwitchesContainer = (FrameLayout) naviRootLayout.findViewById(R.id.navigation_road_switches_container);
                roadSwitchesImage = (NightModeImageView) naviRootLayout.findViewById(R.id.navigation_road_switches);
                elevateHolder = (NightModeImageView) naviRootLayout.findViewById(R.id.navigation_elevate_switches);
                tmcTrafficButton = (TrafficButtonView) naviRootLayout.findViewById(R.id.navi_sdk_lbs_navi_route_tmc);
                zoomAndPreviewLayout = (LinearLayout) naviRootLayout.findViewById(R.id.navi_sdk_autonavi_zoom_and_preview_view);
                zoomButtonLayout = (ZoomButtonView) naviRootLayout.findViewById(R.id.navi_sdk_zoom_button_view);
                previewButton = (OverviewButtonView) naviRootLayout.findViewById(R.id.navi_sdk_autonavi_btn_preview);
                trafficBarHolder = (TrafficProgressBar) naviRootLayout.findViewById(R.id.navi_traffic_bar);
                roadNameContainer = (RelativeLayout) naviRootLayout.findViewById(R.id.road_name_container);
                roadNameHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.navi_road_name);
                middleLayout = (RelativeLayout) naviRootLayout.findViewById(R.id.navi_sdk_lbs_navi_middle_layout);
                refreshButton = (NightModeImageView) naviRootLayout.findViewById(R.id.navi_sdk_refresh);
                forbiddenLayout = (LinearLayout) naviRootLayout.findViewById(R.id.navi_sdk_forbidden);
                forbiddenHolder = (TextView) naviRootLayout.findViewById(R.id.navi_sdk_text_forbidden);
                forbiddenLabelHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.navi_sdk_text_forbidden_label);
                exitSimHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.exit_navigation_sim);
                continueHolder = (NightModeTextView) naviRootLayout.findViewById(R.id.autonavi_continue_navi);
                speedHolder = (TextView) naviRootLayout.findViewById(R.id.autonavi_speed_mode);


                // 15 dp padding on both sides of the road name; onMapTypeChanged applies the same
                // values again.
                roadNameHolder.setPadding(DensityUtils.dp(context, 15), roadNameHolder.getPaddingTop(),
                        DensityUtils.dp(context, 15), roadNameHolder.getPaddingBottom());

                // Built-in views are passed to naviView with true as the second argument; the
                // public setters below pass false for views supplied by the caller.
                naviView.setZoomInIntersectionView(zoomInIntersection, true);
                naviView.setDirectionView(directionViewRoot, true);
                naviView.setDriveWayView(driveWayLayout, true);
                naviView.setTrafficButtonView(tmcTrafficButton, true);
                naviView.setOverviewButtonView(previewButton, true);
                naviView.setZoomButtonView(zoomButtonLayout, true);
                naviView.setTrafficProgressBar(trafficBarHolder, true);
                naviView.setNaviSpeed(naviSpeedHolder);
            } catch (Throwable e) {
                DensityUtils.logError(e);
                ErrorReporter.report(e, "AMapNaviView", "findView()");
            }
            try {
                // Registers for engine navigation and parallel-road callbacks, which onDestroy2
                // removes; every click target below goes to onClick, which tells them apart by
                // view id.
                naviEngine.addAMapNaviListener(this);
                naviEngine.addParallelRoadListener(this);
                exitNaviPortrait.setOnClickListener(this);
                exitNaviLand.setOnClickListener(this);
                exitNaviText.setOnClickListener(this);
                cancelNaviHolder.setOnClickListener(this);
                keepOnText.setOnClickListener(this);
                settingsPortraitHolder.setOnClickListener(this);
                settingsLandText.setOnClickListener(this);
                roadSwitchesImage.setOnClickListener(this);
                elevateHolder.setOnClickListener(this);
                refreshButton.setOnClickListener(this);
                exitSimHolder.setOnClickListener(this);
                continueHolder.setOnClickListener(this);
                speedHolder.setOnClickListener(this);
                // The landscape panel's continue and simulation-speed buttons also go to onClick.
                naviInfoLayout.getContinueButton().setOnClickListener(this);
                naviInfoLayout.getSimSpeedButton().setOnClickListener(this);
            } catch (Throwable e) {
                DensityUtils.logError(e);
                ErrorReporter.report(e, "AMapNaviView", "initListener()");
            }
            // Handler() binds to the looper of the constructing thread, so posted runnables and
            // message 8 run there.
            uiHandler = new MapViewHandler(this);
        } catch (Throwable e) {
            DensityUtils.logError(e);
            ErrorReporter.report(e, "AMapNaviView", "init()");
        }
    }

    /**
     * 更新TMC的view位置
     */
    private void updateTmcLayout() {
        // Uses the sizes cached by readScreenSize, which are 0 before it has run.
        naviView.layoutTMC(naviView.isOrientationLandscape(), screenWidth, screenHeight);
    }

    /**
     * Closes the fragment under tag only if it is an instance of e, using dismissAllowingStateLoss
     * so it also works after the activity has saved its state; does nothing before onCreate2 sets
     * activity, and any error is only printed.
     */
    private void dismissDialogByTag(String tag) {
        try {
            if (activity == null) {
                return;
            }
            FragmentManager fm = activity.getFragmentManager();
            Fragment df = fm.findFragmentByTag(tag);
            if (df instanceof e) {
                ((e) df).dismissAllowingStateLoss();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 隐藏退出导航面板
     */
    private void hideExitPanel() {
        // Set GONE before the visibility pass so the exitLayout.isShown check in
        // updateNaviPanelVisibility already sees it hidden and lets the bottom bars return; those
        // bars then scale in from their right edge.
        exitLayout.setVisibility(View.GONE);
        exitLayout.startAnimation(animOutLeft);
        updateNaviPanelVisibility();
        naviInfoLandscape.startAnimation(animInRight);
        naviInfoLayoutSim.startAnimation(animInRightAlt);
    }

    /**
     * 按横竖屏调整控件边距和地图内边距
     */
    private void layoutControlsForMode() {
        // Bottom padding under the zoom and preview column: 3 dp in landscape, the footer
        // dimension resource in portrait.
        int margins = naviView.isOrientationLandscape() ? DensityUtils.dp(context, 3)
                : (int) AppContextHolder.getResources().getDimension(R.dimen.navi_below_margin_footer);
        zoomAndPreviewLayout.setPadding(zoomAndPreviewLayout.getPaddingLeft(), zoomAndPreviewLayout.getPaddingTop(),
                zoomAndPreviewLayout.getPaddingRight(), margins);

        // Applies the current expanded state again, which also recomputes the lock center and the
        // lane, road-name and speed positions for the current orientation.
        layoutNaviInfoExpanded(naviInfoExpanded);

        // A rect from RouteOverlayOptions is used as given. Otherwise the defaults keep the route
        // clear of the info panel: landscape left = 180 dp panel width + 68 = 248 dp, portrait top
        // = 114 dp panel height + 68 = 182 dp.
        Rect padding = null;
        RouteOverlayOptions options = viewOptions.getRouteOverlayOptions();
        if (options != null && options.getRect() != null) {
            padding = options.getRect();
        } else {
            if (naviView.isOrientationLandscape()) {
                padding = new Rect(DensityUtils.dp(context, 180) + DensityUtils.dp(context, 68),
                        DensityUtils.dp(context, 58), DensityUtils.dp(context, 40), DensityUtils.dp(context, 65));
            } else {
                padding = new Rect(DensityUtils.dp(context, 65),
                        DensityUtils.dp(context, 114) + DensityUtils.dp(context, 68), DensityUtils.dp(context, 65),
                        DensityUtils.dp(context, 120));
            }
        }
        naviView.setMapViewPadding(padding);
        updateInfoPanelOrientation();
    }

    /**
     * 按导航类型更新控件
     */
    private void updateNaviTypeViews() {
        // Reads the engine's current navi type; onCreate2 and onStartNavi call this so the
        // type-dependent controls follow the running navigation.
        int type = naviEngine.getNaviType();
        refreshButton.setVisibility(!isNaviMode && type == 1 ? View.VISIBLE : View.GONE);
        // Type 2 gets the same pause label that onClick writes on resume; the button is visible if
        // the settings menu is enabled or the type is 2.
        settingsLandText.setText(type == 2 ? "暂停" : "设置");
        settingsLandText.setVisibility(viewOptions.isSettingMenuEnabled() ? View.VISIBLE :
                (type == 2 ? View.VISIBLE : View.GONE));
        naviInfoLayout.updateEmulatorInfo(emulatorSpeedHolder);
        naviInfoLayout.updateLandContinueLayout(isNaviMode, type);
        // GPS indicators are hidden on both panels for type 2.
        naviInfoLayout.setGPSViewVisible(type != 2);
        naviInfoPortrait.setGPSViewVisible(type != 2);
        updateNaviPanelVisibility();
        setSpeedViewVisibilityInternal();
    }

    /**
     * Applies viewOptions to the page: layout visibility, engine settings, settings-menu buttons
     * and custom button bitmaps, then each visibility helper and finally the lock center. Called
     * from setViewOptions and onNaviViewLoaded; any error is reported under the checkViewOptions
     * tag.
     */
    private void setNaviTypeViewsForMode() {
        try {
            layoutIntersectionViewInternal();
            zoomAndPreviewLayout.setVisibility(viewOptions.isLayoutVisible() ? View.VISIBLE : View.GONE);
            middleLayout.setVisibility(viewOptions.isLayoutVisible() ? View.VISIBLE : View.GONE);

            // Brightness and traffic and camera update switches go into the engine's settings
            // object, not just into the view.
            naviEngine.getNaviSetting().setScreenAlwaysBright(viewOptions.isScreenAlwaysBright());
            naviEngine.getNaviSetting().setTrafficInfoUpdateEnabled(viewOptions.isTrafficInfoUpdateEnabled());
            naviEngine.getNaviSetting().setCameraInfoUpdateEnabled(viewOptions.isCameraInfoUpdateEnabled());
            boolean isShow = viewOptions.isSettingMenuEnabled();

            footerImageHolder.setVisibility(isShow ? View.VISIBLE : View.GONE);
            settingsPortraitHolder.setVisibility(isShow ? View.VISIBLE : View.GONE);
            // Without the settings menu the landscape button stays visible only for type 2, the
            // same rule as in updateNaviTypeViews.
            if (!isShow) {
                if (naviEngine.getNaviType() == 2) {
                    settingsLandText.setVisibility(View.VISIBLE);
                } else {
                    settingsLandText.setVisibility(View.GONE);
                }
            } else {
                settingsLandText.setVisibility(View.VISIBLE);
            }
            if (previewButton != null) {
                previewButton.reDrawBackground(viewOptions.getDefaultOverBitmap(),
                        viewOptions.getPressedOverBitmap());
            }
            if (tmcTrafficButton != null) {
                tmcTrafficButton.reDrawBackground(viewOptions.getDefaultTrafficBitmap(),
                        viewOptions.getPressedTrafficBitmap());
            }

            updatePreviewVisibility();
            updateTrafficButtonVisibility();
            updateRoadSwitchesVisibility();
            updateNaviPanelVisibility();
            updateInfoPanelOrientation();
            updateRoadNameVisibility();
            updateLogoMargins();
            setTrafficLine(viewOptions.isTrafficLine());
            // Runs last so the lock center reflects the options applied above.
            readMapCenter();
        } catch (Throwable e) {
            DensityUtils.logError(e);
            ErrorReporter.report(e, "AMapNaviView", "checkViewOptions()");
        }
    }

    /**
     * Turns a mode into two option flags: 0 gives auto on, night off; 1 gives auto off, night off;
     * 2 gives auto off, night on; any other value keeps the defaults, auto on and night off.
     * naviView then reads the options again.
     */
    private void updateDayNightMode(int mode) {
        boolean autoNightMode = true;
        boolean night = false;
        if (mode != 0) {
            if (mode != 1) {
                if (mode == 2) {
                    autoNightMode = false;
                    night = true;
                }
            } else {
                autoNightMode = false;
            }
        }
        viewOptions.setAutoNaviViewNightMode(autoNightMode);
        viewOptions.setNaviNight(night);
        naviView.updateDayNightMode();
    }

    private void layoutNaviInfoExpanded(boolean expanded) {
        // Expansion is refused out of navi mode and in overview, so naviInfoExpanded can only
        // become true while the view follows the car.
        if (!isNaviMode || overviewChecked) {
            expanded = false;
        }
        naviInfoExpanded = expanded;
        // Both panels receive the negated flag.
        naviInfoLayout.expandNaviInfo(!expanded);
        naviInfoPortrait.expandNaviInfo(!expanded);
        // In landscape the expanded panel is half the screen wide and 74 dp tall (960 px on a 1920
        // px screen), and the collapsed one is a 180 dp column of full height; in portrait only
        // the height changes, 40 dp expanded or 114 dp collapsed.
        if (naviView.isOrientationLandscape()) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) naviInfoLayout.getLayoutParams();
            if (expanded) {
                layoutParams.width = screenWidth / 2;
                layoutParams.height = DensityUtils.dp(context, 74);
            } else {
                layoutParams.width = DensityUtils.dp(context, 180);
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            }
            naviInfoLayout.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) naviInfoPortrait.getLayoutParams();
            if (expanded) {
                layoutParams.height = DensityUtils.dp(context, 40);
            } else {
                layoutParams.height = DensityUtils.dp(context, 114);
            }
            naviInfoPortrait.setLayoutParams(layoutParams);
        }
        // Recomputes mapCenterX for the new state before the lane and road-name margins below use
        // it.
        readMapCenter();
        boolean landscape = naviView.isOrientationLandscape();
        // When naviView is an instance of c it positions the lanes itself; otherwise the lane
        // container is placed here.
        if (naviView instanceof c) {
            naviView.resetLaneInfoLocation(naviInfoExpanded, landscape, screenWidth, screenHeight);
        } else {
            RelativeLayout.LayoutParams laneParams = (RelativeLayout.LayoutParams) driveWayContainer.getLayoutParams();
            if (landscape) {
                laneParams.topMargin = DensityUtils.dp(context, 20);
                // Left margin = screenWidth × (2·mapCenterX − 1). On 1920 px, 0.65 gives 576 px
                // and 0.75 gives 960 px, which is the right edge of the half-width expanded panel.
                laneParams.leftMargin = (int) (screenWidth * (mapCenterX * 2.0 - 1.0));
            } else {
                if (naviInfoExpanded) {
                    // Expanded portrait lanes sit 50 dp below mapPanelHeight, less their own
                    // height; getHeight is 0 while the lane view has not yet been laid out.
                    laneParams.topMargin = mapPanelHeight + DensityUtils.dp(context, 50) - driveWayLayout.getHeight();
                } else {
                    laneParams.topMargin = DensityUtils.dp(context, 140);
                }
                laneParams.leftMargin = 0;
            }
            driveWayContainer.setLayoutParams(laneParams);
        }
        // In landscape the road name takes the same left offset as the lanes; in portrait its
        // bottom margin is 10 dp expanded and 64 dp collapsed, so it clears the taller bottom bar.
        RelativeLayout.LayoutParams roadNameParams = (RelativeLayout.LayoutParams) roadNameContainer.getLayoutParams();
        if (naviView.isOrientationLandscape()) {
            roadNameParams.leftMargin = (int) (screenWidth * (mapCenterX * 2.0 - 1.0));
            roadNameParams.bottomMargin = DensityUtils.dp(context, 10);
        } else {
            if (naviInfoExpanded) {
                roadNameParams.bottomMargin = DensityUtils.dp(context, 10);
            } else {
                roadNameParams.bottomMargin = DensityUtils.dp(context, 64);
            }
            roadNameParams.leftMargin = 0;
        }
        roadNameContainer.setLayoutParams(roadNameParams);
        // An instance of c also repositions its own speed view.
        if (naviView instanceof c) {
            naviView.layoutSpeed(naviInfoExpanded, naviView.isOrientationLandscape(), screenWidth);
        }
        RelativeLayout.LayoutParams speedParams = (RelativeLayout.LayoutParams) naviSpeedHolder.getLayoutParams();
        if (naviView.isOrientationLandscape()) {
            speedParams.topMargin = DensityUtils.dp(context, 30);
        } else {
            speedParams.topMargin = DensityUtils.dp(context, 5);
        }
        naviSpeedHolder.setLayoutParams(speedParams);
        // Finally refreshes each visibility that depends on naviInfoExpanded, plus the logo
        // margins.
        updateNaviPanelVisibility();
        updateForbiddenVisibility();
        updatePreviewVisibility();
        updateRoadSwitchesVisibility();
        updateLogoMargins();
    }

    /**
     * 重新算路
     */
    private void recalculateRouteInternal(int strategy) {
        // No recalculation after arrival, only a toast.
        if (naviView.isArrivedEnd()) {
            ToastUtils.show(context, "已到达目的地");
        } else if (System.currentTimeMillis() - lastRecalcTime > 6000) {
            try {
                if (activity != null) {
                    FragmentManager fragmentManager = activity.getFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentByTag("custom_loading_dialog");
                    // A dialog already under the tag is dismissed first, so at most one is shown;
                    // onCalculateRouteSuccess or onCalculateRouteFailure dismisses it again.
                    if (fragment instanceof e) {
                        ((e) fragment).dismiss();
                    }
                    DialogFragment loadingDialog = new e();
                    loadingDialog.setCancelable(true);
                    loadingDialog.show(fragmentManager, "custom_loading_dialog");
                }
            } catch (Throwable throwable) {
                // Dialog errors are only printed, so the recalculation below still runs.
                throwable.printStackTrace();
            }
            naviEngine.reCalculateRoute(strategy);
            // The timestamp is taken after the request is issued.
            lastRecalcTime = System.currentTimeMillis();
        } else {
            ToastUtils.show(context, "当前为最优路线");
        }
    }

    /**
     * 移动锁定地图中心点位置
     */
    private void applyCustomLockCenterInternal() {
        // Pushes the current center fractions; readMapCenter and applyCustomLockCenter2 call this
        // after a mode or size change.
        naviView.setCustomizedLockCenter(mapCenterX, mapCenterY);
    }

    /**
     * A positive option value wins, and 0 or below counts as unset. Otherwise X is 0.5 in
     * portrait, 0.65 in collapsed landscape and 0.75 in expanded landscape, and Y is 2/3. The
     * result is applied at once.
     */
    private void readMapCenter() {
        if (viewOptions.getMapCenter_X() > 0) {
            mapCenterX = viewOptions.getMapCenter_X();
        } else {
            if (naviView.isOrientationLandscape()) {//横屏显示
                if (naviInfoExpanded) {
                    mapCenterX = 0.75;
                } else {
                    mapCenterX = 0.65;
                }
            } else {
                mapCenterX = 0.5;
            }
        }
        if (viewOptions.getMapCenter_Y() > 0) {
            mapCenterY = viewOptions.getMapCenter_Y();
        } else {
            mapCenterY = 2.0 / 3;
        }
        applyCustomLockCenterInternal();
    }

    private void updateTrafficButtonVisibility() {
        if (null != tmcTrafficButton) {
            // Visible only out of navi mode and only with the traffic layer enabled.
            tmcTrafficButton.setVisibility(isNaviMode || !viewOptions.isTrafficLayerEnabled() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Logo margins: with the layout off, 12 dp bottom and 5 dp left; expanded landscape puts the
     * logo 12 dp right of the half-screen panel; collapsed layouts clear the bottom bar (72 or 70
     * dp) and add 60 dp on the left when switch buttons are present, so landscape 192 dp becomes
     * 252 dp.
     */
    private void updateLogoMargins() {
        int bottom = 0;
        int left = 0;
        if (!viewOptions.isLayoutVisible()) {
            bottom = DensityUtils.dp(context, 12);
            left = DensityUtils.dp(context, 5);
        } else if (naviInfoExpanded) {
            if (naviView.isOrientationLandscape()) {//横屏
                bottom = DensityUtils.dp(context, 12);
                left = screenWidth / 2 + DensityUtils.dp(context, 12);
            } else {//竖屏
                bottom = DensityUtils.dp(context, 10);
                left = DensityUtils.dp(context, 5);
            }
        } else {
            if (naviView.isOrientationLandscape()) {
                left = roadStatusFlags == 0 ? DensityUtils.dp(context, 192) : DensityUtils.dp(context, 252);
                bottom = DensityUtils.dp(context, 72);
            } else {
                left = roadStatusFlags == 0 ? DensityUtils.dp(context, 5) : DensityUtils.dp(context, 65);
                bottom = DensityUtils.dp(context, 70);
            }
        }
        // Skipped until onCreate2 caches aMap.
        if (aMap != null) {
            aMap.getUiSettings().setLogoBottomMargin(bottom);
            aMap.getUiSettings().setLogoLeftMargin(left);
        }
    }

    /**
     * 更新路口放大图的位置
     */
    private void layoutIntersectionViewInternal() {
        // Nothing to position while the layout is hidden.
        if (!viewOptions.isLayoutVisible()) {
            return;
        }
        naviView.layoutIntersectionView(naviView.isOrientationLandscape(), screenWidth, screenHeight);
    }

    /**
     * Top margin is 8 dp, or panelOffsetHolder + 8 dp while panelShifted; an offset of 40 gives 48
     * dp.
     */
    private void updateForbiddenMargin() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) forbiddenLayout.getLayoutParams();
        if (panelShifted) {
            layoutParams.topMargin = DensityUtils.dp(context, panelOffsetHolder + 8);
        } else {
            layoutParams.topMargin = DensityUtils.dp(context, 8);
        }
        forbiddenLayout.setLayoutParams(layoutParams);
    }

    /**
     * 按横竖屏显示对应的导航信息面板
     */
    private void updateInfoPanelOrientation() {
        // With the layout visible exactly one of the two panels is shown, chosen by orientation;
        // with it hidden both are GONE.
        boolean isLand = naviView.isOrientationLandscape();
        naviInfoLayout.setVisibility(viewOptions.isLayoutVisible() && isLand ? View.VISIBLE : View.GONE);
        naviInfoPortrait.setVisibility(!viewOptions.isLayoutVisible() || isLand ? View.GONE : View.VISIBLE);
    }

    /**
     * 从系统里面读取屏幕尺寸
     */
    private void readScreenSize() {
        // Uses the default display's size; 1080 × 2340 gives mapPanelHeight 936, the 40% truncated
        // to int, and halfScreenWidth 540.
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        mapPanelHeight = (int) (screenHeight * 0.4);
        halfScreenWidth = screenWidth / 2;
    }


    /**
     * Bottom bars need the layout visible and the panel collapsed. In portrait one of
     * naviInfoLandscape (types other than 2) or naviInfoLayoutSim (type 2) shows, unless the exit
     * panel is on screen; in landscape only the footer container shows.
     */
    private void updateNaviPanelVisibility() {
        if (viewOptions.isLayoutVisible() && !naviInfoExpanded) {
            boolean isLand = naviView.isOrientationLandscape();
            naviInfoLandscape.setVisibility(!isLand && !exitLayout.isShown()
                    && naviEngine.getNaviType() != 2 ? View.VISIBLE : View.GONE);
            naviInfoLayoutSim.setVisibility(!isLand && !exitLayout.isShown()
                    && naviEngine.getNaviType() == 2 ? View.VISIBLE : View.GONE);
            footerLandContainer.setVisibility(isLand ? View.VISIBLE : View.GONE);
        } else {
            naviInfoLandscape.setVisibility(View.GONE);
            naviInfoLayoutSim.setVisibility(View.GONE);
            footerLandContainer.setVisibility(View.GONE);
        }
    }

    private void updateAutoChangeZoom(boolean autoChangeZoom) {
        // Stores the flag in viewOptions first, then asks naviView to read it.
        viewOptions.setAutoChangeZoom(autoChangeZoom);
        naviView.updateAutoChangeZoom();
    }

    /**
     * 更新车速显示
     */
    private void setSpeedViewVisibilityInternal() {
        // The speed view needs all three at once: engine type 0, navi type 1 and navi mode.
        int speedVisible = (naviEngine.getEngineType() == 0
                && naviEngine.getNaviType() == 1 && isNaviMode)
                ? View.VISIBLE : View.GONE;
        naviView.setSpeedViewVisibility(speedVisible);
    }

    private void updateRoadSwitchesVisibility() {
        if (roadSwitchesContainer != null) {
            roadSwitchesContainer.setVisibility(viewOptions.isLayoutVisible() && !naviInfoExpanded
                    ? View.VISIBLE : View.GONE);
        }
    }

    private void updateForbiddenVisibility() {
        if (forbiddenLayout == null) {
            return;
        }
        // The banner needs navi mode, a collapsed panel, no arrival yet and stored restriction
        // info, which onNaviInfoUpdate clears whenever no valid info arrives.
        if (isNaviMode && !naviInfoExpanded && !naviView.isArrivedEnd() && notAvoidInfo != null) {
            forbiddenLayout.setVisibility(View.VISIBLE);
        } else {
            forbiddenLayout.setVisibility(View.GONE);
        }
    }

    private void updatePreviewVisibility() {
        if (previewButton != null) {
            // Needs all four: layout visible, the route list button enabled, navi mode and a
            // collapsed panel.
            boolean isShow = viewOptions.isLayoutVisible() && viewOptions.isRouteListButtonShow()
                    && isNaviMode && !naviInfoExpanded;
            previewButton.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    private void updateRoadNameVisibility() {
        // Hidden when the layout is off, when not in navi mode, when the text is empty or when it
        // equals the fixed road-name string tested here; shown otherwise.
        if (!viewOptions.isLayoutVisible() || TextUtils.isEmpty(roadNameHolder.getText().toString())
                || "无名道路".equals(roadNameHolder.getText().toString())
                || !isNaviMode) {
            roadNameHolder.setVisibility(View.GONE);
        } else {
            roadNameHolder.setVisibility(View.VISIBLE);
        }
    }

    public final AMap getMap() {
        // Reads through naviView on each call, unlike the aMap field cached once in onCreate2.
        return naviView.getMap();
    }

    public final void setZoomInIntersectionView(ZoomInIntersectionView zoomInIntersectionView) {
        // Null is ignored, keeping any earlier view; the view is kept for the getter and for
        // cleanup in onDestroy2, and naviView gets it with false.
        if (null == zoomInIntersectionView) {
            return;
        }
        this.zoomInIntersectionView = zoomInIntersectionView;
        naviView.setZoomInIntersectionView(zoomInIntersectionView, false);
    }

    public final void setCarOverlayVisible(boolean isVisible) {
        naviView.setCarOverlayVisible(isVisible);
    }

    public final int getLockTilt() {
        return naviView.getLockTilt();
    }

    public final void onPause2() {
        // Each lifecycle forward catches and reports its own error, so a failure inside naviView
        // does not reach the host.
        try {
            naviView.onPause();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e, "AMapNaviView", "onPause()");
        }
    }

    public final boolean isNaviInfoExpanded() {
        return naviInfoExpanded;
    }

    public final void displayOverview() {
        naviView.displayOverview();
    }

    public final boolean isOrientationLandscape() {
        return naviView.isOrientationLandscape();
    }

    public final void setOnMapTouchListener(AMap.OnMapTouchListener onMapTouchListener) {
        naviView.setOnMapTouchListener(onMapTouchListener);
    }

    public final void setOnMarkerClickListener(AMap.OnMarkerClickListener onMarkerClickListener) {
        naviView.setOnMarkerClickListener(onMarkerClickListener);
    }

    public final void onSaveInstanceState2(Bundle outState) {
        try {
            naviView.onSaveInstanceState(outState);
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e, "AMapNaviView", "onSaveInstanceState(android.os.Bundle paramBundle)");
        }
    }

    /**
     * 获取锁地图时，地图中心点占屏幕宽的百分比
     *
     * @return 中心点
     */
    public final double getMapCenterX() {
        return mapCenterX;
    }

    public final void onDestroy2() {
        // Engine listeners are removed first so no callbacks arrive while views are torn down.
        // Then naviView is destroyed, built-in and caller-supplied widgets are hidden and, where
        // they have it, recycled, mapView's children are removed and the inflate cache is cleared.
        try {
            naviEngine.removeAMapNaviListener(this);
            naviEngine.removeParallelRoadListener(this);
            naviView.onDestroy();
            if (zoomInIntersection != null) {
                zoomInIntersection.setVisibility(View.GONE);
                zoomInIntersection.recycleResource();
            }
            if (zoomInIntersectionView != null) {
                zoomInIntersectionView.setVisibility(View.GONE);
                zoomInIntersectionView.recycleResource();
            }
            if (driveWayLayout != null) {
                driveWayLayout.setVisibility(View.GONE);
            }
            if (driveWayView != null) {
                driveWayView.setVisibility(View.GONE);
            }
            if (directionViewRoot != null) {
                directionViewRoot.setVisibility(View.GONE);
                directionViewRoot.recycleResource();
            }
            if (directionView != null) {
                directionView.setVisibility(View.GONE);
                directionView.recycleResource();
            }

            if (trafficBar != null) {
                trafficBar.setVisibility(View.GONE);
                trafficBar.recycleResource();
            }

            if (nextTurnTipHolder != null) {
                nextTurnTipHolder.setVisibility(View.GONE);
                nextTurnTipHolder.recycleResource();
            }

            if (tmcTrafficButton != null) {
                tmcTrafficButton.setVisibility(View.GONE);
            }

            if (trafficButtonHolder != null) {
                trafficButtonHolder.setVisibility(View.GONE);
                trafficButtonHolder.recycleResource();
            }

            if (previewButton != null) {
                previewButton.setVisibility(View.GONE);
                previewButton.recycleResource();
            }

            if (overviewButtonView != null) {
                overviewButtonView.setVisibility(View.GONE);
                overviewButtonView.recycleResource();
            }

            if (zoomButtonLayout != null) {
                zoomButtonLayout.setVisibility(View.GONE);
            }

            if (zoomButton != null) {
                zoomButton.setVisibility(View.GONE);
            }
            if (naviInfoLayout != null) {
                naviInfoLayout.recycle();
            }
            if (naviInfoPortrait != null) {
                naviInfoPortrait.recycle();
            }
            mapView.removeAllViews();
            // Drops queued work, including a delayed message 8, so displayOverview is not called
            // after destroy.
            uiHandler.removeCallbacksAndMessages(null);
            AppContextHolder.clearCache();
        } catch (Throwable e) {
            DensityUtils.logError(e);
            ErrorReporter.report(e, "AMapNaviView", "onDestroy()");
        }
    }

    public final void recoverLockMode() {
        naviView.recoverLockMode();
    }

    public final void setOnMapLoadedListener(AMap.OnMapLoadedListener onMapLoadedListener) {
        naviView.setOnMapLoadedListener(onMapLoadedListener);
    }

    public final DriveWayView getDriveWayView() {
        return driveWayView;
    }

    public final TrafficButtonView getTrafficButtonView() {
        return trafficButtonHolder;
    }

    public final void zoomOut() {
        naviView.zoomOut();
    }

    public final void onConfigurationChanged2() {
        try {
            // Screen size is read before the layout pass because layoutControlsForMode works in
            // screenWidth and screenHeight.
            readScreenSize();
            layoutControlsForMode();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e, "AMapNaviView", "onConfigurationChanged(Configuration newConfig)");
        }
    }

    public final void setTrafficLine(boolean isTrafficLine) {
        naviView.setTrafficLine(isTrafficLine);
    }

    public final void setDriveWayView(DriveWayView driveWayView) {
        if (null == driveWayView) {
            return;
        }
        this.driveWayView = driveWayView;
        naviView.setDriveWayView(driveWayView, false);
    }

    public final void setOnPolylineClickListener(AMap.OnPolylineClickListener polylineClickListener) {
        naviView.setOnPolylineClickListener(polylineClickListener);
    }

    public final void setOverviewButtonView(OverviewButtonView overviewButtonView) {
        if (null == overviewButtonView) {
            return;
        }
        this.overviewButtonView = overviewButtonView;
        naviView.setOverviewButtonView(overviewButtonView, false);
    }


    /**
     * Same pattern as the other setters: null keeps the old view, and the new one is stored for
     * getTrafficButtonView and cleanup and passed to naviView with false.
     */
    public final void setTrafficButtonView(TrafficButtonView trafficButtonView) {
        if (null == trafficButtonView) {
            return;
        }
        trafficButtonHolder = trafficButtonView;
        naviView.setTrafficButtonView(trafficButtonView, false);
    }

    public final AMapNaviViewOptions getViewOptions() {
        return viewOptions;
    }

    public final void onCreate2(Bundle savedInstanceState) {
        // Must run before the wrapper uses aMap or activity. It registers this object as view
        // listener and change listener, passes the options, caches the map, resolves the activity
        // from the context and then applies the type-dependent views.
        try {
            naviView.onCreate(savedInstanceState);
            naviView.addAMapNaviViewListener(this);
            naviView.setNaviViewChangeListener(this);
            naviView.setViewOptions(viewOptions);
            aMap = naviView.getMap();
            activity = DensityUtils.getActivity(context);
            updateNaviTypeViews();
        } catch (Throwable e) {
            DensityUtils.logError(e);
            ErrorReporter.report(e, "AMapNaviView", "onCreate(Bundle bundle)");
        }
    }


    public final TrafficBarView getTrafficBarView() {
        return trafficBar;
    }

    public final void onResume2() {
        try {
            naviView.onResume();
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e, "AMapNaviView", "onResume()");
        }
    }

    public final void setLockZoom(int lockZoom) {
        naviView.setLockZoom(lockZoom);
    }

    public final void setShowMode(int mode) {
        naviView.setShowMode(mode);
    }

    public final TrafficProgressBar getTrafficProgressBar() {
        return trafficProgressBar;
    }

    public final ZoomInIntersectionView getZoomInIntersectionView() {
        return zoomInIntersectionView;
    }


    public final void applyCustomLockCenter2() {
        // Layout hook: work runs only when naviView's size differs from the last recorded one, so
        // repeated passes at the same size do nothing. On a change it places the intersection view
        // and TMC bar again and re-applies the lock center and logo margins.
        try {
            // 尺寸变化时重新布局
            if (lastLayoutHeight != naviView.getHeight() || lastLayoutWidth != naviView.getWidth()) {
                lastLayoutHeight = naviView.getHeight();
                lastLayoutWidth = naviView.getWidth();
                layoutIntersectionViewInternal();

                updateTmcLayout();

                applyCustomLockCenterInternal();
                updateLogoMargins();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            ErrorReporter.report(e, "AMapNaviView",
                    "onLayout(boolean changed, int left, int top, int right,\n                            int bottom)");
        }
    }

    public final NextTurnTipView getNextTurnTipView() {
        return nextTurnTipHolder;
    }

    public final void setRouteMarkerVisible(boolean showStartAndEndMarker, boolean showPassedMarker, boolean showTmcProgressBar) {
        naviView.setRouteMarkerVisible(showStartAndEndMarker, showPassedMarker, showTmcProgressBar);
    }

    public final boolean isRouteOverviewNow() {
        return naviView.isRouteOverviewNow();
    }

    public final void setTrafficProgressBar(TrafficProgressBar trafficProgressBar) {
        if (null == trafficProgressBar) {
            return;
        }
        this.trafficProgressBar = trafficProgressBar;
        naviView.setTrafficProgressBar(trafficProgressBar, false);
    }

    public final void setLockTilt(int lockTilt) {
        naviView.setLockTilt(lockTilt);
    }

    public final void setTrafficLightsVisible(boolean isTrafficLightsVisible) {
        naviView.setTrafficLightsVisible(isTrafficLightsVisible);
    }

    public final void zoomIn() {
        naviView.zoomIn();
    }

    /**
     * 设置导航页面参数
     *
     * @see AMapNaviViewOptions
     */
    public final void setViewOptions(AMapNaviViewOptions aMapNaviViewOptions) {
        // Null keeps the current options.
        if (null == aMapNaviViewOptions) {
            return;
        }
        viewOptions = aMapNaviViewOptions;

        // The field is assigned before the update pass so each helper reads the new options;
        // naviView receives them afterwards.
        setNaviTypeViewsForMode();
        naviView.setViewOptions(aMapNaviViewOptions);
    }

    public final DirectionView getDirectionView() {
        return directionView;
    }

    public final boolean isAutoChangeZoom() {
        return viewOptions.isAutoChangeZoom();
    }

    public final void setZoomButtonView(ZoomButtonView zoomButtonView) {
        if (null == zoomButtonView) {
            return;
        }
        this.zoomButton = zoomButtonView;
        naviView.setZoomButtonView(zoomButtonView, false);
    }

    /**
     * 设置导航地图的显示模式
     */
    public final void setNaviMode(int aMapNaviMode) {
        naviView.setNaviMode(aMapNaviMode);
    }

    public final int getNaviMode() {
        return naviView.getNaviMode();
    }

    public final void setNextTurnTipView(NextTurnTipView nextTurnTipView) {
        // Unlike the other setters, the view is not passed to naviView; onInnerNaviInfoUpdate
        // updates its icon directly.
        if (null == nextTurnTipView) {
            return;
        }
        this.nextTurnTipHolder = nextTurnTipView;
    }

    public final void addNaviViewListener(AMapNaviViewListener naviViewListener) {
        // Every listener is added to naviView, but only the last one is kept in naviListener for
        // exit, cancel and settings callbacks.
        if (null == naviViewListener) {
            return;
        }
        naviView.addAMapNaviViewListener(naviViewListener);
        naviListener = naviViewListener;
    }

    public final void setRouteOverlayVisible(boolean visible) {
        naviView.setRouteOverlayVisible(visible);
    }

    public final double getMapCenterY() {
        return mapCenterY;
    }

    /**
     * 获取锁地图时地图的缩放级别
     */
    public final int getLockZoom() {
        return naviView.getLockZoom();
    }

    public final void setDirectionView(DirectionView directionView) {
        if (null == directionView) {
            return;
        }
        this.directionView = directionView;
        naviView.setDirectionView(directionView, false);
    }

    public final boolean isTrafficLine() {
        return naviView.isTrafficLine();
    }

    public final void setLazyTrafficBarView(TrafficBarView lazyTrafficBarView) {
        if (null == lazyTrafficBarView) {
            return;
        }
        this.trafficBar = lazyTrafficBarView;
        naviView.setLazyTrafficBarView(lazyTrafficBarView);
    }

    public final void setOnCameraChangeListener(AMap.OnCameraChangeListener onCameraChangeListener) {
        naviView.setOnCameraChangeListener(onCameraChangeListener);
    }

    /**
     * Change callback from naviView: acts only when the flag really changes, keeping it together
     * with the float truncated to a dp offset (12.7 becomes 12). The banner margin is updated
     * through the handler only if the banner is currently shown.
     */
    @Override
    public final void a(boolean isLock, float tilt) {
        if (panelShifted != isLock) {
            panelShifted = isLock;
            panelOffsetHolder = (int) tilt;
            if (forbiddenLayout.isShown()) {
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        updateForbiddenMargin();
                    }
                });
            }
        }
    }

    /**
     * Posts the expansion to the handler's thread instead of laying out inside the callback.
     */
    @Override
    public final void e(final boolean expand) {
        uiHandler.post(new Runnable() {
            @Override
            public final void run() {
                layoutNaviInfoExpanded(expand);
            }
        });
    }


    @Override
    public final void notifyParallelRoad(AMapNaviParallelRoadStatus roadStatus) {
        // Null status is ignored.
        if (roadStatus == null) {
            return;
        }
        try {
            // Sum of both flags; 0 hides both switches and leaves the left logo margin narrow.
            roadStatusFlags = roadStatus.getmParallelRoadStatusFlag()
                    + roadStatus.getmElevatedRoadStatusFlag();
            if (roadStatusFlags == 0) {
                roadSwitchesImage.setVisibility(View.GONE);
                elevateHolder.setVisibility(View.INVISIBLE);
            } else {
                // Flag 1 selects a switch and 2 deselects it; any other nonzero value shows it and
                // leaves its selection unchanged.
                if (roadStatus.getmParallelRoadStatusFlag() != 0) {
                    roadSwitchesImage.setVisibility(View.VISIBLE);
                    if (roadStatus.getmParallelRoadStatusFlag() == 1) {
                        roadSwitchesImage.setSelected(true);
                    }
                    if (roadStatus.getmParallelRoadStatusFlag() == 2) {
                        roadSwitchesImage.setSelected(false);
                    }
                } else {
                    roadSwitchesImage.setVisibility(View.GONE);
                }
                if (roadStatus.getmElevatedRoadStatusFlag() != 0) {
                    elevateHolder.setVisibility(View.VISIBLE);
                    if (roadStatus.getmElevatedRoadStatusFlag() == 1) {
                        elevateHolder.setSelected(true);
                    }
                    if (roadStatus.getmElevatedRoadStatusFlag() == 2) {
                        elevateHolder.setSelected(false);
                    }
                } else {
                    elevateHolder.setVisibility(View.INVISIBLE);
                }
            }
            // The logo margin depends on whether roadStatusFlags is 0.
            updateLogoMargins();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The integer variant is ignored; only the object variant above updates the switches.
     */
    @Override
    public final void notifyParallelRoad(int roadStatus) {
    }

    @Override
    public final void onArriveDestination() {
        // After this, naviView.isArrivedEnd blocks recalculation and hides the forbidden banner.
        keepOnText.setVisibility(View.GONE);
        naviView.onArrivedEnd();
    }

    @Override
    public final void onArrivedWayPoint(int waypointid) {
    }

    @Override
    public final void onCalculateRouteFailure(AMapCalcRouteResult result) {
        // Closes the dialog shown by recalculateRouteInternal.
        dismissDialogByTag("custom_loading_dialog");
    }

    /**
     * The integer-code overload does nothing; the result-object variant above handles failures.
     */
    @Override
    public final void onCalculateRouteFailure(int errorCode) {
    }

    @Override
    public final void onCalculateRouteSuccess(AMapCalcRouteResult result) {
        dismissDialogByTag("custom_loading_dialog");
        // Removing message 8 before sending it again restarts the 1000 ms delay, so several
        // successes within one second give one displayOverview.
        if (viewOptions.isAutoDisplayOverview()) {
            uiHandler.removeMessages(8);
            uiHandler.sendEmptyMessageDelayed(8, 1000);
        }
    }

    @Override
    public final void onCalculateRouteSuccess(int[] routeIds) {
    }

    @Override
    public final void onClick(View v) {
        // Dispatches on view id; any error is reported and not thrown to the view system.
        try {
            if (R.id.navi_sdk_lbs_naviinfo_land_navi_continue == v.getId()
                    || R.id.keep_on_navigation_caption_portrait == v.getId()) {
                // Both continue buttons re-lock the map on the car.
                naviView.setCarLock(true);
            } else if (R.id.exit_navigation_portrait == v.getId()
                    || R.id.exit_navigation_land == v.getId() || R.id.exit_navigation_sim == v.getId()) {
                // The exit panel opens when there is no external listener or when its
                // onNaviBackClick returns false; returning true leaves the click to the listener.
                if (naviListener != null ? !naviListener.onNaviBackClick() : true) {
                    exitLayout.setVisibility(View.VISIBLE);
                    exitLayout.startAnimation(animInLeft);
                    updateNaviPanelVisibility();
                    naviInfoLandscape.startAnimation(animOutRight);
                    naviInfoLayoutSim.startAnimation(animOutRightAlt);
                }
            } else if (R.id.exit_navi_tv == v.getId()) {
                // On confirm the engine is stopped first, then the panel is hidden and the
                // listener is notified.
                naviEngine.stopNavi();
                hideExitPanel();
                if (null != naviListener) {
                    naviListener.onNaviCancel();
                }
            } else if (R.id.cancel_navi_tv == v.getId()) {
                hideExitPanel();
            } else if (R.id.navigation_settings_portrait == v.getId() || R.id.navigation_settings_land == v.getId() || R.id.autonavi_continue_navi == v.getId()) {
                // For type 2 the settings and continue buttons toggle pause and resume through
                // isNaviRunning and write the same label to both buttons; for other types they
                // only forward to the listener's onNaviSetting.
                int naviType = naviEngine.getNaviType();
                if (naviType == 2) {
                    if(isNaviRunning) {
                        settingsLandText.setText("开始");
                        continueHolder.setText("开始");
                        naviEngine.pauseNavi();
                        isNaviRunning = false;
                    } else {
                        settingsLandText.setText("暂停");
                        continueHolder.setText("暂停");
                        naviEngine.resumeNavi();
                        isNaviRunning = true;
                    }
                } else {
                    if (null != naviListener) {
                        naviListener.onNaviSetting();
                    }
                }
            } else if (R.id.navigation_road_switches == v.getId()) { //切换主辅路
                // switchParallelRoad takes 1 for the road switch and 2 for the elevated switch.
                naviEngine.switchParallelRoad(1);
            } else if (R.id.navigation_elevate_switches == v.getId()) { //切换上下高架
                naviEngine.switchParallelRoad(2);
            } else if (R.id.navi_sdk_refresh == v.getId()) {
                // Refresh recalculates with RouteIdHolder's value as the strategy and goes through
                // the same 6 s throttle.
                recalculateRouteInternal(RouteIdHolder.getRouteId());
            } else if (R.id.autonavi_speed_mode == v.getId() || R.id.sim_speed == v.getId()) {
                // 切换模拟导航速度档位
                switch (emulatorSpeedHolder) {
                    // Cycles state 1→2→3→1, setting the engine speed to 80, 120 and 40. From the
                    // start state 2, the first tap sets 120 and state 3. Any other state is left
                    // unchanged.
                    case 1:
                        naviEngine.setEmulatorNaviSpeed(80);
                        emulatorSpeedHolder = 2;
                        speedHolder.setText("中速");
                        break;
                    case 2:
                        naviEngine.setEmulatorNaviSpeed(120);
                        emulatorSpeedHolder = 3;
                        speedHolder.setText("高速");
                        break;
                    case 3:
                        naviEngine.setEmulatorNaviSpeed(40);
                        emulatorSpeedHolder = 1;
                        speedHolder.setText("低速");
                        break;
                    default:
                        break;
                }
                // The landscape panel shows the new state as well.
                naviInfoLayout.updateEmulatorInfo(emulatorSpeedHolder);
            }
        } catch (Throwable e) {
            DensityUtils.logError(e);
            ErrorReporter.report(e, "AMapNaviView", "onClick(View v)");
        }
    }

    @Override
    public final void onEndEmulatorNavi() {
    }

    @Override
    public final void onGetNavigationText(int i, String s) {
    }

    @Override
    public final void onGetNavigationText(String s) {
    }

    @Override
    public final void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public final void onGpsSignalWeak(boolean isGpsSignalWeak) {

        // Both panels and naviView receive the weak-signal flag.
        if (naviInfoLayout != null) {
            naviInfoLayout.updateGpsStatus(isGpsSignalWeak);
        }
        if (naviInfoPortrait != null) {
            naviInfoPortrait.updateGpsStatus(isGpsSignalWeak);
        }
        naviView.updateGPSStrength(isGpsSignalWeak);
    }

    @Override
    public final void onInitNaviFailure() {
    }

    @Override
    public final void onInitNaviSuccess() {
    }

    @Override
    public final void onInnerNaviInfoUpdate(InnerNaviInfo innerNaviInfo) {
        if (null == innerNaviInfo) {
            return;
        }

        if (null != innerNaviInfo) {
            try {
                // Font sizes shrink with length: formatted time length plus digit count of the
                // distance. 15 or more subtracts 4, 14 subtracts 2, 13 or less nothing. A
                // 10-character time with 12345 m gives 15, so values at 19 and units at 11 instead
                // of 23 and 15.
                String msg = DensityUtils.formatTime(innerNaviInfo.getPathRetainTime());
                int distance = innerNaviInfo.getPathRetainDistance();
                int maxSize = msg.length() + String.valueOf(distance).length();
                int textSize = 0;
                if (maxSize >= 15) {
                    textSize = 4;
                } else if (maxSize > 13) {
                    textSize = 2;
                }
                int retainTxtSize = 23 - textSize;
                int unitTextSize = 15 - textSize;
                SpannableStringBuilder timeStyle = DensityUtils.styleText(msg, retainTxtSize, unitTextSize);
                SpannableStringBuilder distanceStyle = DensityUtils.formatDistance(distance, retainTxtSize, unitTextSize);
                SpannableStringBuilder remainTxtStyle = new SpannableStringBuilder();
                remainTxtStyle.append("剩余");
                // The prefix uses the unit size, in dip because the span's second argument is
                // true.
                remainTxtStyle.setSpan(new AbsoluteSizeSpan(unitTextSize, true), 0, "剩余".length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                if (remainingTxtHolder != null) {
                    remainingTxtHolder.setTextSize(unitTextSize);
                    remainingTxtHolder.setText(remainTxtStyle);
                }

                if (remainingDistanceHolder != null) {
                    remainingDistanceHolder.setText(distanceStyle);
                }
                if (remainingTimeHolder != null) {
                    remainingTimeHolder.setText(timeStyle);
                }

                if (naviInfoLayout != null) {
                    naviInfoLayout.updateNaviInfo(innerNaviInfo);
                }
                if (naviInfoPortrait != null) {
                    naviInfoPortrait.updateNaviInfo(innerNaviInfo);
                }
                if (nextTurnTipHolder != null) {
                    // A bitmap from the engine takes precedence over the icon type.
                    if (innerNaviInfo.getIconBitmap() != null) {
                        nextTurnTipHolder.setIconBitmap(innerNaviInfo.getIconBitmap());
                    } else {
                        nextTurnTipHolder.setIconType(innerNaviInfo.getIconType());
                    }
                }

                if (roadNameHolder != null) {
                    // After the text changes, visibility is checked again, so an empty name hides
                    // the label.
                    roadNameHolder.setText(innerNaviInfo.getCurrentRoadName());
                    updateRoadNameVisibility();
                }
            } catch (Exception e) {
                // A formatting error is printed and the remaining updates in this call are
                // skipped.
                e.printStackTrace();
            }

        }
    }

    @Override
    public final void onInnerNaviInfoUpdate(InnerNaviInfo[] innerNaviInfos) {
    }

    @Override
    public final void onLocationChange(AMapNaviLocation location) {
        if (null == location) {
            return;
        }
        // Truncated to int, so 42.9 shows 42; a negative speed shows the dash placeholder.
        int speed = (int) location.getSpeed();
        if (speed < 0) {
            naviView.setSpeed("--");
        } else {
            naviView.setSpeed(String.valueOf(speed));
        }
    }

    @Override
    public final void onLockMap(boolean isLock) {
    }

    @Override
    public final void onMapTypeChanged(int mapType) {
        // Only map type 3 counts as night; each control that exists gets the same flag.
        boolean night = mapType == 3;
        if (tmcTrafficButton != null) {
            tmcTrafficButton.processNightMode(night);
        }
        if (settingsPortraitHolder != null) {
            settingsPortraitHolder.processNightMode(night);
        }
        if (settingsLandText != null) {
            settingsLandText.processNightMode(night);
        }
        if (exitNaviPortrait != null) {
            exitNaviPortrait.processNightMode(night);
        }
        if (exitNaviLand != null) {
            exitNaviLand.processNightMode(night);
        }
        if (remainingTimeHolder != null) {
            remainingTimeHolder.processNightMode(night);
        }
        if (remainingDistanceHolder != null) {
            remainingDistanceHolder.processNightMode(night);
        }
        if (remainingTxtHolder != null) {
            remainingTxtHolder.processNightMode(night);
        }
        if (exitNaviText != null) {
            exitNaviText.processNightMode(night);
        }
        if (cancelNaviHolder != null) {
            cancelNaviHolder.processNightMode(night);
        }
        if (previewButton != null) {
            previewButton.processNightMode(night);
        }
        if (zoomButtonLayout != null) {
            zoomButtonLayout.processNightMode(night);
        }
        if (roadNameHolder != null) {
            roadNameHolder.processNightMode(night);
            // Horizontal padding is applied again after the night processing, with the same 15 dp
            // as the constructor.
            roadNameHolder.setPadding(DensityUtils.dp(context, 15), roadNameHolder.getPaddingTop(),
                    DensityUtils.dp(context, 15), roadNameHolder.getPaddingBottom());
        }
        if (refreshButton != null) {
            refreshButton.processNightMode(night);
        }
        if (naviInfoLandscape != null) {
            naviInfoLandscape.processNightMode(night);
        }
        if (naviInfoLayoutSim != null) {
            naviInfoLayoutSim.processNightMode(night);
        }
        if (naviAlertHolder != null) {
            naviAlertHolder.processNightMode(night);
        }
        if (roadSwitchesImage != null) {
            roadSwitchesImage.processNightMode(night);
        }
        if (elevateHolder != null) {
            elevateHolder.processNightMode(night);
        }
        if (forbiddenLabelHolder != null) {
            forbiddenLabelHolder.processNightMode(night);
        }
        if (continueHolder != null) {
            continueHolder.processNightMode(night);
        }
        if (exitSimHolder != null) {
            exitSimHolder.processNightMode(night);
        }
    }

    @Override
    public final boolean onNaviBackClick() {
        // Returning false does not take over the back click.
        return false;
    }

    @Override
    public final void onNaviCancel() {
    }

    @Override
    public final void onNaviInfoUpdate(NaviInfo naviInfo) {
        // The info is kept only when it is present and valid; anything else clears notAvoidInfo so
        // the banner hides below.
        if (naviInfo != null && naviInfo.notAvoidInfo != null && naviInfo.notAvoidInfo.isValid()) {
            this.notAvoidInfo = naviInfo.notAvoidInfo;
            if (null != this.notAvoidInfo) {
                String limitText = AMapNotAvoidInfo.getLimitText(this.notAvoidInfo.type);
                // An empty limit text leaves the previous text in place.
                if (!TextUtils.isEmpty(limitText)) {
                    forbiddenHolder.setText(limitText);
                }
                // The distance label shows only for a positive distance.
                if (this.notAvoidInfo.distToCar > 0) {
                    forbiddenLabelHolder.setVisibility(View.VISIBLE);
                    forbiddenLabelHolder.setText(DensityUtils.formatDistance2(this.notAvoidInfo.distToCar));
                } else {
                    forbiddenLabelHolder.setVisibility(View.GONE);
                }
            }
        } else {
            this.notAvoidInfo = null;
        }
        updateForbiddenVisibility();
    }

    @Override
    public final void onNaviInfoUpdated(AMapNaviInfo aMapNaviInfo) {
    }

    @Override
    public final void onNaviMapMode(int i) {
    }


    @Override
    public final void onNaviRouteNotify(AMapNaviRouteNotifyData data) {
    }

    @Override
    public final void onNaviSetting() {
    }

    @Override
    public final void onNaviTurnClick() {
    }

    @Override
    public final void onNextRoadClick() {
    }

    @Override
    public final void onNaviViewLoaded() {
        // First full layout: records naviView's size so applyCustomLockCenter2 skips the same
        // size, reads the screen size, lays out for the orientation, applies the options, then
        // places the intersection and TMC views.
        lastLayoutHeight = naviView.getHeight();
        lastLayoutWidth = naviView.getWidth();
        readScreenSize();
        layoutControlsForMode();
        setNaviTypeViewsForMode();
        layoutIntersectionViewInternal();
        updateTmcLayout();
    }

    @Override
    public final void onNaviViewShowMode(int naviMode) {
        // Other modes keep the flags, but all the visibility updates below still run.
        switch (naviMode) {
            case 1:
                isNaviMode = true;
                overviewChecked = false;
                break;
            case 2:
                isNaviMode = true;
                overviewChecked = true;
                break;
            case 3:
                isNaviMode = false;
                overviewChecked = false;
                break;
            default:
                break;
        }

        try {
            if ( previewButton != null) {
                previewButton.setChecked(overviewChecked);
            }
            if (overviewButtonView != null) {
                overviewButtonView.setChecked(overviewChecked);
            }

        } catch (Throwable e) {
            DensityUtils.logError(e);
        }
        updateTrafficButtonVisibility();
        updateRoadNameVisibility();
        setSpeedViewVisibilityInternal();
        updatePreviewVisibility();
        naviInfoLayout.updateLandContinueLayout(isNaviMode, naviEngine.getNaviType());
        keepOnText.setVisibility(isNaviMode ? View.GONE : View.VISIBLE);
        remainingInfoPortrait.setVisibility(isNaviMode ? View.VISIBLE : View.GONE);
        zoomButtonLayout.setVisibility(isNaviMode ? View.GONE : View.VISIBLE);
        // Same refresh rule as in updateNaviTypeViews.
        refreshButton.setVisibility(isNaviMode ? View.GONE : (naviEngine.getNaviType() == 1 ? View.VISIBLE : View.GONE));

        if (aMap != null) {
            // Scale controls show only out of navi mode; skipped until onCreate2 caches aMap.
            aMap.getUiSettings().setScaleControlsEnabled(!isNaviMode);
        }
    }

    @Override
    public final void onPlayRing(int i) {
    }

    @Override
    public final void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public final void onReCalculateRouteForYaw() {
    }

    @Override
    public final void onScanViewButtonClick() {
    }

    @Override
    public final void onSelectRouteId(int i) {
    }

    @Override
    public final void onServiceAreaUpdate(AMapServiceAreaInfo[] infoArray) {
    }

    @Override
    public final void onStartNavi(int type) {
        // Setting the current show mode again refreshes naviView; the speed shows 0 until
        // onLocationChange reports one.
        naviView.onNaviStart();
        naviView.setShowMode(naviView.getShowMode());
        naviView.setSpeed("0");
        updateNaviTypeViews();
    }

    @Override
    public final void onStopNavi() {
    }

    @Override
    public final void onSuggestChangePath(long groupID, long pathID, int dataTime, String text) {
    }

    @Override
    public final void onTrafficStatusUpdate() {
    }

    @Override
    public final void onUpdateNaviPath() {
        // Same coalescing as in onCalculateRouteSuccess: one displayOverview 1000 ms after the
        // last path update.
        if (viewOptions.isAutoDisplayOverview()) {
            uiHandler.removeMessages(8);
            uiHandler.sendEmptyMessageDelayed(8, 1000);
        }
    }

    /**
     * The remaining engine callbacks to the end of the class have empty bodies; this wrapper does
     * nothing on them.
     */
    @Override
    public final void onUpdateTmcStatus(NaviCongestionInfo congestionInfo) {
    }

    @Override
    public final void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) {
    }

    @Override
    public final void OnUpdateTrafficFacility(TrafficFacilityInfo trafficFacilityInfo) {
    }

    @Override
    public final void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infoArrary) {
    }

    @Override
    public final void carProjectionChange(AmapCarLocation carLocation) {
    }

    @Override
    public final void hideCross() {
    }

    @Override
    public final void showCross(AMapNaviCross aMapNaviCross) {
    }

    @Override
    public final void updateIntervalCameraInfo(AMapNaviCameraInfo aMapNaviCameraInfo, AMapNaviCameraInfo aMapNaviCameraInfo1, int i) {
    }

    @Override
    public final void hideLaneInfo() {
    }

    @Override
    public final void hideModeCross() {
    }

    @Override
    public final void showLaneInfo(AMapLaneInfo[] laneInfoArray, byte[] bitmap1, byte[] bitmap2) {
    }

    @Override
    public final void showLaneInfo(AMapLaneInfo laneInfoArray) {
    }

    @Override
    public final void showModeCross(AMapModelCross aMapModelCross) {
    }

    @Override
    public final void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo aimLessModeCongestionInfo) {
    }

    @Override
    public final void updateAimlessModeStatistics(AimLessModeStat aimLessModeStat) {
    }

    @Override
    public final void updateBackupPath(NaviPath[] naviPathArray) {
    }

    @Override
    public final void updateCameraInfo(AMapNaviCameraInfo[] aMapNaviCameraInfoArray) {
    }

    /**
     * Holds the wrapper through a WeakReference so queued messages do not keep it alive. Message 8
     * calls displayOverview, other codes are ignored, and once the reference is cleared messages
     * are dropped.
     */
    static final class MapViewHandler extends Handler {
        private WeakReference<NaviViewWrapper> wrapperRef;

        MapViewHandler(NaviViewWrapper wrapper) {
            try {
                wrapperRef = new WeakReference<>(wrapper);
            } catch (Throwable e) {
                e.printStackTrace();
                ErrorReporter.report(e, "AMapNaviView", "MapViewListenerTriggerHandler()");
            }
        }

        @Override
        public final void handleMessage(Message msg) {
            try {
                // Null means the wrapper has been collected; the message is dropped.
                NaviViewWrapper wrapper = wrapperRef.get();
                if (wrapper == null) {
                    return;
                }
                switch (msg.what) {
                    case 8:
                        wrapper.displayOverview();
                        break;
                }
            } catch (Throwable e) {
                DensityUtils.logError(e);
                ErrorReporter.report(e, "AMapNaviView", "MapViewListenerTriggerHandler.handleMessage(android.os.Message msg) ");
            }
        }
    }
}
