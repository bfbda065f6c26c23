/*
 * Shows a screen listing withdrawal records fetched from the remote service, ordered oldest to
 * newest. onCreate sets up the toolbar, gives the adapter the shared records list, and starts the
 * first fetch with the refresh spinner showing; pull-to-refresh runs the same fetch. A successful
 * non-empty response replaces the list contents, sorts them by timestamp and notifies the adapter,
 * which reads that same list instance. The loading flag limits the jump to the last row to the
 * first load of each activity instance.
 */
package ca.ralravio.android.librarymain.wallet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ca.ralravio.android.Logger3;
import retrofit2.Call;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.WithdrawRecord;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ApiCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import ca.ralravio.android.R;

public class WithdrawHistoryActivity extends AppCompatActivity implements WithdrawHistoryAdapter.OnWithdrawClickListener {
    private static final Logger3 logger = LoggerFactory.getLogger(WithdrawHistoryActivity.class);

    private RecyclerView historyList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private WithdrawHistoryAdapter adapter;
    /**
     * The adapter holds this same list object, so it is changed in place with clear, addAll and
     * sort; assigning a new list here would leave the adapter showing the old contents.
     */
    private List<WithdrawRecord> records = new LinkedList<>();
    /**
     * Becomes true after the first scroll to the last row and is never reset, so later refreshes
     * only notify the adapter.
     */
    private boolean loading = false;

    // Refreshes the list; jumps to the last entry only on the first load.
    private void scrollToBottom() {
        adapter.notifyDataSetChanged();
        if(!loading) {
            loading = true;
            historyList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    /**
     * Appends two records: 12.35 stamped with the current time, then 312.65 stamped seven days
     * earlier.
     */
    private void addSampleRecords() {
        Calendar calendar = Calendar.getInstance();
        WithdrawRecord record = new WithdrawRecord();
        record.amount = 12.35;
        record.timestamp = calendar.getTimeInMillis();
        records.add(record);

        record = new WithdrawRecord();
        record.amount = 312.65;
        // The calendar moves back only after the first record has taken its time, so the second
        // record is a week older and would sort ahead of the first.
        calendar.add(Calendar.DATE, -7);
        record.timestamp = calendar.getTimeInMillis();
        records.add(record);
    }

    @Override
    public void onWithdrawClick(WithdrawRecord record) { }

    private void sortRecordsByDate() {
        Collections.sort(records, new Comparator<WithdrawRecord>() {
            @Override
            public int compare(WithdrawRecord o1, WithdrawRecord o2) {
                // Sorts ascending: for timestamps 1000 and 2000 this returns -1, so the earlier
                // record lands at index 0 and the newest at the end, where scrollToBottom jumps.
                if(Objects.equals(o1.timestamp, o2.timestamp)) return 0;
                return o1.timestamp < o2.timestamp ? -1 : 1;
            }
        });
    }

    public void loadWithdrawHistory() {
        ApiClient.enqueueCall(this, ApiClient.service.getPayrollLog(), new ApiCallback<List<WithdrawRecord>>() {
            @Override
            public void onSuccess(Call<List<WithdrawRecord>> call, ApiResponse<List<WithdrawRecord>> response) {
                // The spinner is stopped before either early return, so it does not keep spinning
                // after an unsuccessful or empty response.
                swipeRefreshLayout.setRefreshing(false);
                if (!response.isSuccessful()) return;

                List<WithdrawRecord> result = response.body();
                if(result.isEmpty()) {
                    // On an empty result the records already shown stay in place and only the
                    // toast appears.
                    ToastUtil.showResToast(WithdrawHistoryActivity.this, R.string.no_record_found, 0);
                    return;
                }

                // Each refresh replaces the existing list contents with the whole response, so
                // records already shown are not added again on pull-to-refresh.
                records.clear();
                records.addAll(result);
                sortRecordsByDate();
                scrollToBottom();
            }

            @Override
            public void onFailure(Call<List<WithdrawRecord>> call, Throwable t) {
                // On failure the current list is kept unchanged; only the spinner is stopped.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.withdraw_history_activity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.withdraw_history));

        historyList = findViewById(R.id.history_list);
        adapter = new WithdrawHistoryAdapter(this, records, this);
        historyList.setAdapter(adapter);

        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadWithdrawHistory();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        // Setting refreshing here only shows the spinner and does not call onRefresh, so the next
        // line starts the first fetch directly.
        swipeRefreshLayout.setRefreshing(true);

        loadWithdrawHistory();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow acts like back, and the call still passes through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
