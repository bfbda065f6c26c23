/*
 * Shows a list of referral rewards that are fetched one week at a time, and opens a detail dialog
 * when a reward is tapped. onCreate hands the shared rewards list to the adapter and starts the
 * first load. Each pull-to-refresh calls loadRewards again, which asks for the week ending
 * weekOffset weeks from today and then moves one week further back. Results are appended, sorted
 * oldest first, and shown. An empty week triggers one extra request for the previous week before
 * the search stops.
 */
package ca.ralravio.android.librarymain.referral;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RewardItem;
import ca.ralravio.android.TimeRange;
import ca.ralravio.android.ToastUtil;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import ca.ralravio.android.R;

public class MyRewardsHistoryActivity extends AppCompatActivity
        implements RewardsHistoryAdapter.OnRewardClickListener {
    private static final Logger3 logger = LoggerFactory.getLogger(MyRewardsHistoryActivity.class);
    private SwipeRefreshLayout swipeRefreshLayout;

    private RecyclerView historyList;
    private RewardsHistoryAdapter adapter;
    /**
     * The adapter holds this same list instance, so appends and sorts here reach the screen once
     * notifyDataSetChanged is called.
     */
    private LinkedList<RewardItem> rewards = new LinkedList<>();
    private String nextPage = "";
    /**
     * Weeks to shift the request window from today: 0 is the week ending now and -1 the week
     * before it. It drops by one after every response.
     */
    private int weekOffset = 0;
    /**
     * Counts empty-week retries and is set back to 0 after the second empty week in a row.
     */
    private int retryCount = 0;
    /**
     * Set only in scrollToLatest, so the jump to the newest row happens only the first time data
     * arrives.
     */
    private boolean loading = false;

    private void sortByDate() {
        // Sorts ascending by createdAt, so the newest reward is last. For example, 300, 100, 200
        // becomes 100, 200, 300. Equal timestamps compare as 0, and because Collections.sort is
        // stable they keep their arrival order.
        Collections.sort(rewards, new Comparator<RewardItem>() {
            @Override
            public int compare(RewardItem a, RewardItem b) {
                if (Objects.equals(a.createdAt, b.createdAt)) return 0;
                return a.createdAt < b.createdAt ? -1 : 1;
            }
        });
    }

    private void scrollToLatest() {
        adapter.notifyDataSetChanged();
        if (!loading) {
            loading = true;
            // After sorting, the last index is the newest item. With 5 rewards this scrolls to
            // position 4.
            historyList.scrollToPosition(adapter.getItemCount() - 1);
        }
    }

    private void bindRewardView(View view, RewardItem reward) {
        ((TextView) view.findViewById(R.id.gas_coins_reward)).setText(String.valueOf(reward.getGasCoins()));
        ((TextView) view.findViewById(R.id.cash_reward)).setText(AppUtils2.formatYuan(reward.getCash()));
        ((TextView) view.findViewById(R.id.users)).setText(String.valueOf(reward.users));
        ((TextView) view.findViewById(R.id.drivers)).setText(String.valueOf(reward.drivers));
        ((TextView) view.findViewById(R.id.p_r_u_15)).setText(String.valueOf(reward.p_r_u_15));
        ((TextView) view.findViewById(R.id.p_r_a_15)).setText(String.valueOf(reward.p_r_a_15));
        ((TextView) view.findViewById(R.id.rides_under_15)).setText(String.valueOf(reward.rides_under_15));
        ((TextView) view.findViewById(R.id.rides_above_15)).setText(String.valueOf(reward.rides_above_15));
    }

    @Override
    public void onRewardClick(RewardItem reward) {
        // Inflated with no parent because the dialog provides its own container through setView.
        View view = LayoutInflater.from(this)
                .inflate(R.layout.my_rewards_history_item_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(MyRewardsHistoryActivity.this)
                .create();

        bindRewardView(view, reward);

        dialog.setView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                int screenWidth = dialog.getContext().getResources()
                        .getDisplayMetrics().densityDpi;
                // densityDpi divided by 160 gives pixels per dp, so this is 300dp in pixels. At
                // 480 dpi it is 3 × 300 = 900 px.
                int width = (int) (screenWidth / 160f * 300);

                // Any exception while resizing is swallowed, so the dialog still shows at its
                // default width.
                try {
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(dialog.getWindow().getAttributes());
                    layoutParams.width = width;
                    dialog.getWindow().setAttributes(layoutParams);
                } catch (Exception e) {
                    // noop
                }
                logger.trace("layoutParams.width: " + width);
            }
        });
        dialog.show();
    }

    public void loadRewards() {
        // The window ends at now plus weekOffset×7 days and starts 7 days earlier. With weekOffset
        // -1, it runs from 14 days ago to 7 days ago.
        Calendar today = Calendar.getInstance();
        today.add(Calendar.DAY_OF_MONTH, weekOffset * 7);
        long endTime = today.getTimeInMillis();
        today.add(Calendar.DAY_OF_MONTH, -7);
        long startTime = today.getTimeInMillis();

        TimeRange timeRange = new TimeRange(startTime, endTime);
        logger.debug(timeRange.toString());

        ApiClient.enqueueCall(this, ApiClient.service.getReferralsDaily(timeRange), new ApiCallback<List<RewardItem>>() {
            @Override
            public void onResponse(Call<List<RewardItem>> call, ApiResponse<List<RewardItem>> response) {
                // This runs before the success check, so even an unsuccessful response moves the
                // next request one week back.
                --weekOffset;
                swipeRefreshLayout.setRefreshing(false);
                if (!response.isSuccess()) {
                    return;
                }
                List<RewardItem> items = response.getData();
                // An empty week falls through to the retry logic below.
                if (!items.isEmpty()) {
                    for (RewardItem rewardItem : items) {
                        rewards.addLast(rewardItem);
                    }
                    if (rewards.size() > 0) {
                        // The page token from the response meta is kept in nextPage.
                        nextPage = response.getMeta().getString("page");
                        sortByDate();
                        scrollToLatest();
                        return;
                    }
                }
                // nothing in this week: look one more week back before giving up
                if (retryCount == 1) {
                    if (rewards.size() < 1) {
                        ToastUtil.showResToast(MyRewardsHistoryActivity.this, R.string.no_record_found, Toast.LENGTH_SHORT);
                    }
                    retryCount = 0;
                    return;
                }
                ++retryCount;
                // Reuses the already decremented weekOffset, so this request covers the preceding
                // week.
                loadRewards();
            }

            @Override
            public void onFailure(Call<List<RewardItem>> call, Throwable t) {
                // weekOffset is left unchanged here, so the next refresh asks for the same week
                // again.
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_rewards_history_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((TextView) findViewById(R.id.toolbar_title)).setText(
                getResources().getString(R.string.my_referral_rewards_history));

        historyList = findViewById(R.id.history_list);
        // The activity passes itself as the click listener, so tapping a row reaches
        // onRewardClick.
        adapter = new RewardsHistoryAdapter(this, rewards, this);
        historyList.setAdapter(adapter);
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                MyRewardsHistoryActivity.this.loadRewards();
            }
        });
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        // Shows the spinner for the first load; both callbacks turn it off again.
        swipeRefreshLayout.setRefreshing(true);
        loadRewards();
    }

    private void noOp() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
