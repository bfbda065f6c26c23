/*
 * Binds a list of reward entries to RecyclerView rows, each showing the day label, the coin count
 * and the cash amount formatted by AppUtils2.formatYuan. The adapter keeps the very list passed in
 * and reads its size for getItemCount, so changes the caller makes to that list appear after a
 * notify call on this adapter. A tap on a row is passed to an optional OnRewardClickListener
 * together with the reward that row shows.
 */
package ca.ralravio.android.librarymain.referral;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.RewardItem;
import ca.ralravio.android.AppUtils2;

import java.util.List;
import ca.ralravio.android.R;

public class RewardsHistoryAdapter extends RecyclerView.Adapter<RewardsHistoryAdapter.RewardViewHolder> {

    private final List<RewardItem> rewards;
    private final OnRewardClickListener listener;

    private final Context context;

    public RewardsHistoryAdapter(Context context, List<RewardItem> rewards, OnRewardClickListener listener) {
        this.context = context;
        this.rewards = rewards;
        this.listener = listener;
    }

    @Override
    public RewardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_rewards_history_item, parent, false);
        return new RewardViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RewardViewHolder holder, int position) {
        // Stores the reward in the holder so the click handler, made anew on each bind, reports
        // whichever reward the row shows when it is tapped.
        RewardItem reward = rewards.get(position);
        holder.item = reward;
        holder.dayText.setText(reward.dayLabel);
        holder.coinsText.setText(String.valueOf(reward.getGasCoins()));
        holder.cashText.setText(AppUtils2.formatYuan(reward.getCash()));
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener makes taps do nothing.
                if (listener != null) {
                    listener.onRewardClick(holder.item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return rewards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, so every row is inflated from the same layout in onCreateViewHolder.
        return 0;
    }

    /**
     * Looks up the three text views once per inflated row, so binding does not search the layout
     * again.
     */
    public class RewardViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView dayText;
        public final TextView coinsText;
        public final TextView cashText;
        /**
         * The reward last bound to this row; onBindViewHolder reassigns it each time the row is
         * reused.
         */
        public RewardItem item;

        public RewardViewHolder(View view) {
            super(view);
            this.view = view;
            this.dayText = (TextView) view.findViewById(R.id.reward_day);
            this.coinsText = (TextView) view.findViewById(R.id.coins_reward);
            this.cashText = (TextView) view.findViewById(R.id.cash_reward);
        }
    }

    public interface OnRewardClickListener {
        void onRewardClick(RewardItem item);
    }
}
