/*
 * Payment screen: initViews() inflates the layout, embeds a PaymentFragment and starts listening
 * for a local broadcast that closes the activity. Any component can call sendExitEvent to close
 * every instance that is listening. A result for request code 1000 becomes a PayOrder built from
 * the stored PaymentInfo. On success it goes to onPaymentResult, which subclasses override; on
 * failure it is reported through ApiClient. The exit receiver is dropped in onStop and registered
 * again in onRestart, but only if initViews registered it earlier.
 */
package ca.ralravio.android.common.payment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ca.ralravio.android.ApiClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.PayOrder;
import ca.ralravio.android.PaymentInfo;
import ca.ralravio.android.ark.R;
import ca.ralravio.android.rider.main.PaymentFragment;

public class PaymentActivity extends AppCompatActivity {
    private static final Logger3 logger = LoggerFactory.getLogger(PaymentActivity.class);

    /**
     * The broadcast stays inside the app process. Only activities whose receiver is registered at
     * that moment, between initViews or onRestart and onStop, will finish.
     */
    static public void sendExitEvent(Context context) {
        Intent intent = new Intent("Payment-EventExitActivity");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    private void unregisterExitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
    }

    /**
     * Set by registerExitReceiver and never cleared, so onRestart knows whether to register the
     * receiver again.
     */
    private boolean exitReceiverWanted;

    private void registerExitReceiver() {
        exitReceiverWanted = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver,
                new IntentFilter("Payment-EventExitActivity"));
    }

    void initViews() {
        setContentView(R.layout.ac);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);

        statusText = findViewById(R.id.xj);

        PaymentFragment fragment = new PaymentFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.ia, fragment);
        transaction.commit();

        // Registered here and again on restart, so an activity that never calls initViews() never
        // gets the exit event.
        registerExitReceiver();
    }

    TextView statusText;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logger.trace("requestCode: " + requestCode + ", resultCode: " + resultCode +
        ", data: " + data);

        // Only request code 1000 is handled; results with other codes are logged above and
        // otherwise ignored.
        if (requestCode == 1000) {
            String orderNumber = "";
            PayOrder payOrder = PaymentInfo.load().createRecord(orderNumber);
            if (resultCode == RESULT_OK) {
                onPaymentResult(payOrder);
            } else {
                ApiClient.enqueueCall(null, ApiClient.service.reportPaymentFailed(payOrder));
            }
        }
    }

    /**
     * Empty hook for successful payments; subclasses override it to act on the order.
     */
    void onPaymentResult(PayOrder payOrder) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        }
        // The home button is sent to onBackPressed, and the event still goes on to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (exitReceiverWanted) {
            registerExitReceiver();
        }
    }

    @Override
    protected void onStop() {
        // Unregistering before super.onStop means a stopped activity does not finish on an exit
        // event; onRestart registers it again.
        unregisterExitReceiver();
        super.onStop();
    }
}
