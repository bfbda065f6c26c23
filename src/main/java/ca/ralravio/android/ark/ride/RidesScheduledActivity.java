/*
 * Fetches the driver's scheduled rides from the server, sorts them by srsTime, stores them through
 * EventPoster.saveAll and shows them in a list. The spinner is shown at start and cleared by
 * either callback of each fetch, and pulling down to refresh runs the fetch again. Tapping a ride
 * saves it as the current ride, sets viewType to 1 in local settings and opens RideActivity.
 */
package ca.ralravio.android.ark.ride;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.EventPoster;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.LocalSettings;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ark.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class RidesScheduledActivity extends AppCompatActivity implements TollListAdapter.OnItemClickListener {
    private static final Logger3 log = LoggerFactory.getLogger(RidesScheduledActivity.class);

    private RecyclerView recyclerView;
    private LinkedList<RideRequest> rides;
    private TollListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    public RidesScheduledActivity() {
        this.rides = new LinkedList<>();
    }

    /**
     * Sorts in place by srsTime ascending, with null times after every non-null one. For example,
     * times [300, null, 100] become [100, 300, null].
     */
    private void sortRides() {
        Collections.sort(rides, new Comparator<RideRequest>() {
            @Override
            public int compare(RideRequest r1, RideRequest r2) {
                Long t1 = r1.srsTime;
                Long t2 = r2.srsTime;

                // Equal times, or both null, compare as 0.
                if (t1 == null ? t2 == null : t1.equals(t2))
                    return 0;

                // When exactly one time is null, the null side sorts after the other.
                if (t1 == null || t2 == null)
                    return t1 == null ? 1 : -1;

                // Both times are non-null and unequal here, so 0 is never returned.
                return t1 < t2 ? -1: 1;
            }
        });
    }

    @Override
    public void onItemClick(RideRequest request) {
        // The tapped request and the viewType setting are both stored before the intent is
        // started.
        request.saveRide();
        LocalSettings localSettings = LocalSettings.load();
        localSettings.viewType = 1;
        localSettings.save();
        Intent intent = new Intent(this, RideActivity.class);
        startActivity(intent);
    }

    public void loadRides() {
        Call<List<RideRequest>> call = ApiClient.service.getDriverScheduledRides();
        ApiClient.enqueueCall(this, call, new ApiCallback<List<RideRequest>>() {
            @Override
            public void onFailure(Call<List<RideRequest>> call, Throwable t) {
                // Both callbacks stop the spinner first, so it is cleared on failure, on an error
                // response and on an empty result.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onResponse(Call<List<RideRequest>> call, ApiResponse<List<RideRequest>> response) {
                swipeRefresh.setRefreshing(false);

                // On an unsuccessful response the list shown before the call stays unchanged.
                if (!response.isSuccessful())
                    return;

                List<RideRequest> rides = response.body();
                // An empty result shows a toast and returns, leaving the previously shown rides in
                // place.
                if (rides.isEmpty()) {
                    ToastUtil.showResToast(RidesScheduledActivity.this, R.string.je, Toast.LENGTH_SHORT);
                    return;
                }

                // The local rides variable shadows the field, so the field is reached through the
                // outer instance. It is cleared and refilled in place because the adapter holds
                // this list object.
                RidesScheduledActivity.this.rides.clear();
                RidesScheduledActivity.this.rides.addAll(rides);
                RidesScheduledActivity.this.sortRides();

                // This runs after sorting, so the rides are saved in srsTime order.
                EventPoster.saveAll(RidesScheduledActivity.this.rides);

                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ed);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView textView = findViewById(R.id.xj);
        textView.setText(getResources().getString(R.string.iq));

        this.recyclerView = findViewById(R.id.j7);
        // The activity is also passed in as the click listener, which routes taps to onItemClick.
        this.adapter = new TollListAdapter(this, this.rides, this);
        this.recyclerView.setAdapter(this.adapter);

        swipeRefresh = findViewById(R.id.vd);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRides();
            }
        });
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // The spinner is shown by hand because this first load does not come from a swipe. The
        // load's callbacks turn it off.
        swipeRefresh.setRefreshing(true);
        loadRides();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
