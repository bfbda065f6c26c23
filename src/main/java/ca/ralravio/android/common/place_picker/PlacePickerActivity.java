/*
 * Lets the user pick a place, either by tapping an entry in a place list or by panning a map under
 * a fixed pin and confirming. When the camera stops, the point under the pin is reverse-geocoded
 * and the two text views show the result. Confirming reads the camera target and those texts. Both
 * paths end in updatePlace, which stores the place in the saved ride request, sends it to the
 * server, sets the activity result and finishes. Recentering uses the last location held by
 * LocationTracker.
 */
package ca.ralravio.android.common.place_picker;

import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ca.ralravio.android.AddressResolver;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.MapUtils;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AddressInfo;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.rider.main.PlaceListItem;
import ca.ralravio.android.rider.main.PlaceAdapter;
import ca.ralravio.android.rider.main.PlaceListLayout;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;

public class PlacePickerActivity extends AppCompatActivity implements PlaceAdapter.OnItemClickListener, PlaceListLayout.OnCloseListener, AMap.OnCameraChangeListener, AMap.OnMapLoadedListener, AddressResolver.GeocodeListener {

    private AMap map;
    private MapView mapView;

    private View progressView;
    private PlaceListLayout placeList;
    private View locateButton;
    private View bottomPanel;
    private TextView addressText;
    private TextView nameText;
    private View confirmButton;
    private ImageView centerMarker;
    /**
     * Only the newest resolver has a live callback. startReverseGeocode detaches the old one and
     * builds a fresh one for each lookup.
     */
    private AddressResolver geocodeTask = new AddressResolver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d9);

        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mapView = findViewById(R.id.o6);
        // The map view must receive onCreate with the saved state before getMap is called. The
        // other lifecycle methods forward to it in the same way.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();

        MapUtils.applyCustomMapStyle(map, this);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);

        map.setOnCameraChangeListener(this);
        map.setOnMapLoadedListener(this);

        progressView = findViewById(R.id.c3);
        placeList = findViewById(R.id.r9);
        placeList.init(this, map, this, this);

        locateButton = findViewById(R.id.jz);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToSavedLocation();
            }
        });

        bottomPanel = findViewById(R.id.n2);
        addressText = findViewById(R.id.u0);
        nameText = findViewById(R.id.tz);
        confirmButton = findViewById(R.id.dg);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSelection();
            }
        });

        centerMarker = findViewById(R.id.o8);

        // Starts with the list visible and the progress view, bottom panel and confirm button
        // hidden.
        setLoading(false);
        placeList.show(false, LocationTracker.city);
    }

    private void submitSelection() {
        // The title comes from addressText and the subtitle from nameText, which is the reverse of
        // how onAddressResolved fills them. If no lookup has succeeded yet, the texts hold
        // whatever the layout started with.
        PlaceListItem item = new PlaceListItem();
        item.lat = map.getCameraPosition().target.latitude;
        item.lng = map.getCameraPosition().target.longitude;
        item.title = addressText.getText().toString();
        item.subtitle = nameText.getText().toString();
        updatePlace(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    /**
     * Intermediate camera movement is ignored. Lookups run only once the movement finishes.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {

    }

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        startReverseGeocode(map.getCameraPosition().target, false);
    }

    private void startReverseGeocode(LatLng position, boolean end) {
        // Detach the previous lookup so its result is ignored
        geocodeTask.callback = null;

        geocodeTask = new AddressResolver(this);
        geocodeTask.callback = this;
        // The end flag travels as the tag string "true" or "false". onAddressResolved receives it
        // but does not read it.
        geocodeTask.reverseGeocode(position, String.valueOf(end));
    }

    private void positionCenterMarker() {
        LatLng position = map.getCameraPosition().target;
        Point p = map.getProjection().toScreenLocation(position);
        // Places the image so its horizontal centre and bottom edge sit on the target's screen
        // point. For a 40x60 marker at point (500, 800), it lands at x=480, y=740. The halving is
        // integer division.
        centerMarker.setX(p.x - centerMarker.getWidth() / 2);
        centerMarker.setY(p.y - centerMarker.getHeight());
        centerMarker.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAddressResolved(AddressInfo result, RegeocodeAddress addr, LatLng position, String tag) {
        // A null result or an empty title leaves the previous texts in place, so confirming
        // submits the last address that resolved.
        if (result != null) {
            if (!result.title.isEmpty()) {
                addressText.setText(result.title);
                nameText.setText(result.address);
            }
        }
    }

    private void updatePlace(PlaceListItem item) {

        // The ride request is saved locally before the call, so it keeps the new place even if the
        // server rejects it. Only the title is stored, not the subtitle.
        RideRequest rideRequest = RideRequest.loadRideRequest();
        rideRequest.sreLat = item.lat;
        rideRequest.sreLng = item.lng;
        rideRequest.srePlace = item.title;
        rideRequest.saveRide();

        ApiClient.enqueueCall(this, ApiClient.service.requestDestination(rideRequest), new ApiCallback<Void>() {
            @Override
            public void onResponse(Call<Void> call, ApiResponse<Void> response) {
                String msg;
                // A response that is not successful still arrives here and yields RESULT_CANCELED
                // with a toast. Transport errors go to onFailure, which cancels without a toast.
                // Every path finishes the activity.
                if (response.isSuccessful()) {
                    setResult(RESULT_OK, new Intent());
                    msg = "修改成功";
                } else {
                    setResult(RESULT_CANCELED, new Intent());
                    msg = "修改失败";
                }
                ToastUtil.showTextToast(PlacePickerActivity.this, msg, Toast.LENGTH_SHORT);
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }
        });
    }

    @Override
    public void onItemClick(PlaceListItem item) {
        updatePlace(item);
    }

    /**
     * When the list closes, the loading state hides it and shows the progress view, panel and
     * confirm button. Recentering is delayed by 350 ms.
     */
    @Override
    public void onClose() {
        setLoading(true);
        progressView.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveToSavedLocation();
            }
        }, 350);
    }

    /**
     * This is the first recentering once the map is ready. Before that, the camera stays wherever
     * the map starts.
     */
    @Override
    public void onMapLoaded() {
        moveToSavedLocation();
    }

    private void moveToSavedLocation() {
        // Nothing happens until LocationTracker has a last position, so the marker stays hidden
        // until then.
        if (LocationTracker.lastLatLng == null)
            return;
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(LocationTracker.lastLatLng, LocationTracker.zoomLevel));
        positionCenterMarker();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        // The home button also falls through to the superclass after triggering back.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Passing true hides the list and shows the progress view, bottom panel and confirm button.
     * Passing false does the opposite.
     */
    private void setLoading(boolean loading) {
        placeList.setVisibility(loading ? View.GONE : View.VISIBLE);
        progressView.setVisibility(loading ? View.VISIBLE : View.GONE);
        bottomPanel.setVisibility(loading ? View.VISIBLE : View.GONE);
        confirmButton.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
