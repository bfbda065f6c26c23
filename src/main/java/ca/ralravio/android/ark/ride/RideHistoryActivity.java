/*
 * Shows the driver's ride history as a list loaded page by page from the ride-history API. Each
 * fetch sends a date and the current page token. It keeps only trips with certain status codes and
 * skips any whose requestId is already listed. filterTrips then strips driverless entries, keeping
 * their status for matching trips, before sortTrips orders the list by rrsTime and the adapter is
 * refreshed. The trips list backs the adapter, while tripCounts, tripsById, pageToken and
 * emptyRetries carry state between fetches. An empty result triggers another fetch up to a retry
 * limit, and opening the screen or pulling to refresh both start fetchHistory.
 */
package ca.ralravio.android.ark.ride;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ark.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RideHistoryActivity extends AppCompatActivity implements TripListAdapter.ItemClickListener  {
    private static final Logger3 logger = LoggerFactory.getLogger(RideHistoryActivity.class);
    private RecyclerView recyclerView;
    private TripListAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    
    /**
     * Handed to the adapter in onCreate, so every change here must be followed by
     * notifyDataSetChanged.
     */
    private LinkedList<RideRequest> trips = new LinkedList<>();
    /**
     * Marks requestIds already shown; only the presence of a key matters, the value is always 1.
     */
    Map<String,Integer> tripCounts = new HashMap<>();
    /**
     * Keeps the first driverless entry seen for each requestId so its status can be copied onto
     * trips that have a driver.
     */
    Map<String,RideRequest> tripsById = new HashMap<>();
    /**
     * Sent with every request and replaced by the "page" value of each successful non-empty reply.
     */
    private String pageToken = "";
    private int pendingRequests = 0;
    /**
     * Counts refetches made after empty results; reset to 0 once it reaches 5.
     */
    private int emptyRetries = 0;
    /**
     * Set once the list has first been scrolled, so later refreshes keep the user's position.
     */
    private boolean scrolling = false;
    
    /**
     * Orders trips by ascending rrsTime, so the largest rrsTime ends up last, where scrollToLatest
     * jumps.
     */
    private void sortTrips() {
        Collections.sort(trips, new Comparator<RideRequest>() {
            @Override
            public int compare(RideRequest trip1, RideRequest trip2) {
                return Objects.equals(trip1.rrsTime, trip2.rrsTime) ? 0 : trip1.rrsTime < trip2.rrsTime ? -1 : 1;
            }
        } );
    }
    
    /**
     * Removes every trip with an empty driverNumber. It then overwrites the status of each
     * remaining trip with that of a stored driverless entry sharing its requestId.
     */
    private void filterTrips() {
        Iterator<RideRequest> it = trips.iterator();
        while (it.hasNext()) {
            RideRequest trip = it.next();
            if (trip.driverNumber.isEmpty()) {
                if (tripsById.get(trip.requestId) == null) {
                    tripsById.put(trip.requestId, trip);
                }
                logger.trace("removed a trip: " + trip.toString());
                it.remove();
            }
        }
        // 更新行程状态
        for (RideRequest trip : trips) {
            RideRequest t = tripsById.get(trip.requestId);
            if (t != null) {
                trip.status = t.status;
            }
            
            // Registering the kept trips here makes isDuplicate reject them when a later page
            // returns them again.
            tripCounts.put(trip.requestId, 1);
        }
    }
    
    /**
     * Driverless trips never count as duplicates, so they are always added and then removed by
     * filterTrips.
     */
    private boolean isDuplicate(RideRequest trip) {
        if (trip.driverNumber.isEmpty()) {
            return false;
        } else {
            return tripCounts.get(trip.requestId) != null;
        }
    }
    
    public void fetchHistory() {
        Calendar calendar = Calendar.getInstance();
        // Shifts today's date by pendingRequests weeks. Each successful reply lowers the counter
        // by one, so after the first reply the next fetch asks for the date one week earlier.
        calendar.add(Calendar.WEEK_OF_YEAR, pendingRequests);
        String date = DateFormats.dateFormat.format(calendar.getTimeInMillis());
        
        Call<List<RideRequest>> call = ApiClient.service.getDriverRideHistory(date, pageToken);
        ApiClient.enqueueCall(this, call, new ApiCallback<List<RideRequest>>() {
            @Override
            public void onFailure(Call<List<RideRequest>> call, Throwable t) {
                // A failed call only stops the spinner; no retry is made and no counters change.
                swipeRefresh.setRefreshing(false);
            }
            
            @Override
            public void onSuccess(Call<List<RideRequest>> call, ApiResponse<List<RideRequest>> response) {
                pendingRequests--;
                swipeRefresh.setRefreshing(false);
                if (!response.isSuccessful()) {
                    return;
                }
                List<RideRequest> newTrips = response.getData();
                if (!newTrips.isEmpty()) {
                    for (RideRequest trip : newTrips) {
                        
                        // Trips whose status is not one of these six codes are skipped entirely.
                        if (trip.status != 22 && trip.status != 43 && trip.status != 30 && trip.status != 31 && trip.status != 32 && trip.status != 45) {
                            continue;
                        }
                        
                        if (!isDuplicate(trip)) {
                            trips.addLast(trip);
                            logger.trace("added trip: " + trip.toString());
                        }
                    }

                    if (trips.size() > 0) {
                        pageToken = response.getJson().getString("page");
                        logger.trace("getHistoryData page: " + pageToken);
                
                        filterTrips();
                        // 如果trips为空，重新获取内容
                        if (trips.size() < 1 && emptyRetries < 5) {
                            // Trips turned out empty after filtering, so another page is requested
                            // while fewer than 5 retries have been made.
                            emptyRetries++;
                            fetchHistory();
                            return;
                        }
                        if (trips.size() > 0) {
                            sortTrips();
                            scrollToLatest();
                            return;
                        }
                    }
                }
                
                // 如果trips为空，重新获取内容
                if (emptyRetries == 5) {
                    // Example starting at 0: five empty replies raise emptyRetries to 5 through
                    // five refetches. The sixth shows the toast if trips is still empty and resets
                    // the counter to 0.
                    if (trips.size() < 1) {
                        ToastUtil.showResToast(RideHistoryActivity.this, R.string.je, 0);
                    }    
                    emptyRetries = 0;
                } else {
                    emptyRetries++;
                    fetchHistory();
                }
            }
        });
    }
    
    /**
     * Only the first call scrolls to the last row; it is reached only when trips is non-empty, so
     * the position is never -1.
     */
    private void scrollToLatest() {
        adapter.notifyDataSetChanged();
        if (!scrolling) {
            scrolling = true;
            recyclerView.scrollToPosition(adapter.getItemCount() - 1);
        }
    }
    
    @Override
    public void onItemClick(RideRequest trip) {
        // The tapped trip is stored with saveTmp before the details screen opens.
        trip.saveTmp();
        Navigator.navigate(this, RideHistoryDetailsActivity.class);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.b4);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.xi);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false); //隐藏系统自带的标题
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView)findViewById(R.id.xj)).setText(getResources().getString(R.string.ei));
        
        recyclerView = (RecyclerView) findViewById(R.id.j7);
        adapter = new TripListAdapter(this, trips, this);
        recyclerView.setAdapter(adapter);
        
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.vd);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                fetchHistory();
            }
        });
        swipeRefresh.setColorSchemeColors(
            Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        swipeRefresh.setRefreshing(true);
        
        fetchHistory();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
