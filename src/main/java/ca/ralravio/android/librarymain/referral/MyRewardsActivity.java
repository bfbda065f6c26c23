/*
 * Shows the user's referral reward totals and links to their history. onCreate builds the toolbar,
 * wires both reward rows to open MyRewardsHistoryActivity, binds the two text views and then
 * starts one asynchronous request through ApiClient for the referral sum. The callback writes the
 * G2 total as a plain number and the percent total through AppUtils2.formatYuan. A failed call or
 * an unsuccessful response leaves both texts as the layout set them.
 */
package ca.ralravio.android.librarymain.referral;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import ca.ralravio.android.ApiCallback;
import ca.ralravio.android.ApiClient;
import ca.ralravio.android.ApiResponse;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.Navigator;
import ca.ralravio.android.RewardsData;
import ca.ralravio.android.R;

public class MyRewardsActivity extends AppCompatActivity {

    private TextView gasCoinsText;
    private TextView cashText;

    private void openHistory() {
        Navigator.navigate(this, MyRewardsHistoryActivity.class);
    }

    private void loadRewards() {
        ApiClient.enqueueCall(
                this,
                ApiClient.service.getReferralsSum(),
                new ApiCallback<RewardsData>() {
                    @Override
                    public void onSuccess(Call<RewardsData> call, ApiResponse<RewardsData> response) {
                        // An unsuccessful response returns before body() is read, so neither text
                        // changes.
                        if (!response.isSuccessful()) {
                            return;
                        }
                        RewardsData rewards = response.body();

                        gasCoinsText.setText(String.valueOf(rewards.getTotalG2()));
                        cashText.setText(AppUtils2.formatYuan(rewards.getTotalPercent()));
                    }

                    @Override
                    public void onFailure(Call<RewardsData> call, Throwable error) {
                    }
                }
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.my_rewards_activity);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.toolbar_title)).setText(getResources().getString(R.string.my_referral_rewards));

        // Both rows lead to the same history screen rather than to separate ones.
        findViewById(R.id.gas_coins_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistory();
            }
        });

        findViewById(R.id.cash_reward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHistory();
            }
        });

        // These are bound before loadRewards runs, so the fields the callback writes to are
        // already set when a response arrives.
        gasCoinsText = findViewById(R.id.text_gas_coins_reward);
        cashText = findViewById(R.id.text_cash_reward);

        loadRewards();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Selecting the up arrow runs the normal back handling, which leaves this screen like the
        // system back key does, and the item is still passed on to the superclass.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
