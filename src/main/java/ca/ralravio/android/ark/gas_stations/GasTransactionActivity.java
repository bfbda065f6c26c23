/*
 * Lists the user's paid gas transactions, fetched one month at a time and going back in time, and
 * opens the details screen for a tapped entry. loadHistory asks for the month at monthOffset with
 * the stored page token. A reply that reaches onSuccess moves monthOffset back one month. A
 * non-empty reply adds only status-2 items, stores the page value from the reply's meta, sorts by
 * time and refreshes the adapter. An empty reply starts a request for the next older month at
 * once, up to a retry limit. Pulling to refresh calls loadHistory again, so each pull adds an
 * older month instead of reloading the current one.
 */
package ca.ralravio.android.ark.gas_stations;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.GasTransaction;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.ark.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

public class GasTransactionActivity extends AppCompatActivity implements FuelPriceAdapter.PriceClickListener {

    private static final Logger3 log = LoggerFactory.getLogger(GasTransactionActivity.class);
    private RecyclerView recyclerView;
    private FuelPriceAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Grows across loads and is never cleared; sortTransactions keeps it in ascending time order.
     */
    private LinkedList<GasTransaction> transactions = new LinkedList<>();
    /**
     * Page token sent with each request; it is not reset when monthOffset moves to an earlier
     * month.
     */
    private String nextPage ="";
    /**
     * Months relative to now: 0 is the current month and -2 is two months back.
     */
    private int monthOffset = 0;
    /**
     * Counts empty replies: after 1, 2 and 3 another month is requested, and a 4th empty reply
     * stops the chain and resets the count. Non-empty replies leave the count as it is.
     */
    private int emptyRetries = 0;
    private boolean loading = false;

    private void sortTransactions(){
        Collections.sort(transactions, new Comparator<GasTransaction>() {
            @Override
            public int compare(GasTransaction o1, GasTransaction o2) {
                Long t1 = o1.time;
                // Ascending by time: 100 against 200 gives -1, so the newest transaction ends up
                // last. Collections.sort is stable, so entries with equal times keep the order
                // they were added in.
                return Objects.equals(t1, o2.time) ? 0 : t1 < o2.time ? -1 : 1;
            }
        });
    }

    private void scrollToLatest(){
        // The whole list is refreshed, since sorting may have moved any row.
        adapter.notifyDataSetChanged();
        // The flag is set here and never cleared, so only the first loaded batch that lists
        // anything triggers the scroll to the end (RecyclerView refuses a scroll to position -1).
        if (!loading && !transactions.isEmpty()){
            loading = true;
            recyclerView.smoothScrollToPosition(adapter.getItemCount()-1);
        }
    }

    @Override
    public void onItemClick(GasTransaction transaction){
        // The transaction is saved first because Navigator is given only the target class and no
        // data.
        transaction.save();
        Navigator.navigate(this, GasTransactionDetailsActivity.class);
    }

    public void loadHistory(){
        Calendar calendar = Calendar.getInstance();
        // A negative offset steps back across year boundaries: -2 applied in January gives
        // November of the year before.
        calendar.add(Calendar.MONTH, monthOffset);
        String date = DateFormats.monthFormat.format(calendar.getTimeInMillis());
        ApiClient.enqueueCall(this, ApiClient.service.getGasUserTransactions(date, nextPage), new ApiCallback<List<GasTransaction>>() {
            @Override
            public void onFailure(Call<List<GasTransaction>> call, Throwable t) {
                // On failure monthOffset is left as it is, so the next refresh asks for the same
                // month again.
                swipeRefresh.setRefreshing(false);
            }

            @Override
            public void onSuccess(Call<List<GasTransaction>> call, ApiResponse<List<GasTransaction>> response) {
                // This runs before the success check, so even an unsuccessful reply moves the next
                // request one month back.
                monthOffset--;
                swipeRefresh.setRefreshing(false);
                if (!response.isSuccess()) return;
                List<GasTransaction> list = response.getData();
                if (list.isEmpty()){
                    if (emptyRetries == 3){
                        if (transactions.isEmpty()){
                            // The toast appears only if nothing at all has been listed after the
                            // empty retries run out.
                            ToastUtil.showResToast(GasTransactionActivity.this, R.string.j9,0);
                        }
                        emptyRetries = 0;
                        return;
                    }
                    emptyRetries = emptyRetries + 1;
                    // This is a new asynchronous request, not a nested call on the stack; the
                    // refresh spinner was already stopped above.
                    loadHistory();
                    return;
                }
                for (GasTransaction item: list) {
                    // only paid transactions (status 2) are listed
                    if (item.status != 2) continue;
                    transactions.addLast(item);
                    log.trace("added item: "+item.toString());
                }
                // The page token is taken only from non-empty successful replies.
                nextPage = response.getMeta().getString("page");
                log.trace("getHistoryData page: " + nextPage);
                // Items were appended in reply order, so they are sorted again here before the
                // list is shown.
                sortTransactions();
                scrollToLatest();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bk);
        Toolbar toolbar = findViewById(R.id.xi);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView title = findViewById(R.id.xj);
        title.setText(getResources().getString(R.string.ft));

        recyclerView = findViewById(R.id.j7);
        // The activity is passed as the click listener, so a tapped row reaches onItemClick.
        adapter = new FuelPriceAdapter(this, transactions, this);
        recyclerView.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.vd);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After the first load monthOffset is already negative, so a pull fetches an older
                // month.
                loadHistory();
            }
        });
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE,Color.CYAN);
        // The spinner covers the first load started on the next line; both callbacks turn it off.
        swipeRefresh.setRefreshing(true);
        loadHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
