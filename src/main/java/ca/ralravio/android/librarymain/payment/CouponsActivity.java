/*
 * Lists coupons of one kind, chosen by an int passed through the launching intent. start packs the
 * type into the intent, and onCreate reads it back, wires the adapter to this activity's own
 * coupon list and calls loadCoupons. loadCoupons refills that shared list in place from a
 * transaction or ride request source, then either notifies the adapter or shows a toast.
 */
package ca.ralravio.android.librarymain.payment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.Coupon;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;

import java.util.LinkedList;
import ca.ralravio.android.R;

public class CouponsActivity extends AppCompatActivity implements CouponAdapter.CouponClickListener
{
    private static final transient String EXTRA_TYPE = "CouponsActivityType";
    public static final transient int TYPE_AVAILABLE = 1;
    public static final transient int TYPE_USED = 2;

    private static final Logger3 LOG = LoggerFactory.getLogger(CouponsActivity.class);

    private CouponAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Handed to the adapter by reference; assigning a new list here instead of mutating this one
     * would leave the adapter showing the old one.
     */
    private LinkedList<Coupon> coupons = new LinkedList<Coupon>();
    private int couponType;
    private RecyclerView recyclerView;

    private void loadCoupons()
    {
        // Clearing first stops repeated loads, such as from a refresh, from appending duplicates.
        coupons.clear();
        if (couponType == TYPE_AVAILABLE)
        {
            GasTransaction transaction = GasTransaction.create();
            coupons.addAll(transaction.couponsUsed);
        }
        else if (couponType == TYPE_USED)
        {
            RideRequest request = RideRequest.loadPaymentRequest();
            coupons.addAll(request.couponsUsed);
        }

        // With type 0, the default when the extra is missing, neither branch runs and the empty
        // list leads to this toast.
        if (coupons.size() < 1)
        {
            ToastUtil.showResToast(this, R.string.no_coupons_found, 0);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    public static void start(Activity activity, int type)
    {
        Intent intent = new Intent(activity, CouponsActivity.class);
        intent.putExtra(EXTRA_TYPE, type);
        activity.startActivity(intent);
    }

    @Override
    public void onCouponSelected(Coupon coupon)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rider_coupons_activity);

        couponType = getIntent().getIntExtra(EXTRA_TYPE, 0);
        LOG.trace("type: " + couponType);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        recyclerView = findViewById(R.id.coupon_list);
        // The adapter must exist before loadCoupons runs below, because loadCoupons calls
        // notifyDataSetChanged on it.
        adapter = new CouponAdapter(this, coupons, this);
        recyclerView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                loadCoupons();
            }
        });
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        // With the layout disabled the pull gesture starts no refresh, so here loadCoupons runs
        // only from onCreate.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setRefreshing(false);

        loadCoupons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            // Home closes this screen; the call still falls through to super for the return value.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
