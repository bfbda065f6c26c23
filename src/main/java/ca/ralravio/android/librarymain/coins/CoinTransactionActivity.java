/*
 * Shows the user's coin transactions month by month, starting from the current month and going
 * back, and lets a tapped transaction be cancelled through the API. loadHistory asks for the month
 * that is monthOffset months from now, along with the page token from the last response. Each
 * successful callback moves monthOffset one month back, so the next pull-to-refresh or automatic
 * retry asks for an older month. Results are appended to historyItems, which is the list handed to
 * the adapter, then sorted by time before the list is refreshed.
 */
package ca.ralravio.android.librarymain.coins;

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
import ca.ralravio.android.ArkCoinTransaction;
import ca.ralravio.android.User;
import ca.ralravio.android.DateFormats;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.ApiCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import ca.ralravio.android.R;

public class CoinTransactionActivity extends AppCompatActivity
  implements CoinTransactionAdapter.OnCoinClickListener {

  private final static Logger3 LOG = LoggerFactory.getLogger(CoinTransactionActivity.class);

  /**
   * Handed to the adapter in onCreate; each change here is followed by notifyDataSetChanged so the
   * rows match.
   */
  private LinkedList<ArkCoinTransaction> historyItems = new LinkedList<>();
  private SwipeRefreshLayout swipeRefreshLayout;
  private CoinTransactionAdapter adapter;
  private RecyclerView recyclerView;
  /**
   * Page token read from the meta of the last non-empty response and sent with the next request;
   * it starts empty.
   */
  private String page = "";
  /**
   * Months relative to now for the next request: 0 is the current month, -1 the previous one.
   */
  private int monthOffset = 0;
  /**
   * Counts empty responses and is reset only when it reaches 3, which ends the chain of automatic
   * retries.
   */
  private int emptyRetries = 0;
  private boolean isLoading = false;

  private void scrollToLastItem() {

    adapter.notifyDataSetChanged();

    // isLoading is set here and not cleared in this class, so only the first call scrolls; later
    // calls only refresh the rows.
    if (!isLoading) {

      isLoading = true;
      recyclerView.smoothScrollToPosition(adapter.getItemCount() - 1);
    }
  }

  private void sortHistory() {

    Collections.sort(historyItems, new Comparator<ArkCoinTransaction>() {

      @Override
      public int compare(ArkCoinTransaction o1, ArkCoinTransaction o2) {

        // time is an object type here, so equal values are caught by equals before < unboxes them;
        // the order is ascending, which puts the latest transaction last.
        if (o1.time == o2.time || o1.time.equals(o2.time)) return 0;
        return o1.time < o2.time ? -1 : 1;
      }
    });
  }

  @Override
  public void onCoinClick(final ArkCoinTransaction transaction) {

    ApiClient.enqueueCall(this, ApiClient.service.cancelArkCoinTransaction(transaction),
      new ApiCallback<User>() {

        @Override
        public void onSuccess(Call<User> call, ApiResponse<User> response) {

          // An unsuccessful API result leaves both the stored user and the row unchanged.
          if (!response.isSuccess()) return;

          // The response carries the updated user, which is saved before the row is marked.
          response.getData().save();

          // Marks only this row locally instead of reloading the whole history.
          transaction.status = 10;
          adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(Call<User> call, Throwable t) {
        }
      });
  }

  public void loadHistory() {
    // MONTH OFFSET
    Calendar calendar = Calendar.getInstance();
    // A negative offset goes back in time, and Calendar.add rolls the year, so an offset of -1 in
    // January gives December of the year before.
    calendar.add(Calendar.MONTH, this.monthOffset);
    String monthYear = DateFormats.monthYear.format(calendar.getTimeInMillis());

    ApiClient.enqueueCall(this, ApiClient.service.getArkCoinUserTransactions(monthYear, page),
      new ApiCallback<List<ArkCoinTransaction>>() {

        @Override
        public void onFailure(final Call<List<ArkCoinTransaction>> call, final Throwable t) {
          swipeRefreshLayout.setRefreshing(false);
        }

        @Override
        public void onSuccess(final Call<List<ArkCoinTransaction>> jsonCall,
                              final ApiResponse<List<ArkCoinTransaction>> jsonResponse) {

          // This runs before isSuccess is checked, so even an unsuccessful result moves the next
          // request one month back.
          monthOffset--;
          swipeRefreshLayout.setRefreshing(false);

          if (!jsonResponse.isSuccess()) return;

          List<ArkCoinTransaction> transactions = jsonResponse.getData();

          if (transactions.isEmpty()) {
            // Trace: empty results seen with emptyRetries at 0, 1 and 2 each increment it and
            // request an older month; the fourth empty result sees 3, stops and resets it.
            if (emptyRetries == 3) {

              // The toast appears only when no transactions have been loaded at all.
              if (historyItems.isEmpty()) ToastUtil.showResToast(
                CoinTransactionActivity.this, R.string.no_record_found, 0
              );

              emptyRetries = 0;
              return;
            }
            // nothing this month, try the previous one
            emptyRetries++;
            loadHistory();
            return;
          }

          for (ArkCoinTransaction item : transactions) {
            historyItems.addLast(item);
            LOG.trace("added item: " + item.toString());
          }

          page = jsonResponse.getMeta().getString("page");
          LOG.trace("getHistoryData page: " + page);

          // Sorting after every append places each new page by time rather than by arrival order.
          sortHistory();
          scrollToLastItem();
        }
      }
    );
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    setContentView(R.layout.coin_transaction_activity);

    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    TextView title = findViewById(R.id.toolbar_title);
    title.setText(getResources().getString(R.string.transfer_history));

    recyclerView = findViewById(R.id.list);
    adapter = new CoinTransactionAdapter(this, historyItems, this);
    recyclerView.setAdapter(adapter);

    //noinspection ConstantConditions
    swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

    swipeRefreshLayout.setOnRefreshListener(new
          SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
              // A refresh asks for whatever month monthOffset points to now, which after any
              // successful load is an older one, not the current month.
              loadHistory();
            }
          });

    swipeRefreshLayout.setColorSchemeColors(
      0xFFFF0000,
      0xFF00FF00,
      0xFF0000FF,
      0xFF00FFFF
    );

    // Shows the spinner for the first load; both callbacks of loadHistory clear it.
    swipeRefreshLayout.setRefreshing(true);
    loadHistory();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    if (item.getItemId() == android.R.id.home) onBackPressed();
    return super.onOptionsItemSelected(item);
  }
}
