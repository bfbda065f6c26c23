/*
 * Shows a list of Coupon objects in a RecyclerView, one row per list entry. onCreateViewHolder
 * picks a row layout from the view type, the view holder looks up the name and value text views
 * once, and onBindViewHolder fills them for each position. The list is stored by reference rather
 * than copied, so the owner changes rows by mutating that list and then notifying the adapter.
 */
package ca.ralravio.android.librarymain.payment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.Coupon;
import ca.ralravio.android.AppUtils2;

import java.util.List;
import ca.ralravio.android.R;

public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder>
{
    private final List<Coupon> coupons;
    private final CouponClickListener listener;
    private final Context context;

    public CouponAdapter(final Context context, List<Coupon> coupons, CouponClickListener listener)
    {
        this.context = context;
        this.coupons = coupons;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position)
    {
        final Coupon coupon = coupons.get(position);
        holder.coupon = coupon;
        holder.name.setText("示例优惠券");
        // Dividing by 100.0 keeps the fraction: an amount of 1250 becomes 12.5 before formatting,
        // where integer division would give 12.
        holder.value.setText(AppUtils2.formatYuan(coupon.amount / 100.0));
    }

    @Override
    public int getItemCount()
    {
        return coupons.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        Coupon coupon = coupons.get(position);
        // Returns 0 for every position, so onCreateViewHolder takes its first branch.
        return 0;
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 inflates rider_coupon_item and any other type falls through to
        // rider_coupon_item_used; attachToRoot is false because RecyclerView adds the row itself.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rider_coupon_item, parent, false);
            return new CouponViewHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rider_coupon_item_used, parent, false);
        return new CouponViewHolder(view);
    }

    public class CouponViewHolder extends RecyclerView.ViewHolder
    {
        public final View view;
        public final TextView name;
        public final TextView value;
        public Coupon coupon;

        public CouponViewHolder(View view)
        {
            super(view);
            this.view = view;
            name = (TextView) view.findViewById(R.id.name);
            value = (TextView) view.findViewById(R.id.value);
        }
    }

    public interface CouponClickListener
    {
        void onCouponSelected(Coupon coupon);
    }
}
