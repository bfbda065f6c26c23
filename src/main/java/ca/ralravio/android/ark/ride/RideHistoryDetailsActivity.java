/*
 * Shows the details of one past trip by placing a TripPaymentFragment in the layout's container
 * and wiring a button that opens TripFeedbackActivity. The activity acts as both the fragment's
 * listener and the AddressResolver's callback. Coordinates reported through onPlaceSelected are
 * reverse-geocoded, and each non-empty resolved address is written back into the fragment with
 * setAddressText.
 */
package ca.ralravio.android.ark.ride;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.AddressResolver;
import ca.ralravio.android.AddressInfo;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.librarymain.payment.TripPaymentFragment;
import ca.ralravio.android.librarymain.tripfeedback.TripFeedbackActivity;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.geocoder.RegeocodeAddress;

public class RideHistoryDetailsActivity extends AppCompatActivity implements AddressResolver.GeocodeListener, TripPaymentFragment.TripPaymentListener{
    private TripPaymentFragment paymentHelper;
    AddressResolver mapController;
    
    private void openFeedback() {
        TripFeedbackActivity.start(this, true);
    }
    
    /**坐标变化时交给地址解析**/
    @Override
    public void onPlaceSelected(double lat, double lng, String txt) {
        // txt goes to reverseGeocode with the point; the type string later given to
        // onAddressResolved selects which field setAddressText updates.
        LatLng latLng = new LatLng(lat, lng);
        mapController.reverseGeocode(latLng, txt);
    }
    
    @Override
    public void onPaySubmitted() {
    
    }
    
    /**高德geocode回调，地址解析成功**/
    @Override
    public void onAddressResolved(AddressInfo address, RegeocodeAddress regeocodeAddress, LatLng latLng, final String type) {
        // 更新订单页面的地址栏文字内容
        if (address.address != null && !address.address.isEmpty()) {
            // Null or empty results are ignored, so a lookup without an address leaves the current
            // text unchanged.
            paymentHelper.setAddressText(type, address.address);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b5);
    
        Toolbar toolbar = (Toolbar) findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //隐藏系统自带的标题
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView)findViewById(R.id.xj)).setText(getResources().getString(R.string.ly));
        
        findViewById(R.id.j4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFeedback();
            }
        });
    
        paymentHelper = TripPaymentFragment.newInstance(true, false);
        // Set before the transaction commits, so callbacks from the fragment reach this activity.
        paymentHelper.listener = this;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.ia, paymentHelper);
        transaction.commit();
    
        // onPlaceSelected relies on mapController being set, and assigning callback routes
        // onAddressResolved back here.
        mapController = new AddressResolver(this);
        mapController.callback = this;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow behaves like Back; the result of the superclass handler is still
                // returned.
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
}
