/*
 * Hosts the gas station screen for paying and handles the result delivered for request code 1000.
 * onCreate sets up a toolbar with an up arrow and a custom title, then puts a GasStationFragment
 * made with newInstance(true) into the container view. When the result for code 1000 arrives, an
 * order record is built from the stored PaymentInfo. A non-OK result reports the failure through
 * the API. An OK result pays through AlipayManager, unless the current GasTransaction already has
 * status 2, and then opens DriverMainActivity.
 */
package ca.ralravio.android.ark.gas_stations;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.PayOrder;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.AlipayManager;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.PaymentInfo;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.ark.main.DriverMainActivity;

public class GasPaymentActivity extends AppCompatActivity {

    private static final Logger3 log = LoggerFactory.getLogger(GasPaymentActivity.class);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        log.trace("requestCode: "+requestCode+", resultCode: "+resultCode+", data: "+data);
        if (requestCode == 1000){
            // The record is built before the branch, so the failure report and the payment both
            // use the same order object.
            PayOrder payment = PaymentInfo.load().createRecord("");
            if (resultCode != RESULT_OK){
                // After a failure report the activity stays open, because only the OK branch
                // navigates away.
                ApiClient.enqueueCall(null, ApiClient.service.reportPaymentFailed(payment));
            }else {
                // status 2 means the transaction is already paid
                if (GasTransaction.create().status != 2){
                    AlipayManager.payOrder(this, payment);
                }
                // Navigation happens for every OK result, whether or not a payment was started
                // just above.
                Navigator.navigate(this, DriverMainActivity.class);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bb);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);

        // The action bar's own title is hidden because the TextView set below shows the title
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView title = findViewById(R.id.xj);
        title.setText(getResources().getString(R.string.kj));
        GasStationFragment fragment = GasStationFragment.newInstance(true);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // replace swaps out any fragment already in the container instead of stacking a second one
        // on top.
        transaction.replace(R.id.ia,fragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow acts like back, and the event still passes on to the superclass.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
