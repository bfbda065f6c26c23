/*
 * Shows gas stations near the user as a list and as map markers, and leads from a chosen station
 * to navigation, fuel payment or a details screen. The location comes from the "lat"/"lng" intent
 * extras when they are non-zero, otherwise from LocationTracker, and it feeds fetchNearbyStations.
 * refreshView then works in a fixed order: distances first, then redeem values, then filtering and
 * sorting into nearbyStations, then the list and the markers. Markers store their index into
 * nearbyStations, so the markers must be rebuilt whenever that list changes. selectedStation is
 * shared by the list dialog, the marker panel and the delayed callbacks that open the next screen.
 */
package ca.ralravio.android.ark.gas_stations;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CoinAmount;
import ca.ralravio.android.FuelPrice;
import ca.ralravio.android.GasPoint;
import ca.ralravio.android.GasPointReward;
import ca.ralravio.android.GasStation;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.MarkerLookup;
import ca.ralravio.android.NaviController;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.StationActionListener;
import ca.ralravio.android.StationRepository;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.User;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.common.AppTypeActivity;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All list-item, map, marker, action-dialog and navigation-closed callbacks are delivered to this
 * one instance, and they share the selection fields below.
 */
public class GasStationsActivity extends AppCompatActivity implements 
        StationAdapter.ItemClickListener, AMap.OnMapClickListener, AMap.OnMarkerClickListener, StationActionListener.MapNaviListener, NaviController.OnNaviClosedListener {
    private static final Logger3 LOG2 = LoggerFactory.getLogger(GasStationsActivity.class);

    private View mapPanel;
    private View mapContainer;
    private ImageView listIcon;
    private ImageView mapIcon;
    private TextView listLabel;
    private TextView mapLabel;

    private StationAdapter adapter;
    /**
     * Final and refilled in place, because StationAdapter receives this same list object in
     * onCreate. Marker objects are indexes into it.
     */
    private final List<GasStation> nearbyStations = new ArrayList<>();
    private View emptyView;
    private View detailsContainer;
    private GasStationViewHolder detailsPanel;
    /**
     * Set by a list click, by a marker click or by auto-selection. openFillGas,
     * openDetailsActivity and navigateToStation read it, so it must be non-null before any of them
     * runs.
     */
    private GasStation selectedStation;
    /**
     * Marker whose details are shown. refreshView resets it to null because rebuilding the markers
     * invalidates the old ones.
     */
    private Marker selectedMarker;

    private View filterButton;
    private TextView fuelFilterLabel;
    private TextView sortLabel;
    private TextView fuelTypeText;
    private TextView sortText;
    private String[] fuelTypes;
    private String[] fuelTypesAll;

    NaviController locationHelper;

    private MapView mapView;
    private AMap aMap;
    private LocationTracker locationProvider;
    Marker myLocationMarker;
    private LatLng currentLocation;
    private RecyclerView stationList;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Replaced as a whole by each server response and sorted in place by updateStationList.
     * Distances and redeem values are cached on its elements.
     */
    private List<GasStation> allStations = new ArrayList<>();
    /**
     * Keyed by stationId and rebuilt whenever allStations is replaced. updateRewardPoints walks
     * its values.
     */
    private final Map<String, GasStation> stationsByName = new HashMap<>();
    /**
     * Set by findNearestStation and read by autoSelectNearest after a response.
     */
    private GasStation nearestStation;

    /**
     * Set before a rebuild that should frame the stations, and cleared by refreshMapMarkers once
     * the camera has moved.
     */
    private boolean shouldFitCamera = false;

    private void hideDetails() {
        detailsContainer.setVisibility(View.GONE);
    }
    /**
     * Registers selectedStation and then opens FillGasActivity, so selectedStation must not be
     * null here.
     */
    private void openFillGas() {
        selectedStation.register();
        Navigator.navigate(this, FillGasActivity.class);
    }
    /**
     * Gives the marker back the numbered icon (index + 1) that refreshMapMarkers assigned to it.
     * Callers run this before replacing or dropping selectedMarker.
     */
    private void refreshSelectedMarker() {
        if (selectedMarker == null)
            return;

        // the selected one
        Integer pos = (Integer) selectedMarker.getObject();
        final BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(MarkerLookup.getMarker(pos + 1));
        selectedMarker.setIcon(bd);
    }
    /**
     * Needs currentLocation, and returns without touching any station when it is null. The search
     * starts from a placeholder station with scratchValue 99999.9, so only a station closer than
     * that can become nearest.
     */
    private void findNearestStation() {
        if (currentLocation == null)
            return;
        nearestStation = new GasStation();
        nearestStation.scratchValue = 99999.9;
        for (GasStation adl : allStations) {
            LatLng p2 = new LatLng(adl.latitude, adl.longitude);
            Float d = AMapUtils.calculateLineDistance(currentLocation, p2);
            // Caches the straight-line distance in metres on each station, along with a formatted
            // label. The distance sort in updateStationList reads this value.
            adl.scratchValue = d;
            adl.scratchLabel = AppUtils2.formatDistanceWithUnit(adl.scratchValue, this, false);
            // A distance of exactly 0 is skipped, so a station at the same coordinates as the user
            // never becomes nearest.
            if (adl.scratchValue > 0 && adl.scratchValue < nearestStation.scratchValue) {
                nearestStation = adl;
            }
        }
    }
    /**
     * Resolves the marker's stored index against nearbyStations and binds that station into the
     * details panel. This relies on the markers having been built from the current contents of
     * nearbyStations.
     */
    private void showMarkerStation() {
        if (selectedMarker == null)
            return;

        Integer pos = (Integer)selectedMarker.getObject();
        selectedStation = nearbyStations.get(pos);
        detailsContainer.setVisibility(View.VISIBLE);
        detailsPanel.bind(adapter.accentColor, selectedStation, pos);
    }
    /**
     * Swaps the two color resources between the list tab and the map tab, for both the icons and
     * the labels.
     */
    private void setTabSelected(boolean isList) {
        if (isList) {
            listIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ak));
            mapIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.cx));
            listLabel.setTextColor(getResources().getColor(R.color.ak));
            mapLabel.setTextColor(getResources().getColor(R.color.cx));
        } else {
            listIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.cx));
            mapIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.ak));
            listLabel.setTextColor(getResources().getColor(R.color.cx));
            mapLabel.setTextColor(getResources().getColor(R.color.ak));
        }
    }

    /**
     * Fills allStations and stationsByName with 20 stations locally, and resets the user's points
     * and coins. Companies repeat every five stations (i % 5). Coordinates step 0.001 degrees per
     * index, and each fuel price rises by 0.01 per index.
     */
    private void loadSampleStations() {
        GasStation gs;
        FuelPrice gp;
        GasPoint gasPoint;
        GasPointReward r;
        final User user = User.getInstance();
        user.gasPoints.clear();

        final int count = 20;
        final StationRepository sr = StationRepository.getInstance();
        final String brand0 = sr.nextId().toString();
        final String brand1 = sr.nextId().toString();
        final String brand2 = sr.nextId().toString();
        final String brand3 = sr.nextId().toString();
        final String brand4 = sr.nextId().toString();
        for (int i = 0; i < count; ++i) {
            gs = new GasStation();
            // Five company ids are reused, so stations 0, 5, 10 and 15 all share brand0.
            final int bm = i % 5;
            if (bm == 0)
                gs.companyId = brand0;
            else if (bm == 1)
                gs.companyId = brand1;
            else if (bm == 2)
                gs.companyId = brand2;
            else if (bm == 3)
                gs.companyId = brand3;
            else if (bm == 4)
                gs.companyId = brand4;
            gs.brand = "Gas Brand "+ bm;
            gs.stationId = sr.nextId().toString();
            gs.rideGasReward = 1.5;
            // Only indexes 1 to 6 receive per-station discount, member and duty settings on #95.
            // All other stations keep their defaults.
            if (i == 1) {
                gs.memberDiscount.put("#95", 0.1);
                gs.memberDiscountNext.put("#95", 0.2);
                gs.arkDiscount.put("#95", 0.0);
                gs.maxArkDiscount.put("#95", 0.0);
                gs.nlLitres.put("#95", 200);
                gs.nlRides.put("#95", 20);
                gs.maxMemberDiscount.put("#95", 0.2);
                gs.services= 1;
            }
            if (i == 2) {
                gs.memberDiscount.put("#95", 0.3);
                gs.memberDiscountNext.put("#95", 0.3);
                gs.arkDiscount.put("#95", 0.0);
                gs.maxArkDiscount.put("#95", 0.0);
                gs.nlLitres.put("#95", 200);
                gs.maxMemberDiscount.put("#95", 0.3);
                gs.services= 1;
            }
            if (i == 3) {
                gs.memberTypes.put("#95", 2);
                gs.memberDiscount.put("#95", 0.0);
                gs.memberDiscountNext.put("#95", 0.0);
                gs.arkDiscount.put("#95", 0.1);
                gs.maxArkDiscount.put("#95", 0.2);
                gs.nlRides.put("#95", 20);
                gs.dutyTime = 4;
                gs.dutyRides = 3;
            }
            if (i == 4) {
                gs.memberDiscount.put("#95", 0.0);
                gs.memberDiscountNext.put("#95", 0.0);
                gs.arkDiscount.put("#95", 0.3);
                gs.maxArkDiscount.put("#95", 0.3);
                gs.dutyTime = 4;
                gs.dutyRides = 0;
            }
            if (i == 5) {
                gs.memberTypes.put("#95", 2);
                gs.memberDiscount.put("#95", 0.1);
                gs.memberDiscountNext.put("#95", 0.2);
                gs.arkDiscount.put("#95", 0.15);
                gs.maxArkDiscount.put("#95", 0.3);
                gs.nlRides.put("#95", 20);
                gs.dutyTime = 6;
                gs.dutyRides = 6;
            }
            if (i == 6) {
                gs.memberDiscount.put("#95", 0.2);
                gs.memberDiscountNext.put("#95", 0.2);
                gs.arkDiscount.put("#95", 0.3);
                gs.maxArkDiscount.put("#95", 0.3);
                gs.nlLitres.put("#95", 230);
                gs.nlRides.put("#95", 20);
                gs.maxMemberDiscount.put("#95", 0.2);
                gs.dutyTime = 6;
                gs.dutyRides = 6;
            }
            gs.stationName = "A Company Gas Station ABC "+ i;
            gs.latitude = 39.9 + 0.001 * i;
            gs.longitude = 116.4 - 0.001 * i;

            gp = new FuelPrice();
            gp.code = "#0";
            gp.price = 5.6 + 0.01 * i;
            if (i % 3 == 1)
                gp.discount = 0.05;
            gs.gasPrices.put("#0", gp);

            gp = new FuelPrice();
            gp.code = "#92";
            gp.price = 5.7 + 0.01 * i;
            if (i % 4 == 1)
                gp.discount = 0.08;
            gs.gasPrices.put("#92", gp);

            gp = new FuelPrice();
            gp.code = "#95";
            gp.price = 5.8 + 0.01 * i;
            if (i % 4 == 1)
                gp.discount = 0.1;
            gs.gasPrices.put("#95", gp);

            gp = new FuelPrice();
            gp.code = "#98";
            gp.price = 5.9 + 0.01 * i;
            if (bm == 1)
                gp.discount = 0.15;
            gs.gasPrices.put("#98", gp);

            // Odd indexes get two #92 reward tiers (0–1500 and 1500–3000). Odd indexes divisible
            // by 3 (3, 9 and 15) also get the open-ended third tier.
            if (i % 2 == 1) {
                r = new GasPointReward();
                r.lowRange = 0;
                r.highRange = 1500;
                r.rewardType = "#92";
                r.highPoint = 5;
                gs.rewardRules.add(r);

                r = new GasPointReward();
                r.lowRange = 1500;
                r.highRange = 3000;
                r.rewardType = "#92";
                r.highPoint = 8;
                gs.rewardRules.add(r);

                if (i % 3 == 0) {
                    r = new GasPointReward();
                    r.lowRange = 3000;
                    r.highRange = 99999999;
                    r.rewardType = "#92";
                    r.highPoint = 10;
                    gs.rewardRules.add(r);
                }
            }

            // A station earns either coins per litre (when i % 4 == 1) or coins per yuan, never
            // both.
            if (i % 4 == 1)
                gs.rideCoinsPerLitre = 5;
            else
                gs.rideCoinsPerRmb = 2;

            gs.redeemRules.put(100, 1.0);
            gs.redeemRules.put(300, 5.0);
            gs.redeemRules.put(500, 10.0);

            // Fills 16 handles whose fuel cycles through four codes. Company-2 stations break
            // after n = 6 has been stored, so they keep 7 handles (0 to 6).
            for (int n = 0; n < 16; ++n) {
                String nn = "";
                int nnn = n % 4;
                if (nnn == 0)
                    nn = "#92";
                else if (nnn == 1)
                    nn = "#95";
                else if (nnn == 2)
                    nn = "#98";
                else if (nnn == 3)
                    nn = "#0";
                gs.handles.put(n, nn);
                if (n > 5 && bm == 2)
                    break;
            }

            LOG2.trace("fake gs: "+ gs);

            allStations.add(gs);

            gasPoint = new GasPoint();
            gasPoint.points = i * 90;
            gasPoint.brand = gs.brand;
            // Points are keyed by company, so later stations overwrite earlier ones. For example,
            // company 0 ends with 15 × 90 = 1350 points from station 15, not 0 from station 0.
            user.gasPoints.put(gs.companyId, gasPoint);
        }
        user.gasCoins = 2368;
        user.save();

        stationsByName.clear();
        for (GasStation s : allStations)
            stationsByName.put(s.stationId, s);
    }
    /**
     * Caches in scratchAmount the yuan the user's points for each station's company redeem for.
     * Stations whose company has no points entry keep their old value.
     */
    private void updateRewardPoints() {
        final User user = User.getInstance();
        GasPoint gp;
        CoinAmount plan;
        // Stations whose company has no points entry are skipped. Their cached scratchAmount is
        // left as it was.
        for (GasStation s : stationsByName.values()) {
            gp = user.gasPoints.get(s.companyId);
            if (gp == null)
                continue;
            plan = s.getRedeemPlan(gp.points);
            s.scratchAmount = plan.amount;

            LOG2.trace("updatePointsValue: "+ s.stationName +": "+ s.scratchAmount);
        }
    }
    /**
     * Clears every overlay, puts back myLocationMarker if it was shown (under the stations), and
     * rebuilds one marker per nearby station. Each marker stores its list index as its object for
     * the click handlers.
     */
    private void refreshMapMarkers() {
        // Read before aMap.clear(), because clearing removes the location marker as well. Reading
        // it afterwards would always lose the blue point.
        boolean showLocation = myLocationMarker != null;
        aMap.clear();
        myLocationMarker = null;
        if (showLocation && currentLocation != null)
            myLocationMarker = LocationTracker.createBluePoint(aMap, currentLocation, this);

        LatLng pos;
        LatLng last = null;
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        int i = 0;
        for (GasStation adl : nearbyStations) {
            pos = new LatLng(adl.latitude, adl.longitude);
            last = pos;
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(MarkerLookup.getMarker(i + 1));
            MarkerOptions marker = new MarkerOptions().position(pos).icon(bitmap);
            // The Integer object is how onMarkerClick tells station markers apart from the
            // location marker, and how it finds the station again.
            aMap.addMarker(marker).setObject(Integer.valueOf(i));

            boundsBuilder.include(pos);
            LOG2.trace("added a marker: "+ i +", "+ adl.latitude +":"+ adl.longitude);
            i++;
        }

        // Fits the camera only once per request (entering map mode, create, refresh), so later
        // rebuilds keep the user's pan and zoom. A single station gets a fixed zoom because bounds
        // around one point are zero-sized. With no stations, the fit waits for a later rebuild.
        if (shouldFitCamera && !nearbyStations.isEmpty()) {
            if (nearbyStations.size() == 1)
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, LocationTracker.zoomLevel));
            else {
                LatLngBounds bounds = boundsBuilder.build(); // LatLngBounds instance
                // AMap takes padding as left, right, top and bottom, so the bottom edge gets twice
                // the margin of the others.
                aMap.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, 80, 80, 80, 160));
            }
            shouldFitCamera = false;
        }
    }
    private void stopRefreshing() {
        if (refreshLayout != null)
            refreshLayout.setRefreshing(false);
    }
    /**
     * Labels and the adapter's accentColor follow the saved fuel type. Stations are first ordered
     * by net price for that fuel, then kept only if they sell it, then re-sorted by cached
     * distance when that mode is on.
     */
    private void updateStationList() {
        final LocalSettings settings = LocalSettings.load();
        final User user = User.getInstance();

        adapter.accentColor = settings.gasStationListGasType;
        fuelFilterLabel.setText(settings.gasStationListGasType);
        sortLabel.setText(getResources().getString(R.string.nb));

            // sort by gas price
            Collections.sort(allStations, new Comparator<GasStation>() {
                @Override
                public int compare(GasStation o1, GasStation o2) {
                    // Net price depends on the user as well as the fuel type, so a change in the
                    // user's state can reorder the list.
                    final double a = o1.getNetPrice(settings.gasStationListGasType, user);
                    final double b = o2.getNetPrice(settings.gasStationListGasType, user);
                    return compareDoubles(a, b);
                }
            });

        // A station without this fuel type, or with a price below 0.01, is dropped. With the fuel
        // set to #98, for example, a station priced 0.0 for #98 is omitted.
        nearbyStations.clear();
        for (GasStation gs : allStations) {
            FuelPrice fp = gs.gasPrices.get(settings.gasStationListGasType);
            if (fp == null || fp.price < 0.01)
                continue;
            nearbyStations.add(gs);
        }

        if (settings.gasStationListSortByDistance) {
            // sort by distance
            sortLabel.setText(getResources().getString(R.string.na));
            // Collections.sort is stable, so stations at equal distance keep their price order
            // from the first sort. This sort reads scratchValue, so findNearestStation must run
            // first.
            Collections.sort(nearbyStations, new Comparator<GasStation>() {
                @Override
                public int compare(GasStation o1, GasStation o2) {
                    final double a = o1.scratchValue;
                    final double b = o2.scratchValue;
                    return compareDoubles(a, b);
                }
            });
        }
    }
    // if the nearest station is less than 20 meters, auto selects it.
    private void autoSelectNearest() {
        // No automatic selection happens when the nearest candidate has an empty id.
        if (nearestStation.stationId.isEmpty())
            return;

        // The limit is 20 metres. At 25.3 m this returns, and at 12 m the station is opened.
        if (nearestStation.scratchValue > 20) {
            return;
        }
        // The 500 ms delay is posted to the looper of the calling thread. After the delay, the
        // nearest station becomes the selection and FillGasActivity opens.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectedStation = nearestStation;
                selectedStation.register();
                LOG2.trace("selected station: "+ selectedStation.toString());
                Navigator.navigate(GasStationsActivity.this, FillGasActivity.class);
            }
        }, 500);
    }

    private void fetchNearbyStations() {
        // Without a location, the refresh spinner stops and a toast is shown instead of sending a
        // request.
        if (currentLocation == null) {
            stopRefreshing();
            ToastUtil.showResToast(this, R.string.p0, Toast.LENGTH_SHORT);
            return;
        }
        // The service receives longitude before latitude.
        ApiClient.enqueueCall(this, ApiClient.service.getNearbyGasStations(currentLocation.longitude, currentLocation.latitude), new ApiCallback<List<GasStation>>() {
            @Override
            public void onResponse(Call<List<GasStation>> call, ApiResponse<List<GasStation>> response) {
                stopRefreshing();
                // A refresh that did not succeed leaves the existing stations and the list as they
                // were, but the spinner still stops.
                if (!response.isSuccessful())
                    return;
                // allStations is replaced by the stations the server sent, and the lookup by id
                // is rebuilt from them.
                allStations = response.getData();
                stationsByName.clear();
                for (GasStation s : allStations)
                    stationsByName.put(s.stationId, s);
                refreshView();
                autoSelectNearest();
            }
            @Override
            public void onFailure(Call<List<GasStation>> call, Throwable t) {
                stopRefreshing();
            }
        });
    }
    /**
     * Order matters here. Distances must exist before the distance sort, and redeem values must
     * exist before the adapter binds.
     */
    private void refreshView() {
        findNearestStation();
        updateRewardPoints();
        updateStationList();
        if (nearbyStations.size() > 0)
            emptyView.setVisibility(View.GONE);
        else
            emptyView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Markers are rebuilt only while the map is showing. Switching to the map tab rebuilds
        // them, so hidden markers never stay stale when they are shown. The selection is dropped
        // because the old marker indexes no longer match.
        if (mapContainer.getVisibility() == View.VISIBLE) {
            hideDetails();
            selectedMarker = null;
            refreshMapMarkers();
        }
    }
    private void openDetailsActivity() {
        selectedStation.register();
        Navigator.navigate(this, GasStationDetailsActivity.class);
    }
    /**
     * Without currentLocation, this shows the same toast as a failed location lookup and does not
     * start navigation.
     */
    private void navigateToStation(GasStation station) {
        if (currentLocation == null) {
            ToastUtil.showResToast(this, R.string.p0, Toast.LENGTH_SHORT);
            return;
        }

        // The spoken or shown message includes the station's display name. The station address is
        // passed as the destination label.
        final String msg = "准备前往"+ station.getDisplayName() +"，开始导航";
        final LatLng des = new LatLng(station.latitude, station.longitude);
        locationHelper.startNavi(currentLocation, des, station.address, msg,
                null, 0);
    }

    @Override
    public void onNaviClosed() {
        // Posted to the main looper with a 2000 ms delay. openFillGas then runs with whatever
        // selectedStation holds at that time.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                openFillGas();
            }
        }, 2000);
    }
    @Override
    public void onNaviExitChanged(StationActionListener v, boolean on) {
    }
    @Override
    public void onMapAppChosen(StationActionListener v, int which) {
        // The values of which follow the button order passed to setButtons in onItemClick:
        // navigate, pay, details.
        if (which == 0)
            navigateToStation(selectedStation);
        else if (which == 1)
            openFillGas();
        else if (which == 2)
            openDetailsActivity();
    }

    /**
     * The clicked station becomes the selection before the dialog opens, so the dialog's choice
     * acts on it.
     */
    @Override
    public void onItemClick(final GasStation station) {
        selectedStation = station;

        final String openMapStr = getResources().getString(R.string.iu);
        final String payStr = getResources().getString(R.string.fc);
        final String detailsStr = getResources().getString(R.string.dx);
        StationActionListener.create(this, getSupportFragmentManager())
                .setTitle(R.string.cf)
                .setButtons(openMapStr, payStr, detailsStr)
                .setCancelable(true)
                .setListener(this)
                .show();
    }

    /**
     * While the marker details panel is open, back closes it and restores the marker icon, instead
     * of leaving the screen.
     */
    @Override
    public void onBackPressed() {
        if (detailsContainer.getVisibility() == View.VISIBLE) {
            detailsContainer.setVisibility(View.GONE);
            refreshSelectedMarker();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bg);
        final Toolbar tb = (Toolbar)findViewById(R.id.xi);
        setSupportActionBar(tb);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final TextView titleView = (TextView)findViewById(R.id.xj);
        titleView.setText(getResources().getString(R.string.ix));

        // The close listener makes onNaviClosed open the payment screen after navigation ends.
        locationHelper = new NaviController(this);
        locationHelper.closeListener = this;

        mapPanel = findViewById(R.id.mb);
        mapContainer = findViewById(R.id.mc);
        listIcon = (ImageView)findViewById(R.id.vj);
        // The map container starts INVISIBLE rather than GONE, so it keeps its layout size while
        // the list is shown.
        mapPanel.setVisibility(View.VISIBLE);
        mapContainer.setVisibility(View.INVISIBLE);
        mapIcon = (ImageView)findViewById(R.id.vk);
        listLabel = (TextView) findViewById(R.id.dj);
        mapLabel = (TextView) findViewById(R.id.dk);

        // List tab: shows the list panel and hides the map.
        findViewById(R.id.vl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapPanel.setVisibility(View.VISIBLE);
                mapContainer.setVisibility(View.INVISIBLE);
                setTabSelected(true);
            }
        });
        // Map tab: requests one camera fit and rebuilds the markers from the current
        // nearbyStations.
        findViewById(R.id.vm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mapPanel.setVisibility(View.INVISIBLE);
                mapContainer.setVisibility(View.VISIBLE);
                setTabSelected(false);
                shouldFitCamera = true;
                refreshMapMarkers();
            }
        });
        setTabSelected(true);
        emptyView = findViewById(R.id.px);

        detailsContainer = findViewById(R.id.n4);
        detailsContainer.setVisibility(View.GONE);
        // The details card is inflated once and reused. GasStationViewHolder binds whichever
        // marker is selected into it.
        View layout = LayoutInflater.from(this).inflate(R.layout.bj, null, false);
        LinearLayout detailsLayout = (LinearLayout)findViewById(R.id.ij);
        detailsLayout.addView(layout);
        detailsPanel = new GasStationViewHolder(layout, this);
        View navButton = findViewById(R.id.ps);
        // Reads selectedMarker without a null check. The panel holding this button becomes visible
        // only through showMarkerStation, which needs a selected marker.
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Integer pos = (Integer)selectedMarker.getObject();
                GasStation GasStation = nearbyStations.get(pos);
                navigateToStation(GasStation);
            }
        });
        final View moreButton = findViewById(R.id.hz);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFillGas();
            }
        });
        findViewById(R.id.dp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideDetails();
            }
        });

        fuelFilterLabel = (TextView) findViewById(R.id.iq);
        sortLabel = (TextView) findViewById(R.id.uk);

        fuelTypes = getResources().getStringArray(R.array.a);
        fuelTypesAll = getResources().getStringArray(R.array.b);
        filterButton = findViewById(R.id.nv);
        fuelTypeText = (TextView)findViewById(R.id.iq);
        sortText = (TextView)findViewById(R.id.uk);
        // The dialog lists fuel types. When distance sort is on, it shows the alternate array,
        // whose non-fuel entry toggles the sort.
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(GasStationsActivity.this);
                String[] commands = fuelTypes;
                final LocalSettings settings = LocalSettings.load();
                if (settings.gasStationListSortByDistance)
                    commands = fuelTypesAll;
                final String[] itemsCopy = commands;
                builder.setItems(commands, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        try {
                            String text = itemsCopy[which];
                            // Entries containing "#" are fuel codes and become the saved filter.
                            // Any other entry flips distance sorting. Either way, the settings are
                            // saved before refreshView.
                            if (text.contains("#")) {
                                settings.gasStationListGasType = text;
                                settings.save();
                            } else {
                                // toggle
                                settings.gasStationListSortByDistance = !settings.gasStationListSortByDistance;
                                settings.save();
                            }
                            refreshView();
                        } catch (Exception e) {
                        }
                    }
                });
                builder.show();
            }
        });

        mapView = (MapView) findViewById(R.id.o6);
        // AMap's MapView must receive onCreate before getMap. The pause, resume and destroy calls
        // further down keep it in step with this activity's lifecycle.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        MapUtils.applyCustomMapStyle(aMap, this);
        aMap.getUiSettings().setZoomControlsEnabled(false);
        aMap.getUiSettings().setMyLocationButtonEnabled(false);
        aMap.setOnMarkerClickListener(this);
        aMap.setOnMapClickListener(this);

        locationProvider = new LocationTracker(this, null, true, -1, new LocationTracker.LocationCallback() {
            @Override
            public void onCityLocated(String cityName, String cc, LatLng location, AMapLocation detail) {
                // A failed lookup stops the spinner and shows a toast. currentLocation keeps its
                // old value.
                if (location == null) {
                    stopRefreshing();
                    ToastUtil.showResToast(GasStationsActivity.this, R.string.p0, Toast.LENGTH_SHORT);
                    return;
                }
                LOG2.trace("got location: "+ location);
                // Creates the location marker when missing and then moves it. refreshMapMarkers
                // puts it back after aMap.clear().
                if (myLocationMarker == null)
                    myLocationMarker = LocationTracker.createBluePoint(aMap, location, GasStationsActivity.this);
                else
                    myLocationMarker.setPosition(location);
                // Recenters on the new fix before the request. refreshMapMarkers may later fit the
                // camera to the stations instead.
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, LocationTracker.zoomLevel));
                currentLocation = location;
                fetchNearbyStations();
                AppTypeActivity.submitPayment(cc);
            }
        });

        // Coordinates within 0.001 of zero on both axes count as absent. For example, 0.0005 and
        // -0.0002 start the location tracker, while 39.9 and 116.4 are used directly.
        double lat = getIntent().getDoubleExtra("lat", 0.0);
        double lng = getIntent().getDoubleExtra("lng", 0.0);
        LOG2.trace("location: "+ lat +", "+ lng);
        if (lat > -0.001 && lat < 0.001 && lng > -0.001 && lng < 0.001) {
            locationProvider.startLocation();
        } else {
            currentLocation = new LatLng(lat, lng);
            fetchNearbyStations();
        }

        stationList = (RecyclerView)findViewById(R.id.im);
        // The adapter shares nearbyStations, so refreshView only has to call notifyDataSetChanged.
        adapter = new StationAdapter(this, nearbyStations, this);
        stationList.setAdapter(adapter);

        // The first marker build after data arrives will frame the stations. A pull-to-refresh
        // sets this flag again before locating anew.
        shouldFitCamera = true;
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.vd);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                shouldFitCamera = true;
                locationProvider.startLocation();
            }
        });
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        // The spinner is shown from the start. Only the response, a failure, or a missing location
        // turns it off.
        refreshLayout.setRefreshing(true);
    }
    @Override
    protected void onDestroy() {
        // The MapView is destroyed before super.onDestroy and then set to null, so it is not used
        // again.
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }
    /**
     * 对marker标注点点击响应事件
     */
    @Override
    public boolean onMarkerClick(final Marker marker) {
        // the location marker is no station
        if (!(marker.getObject() instanceof Integer))
            return true;
        // The previous marker's icon is restored before the new marker replaces it as the
        // selection.
        refreshSelectedMarker();
        selectedMarker = marker;
        showMarkerStation();
        return true;
    }
    @Override
    public void onMapClick(LatLng latLng) {
        // Map taps are ignored unless the details panel is open. When it is open, a tap closes it
        // and restores the marker icon.
        if (detailsContainer.getVisibility() != View.VISIBLE)
            return;

        detailsContainer.setVisibility(View.GONE);
        refreshSelectedMarker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    /**
     * Differences smaller than 0.001 count as equal. For example, 5.8004 vs 5.8 gives c = 0.0004
     * and returns 0, while 5.80 vs 5.81 gives c = -0.01 and returns -1.
     */
    private int compareDoubles(double a, double b) {
        double c = a - b;
        if (c > -0.001 && c < 0.001)
            return 0;
        if (c < 0)
            return -1;
        else
            return 1;
    }
}
