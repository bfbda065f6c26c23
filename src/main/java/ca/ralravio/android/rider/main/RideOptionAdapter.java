/*
 * Shows ride options as a horizontal list of cards, one per vehicle kind, each with an icon, a
 * name, a price and a discount line, and reports which option the rider picked. setData turns a
 * RideRequest's price maps into PlaceSettings items, orders them, preselects one, tells the
 * listener, then refreshes the list. onBindViewHolder sizes each card from the screen width
 * captured at construction and styles it by the item's selected flag. A tap clears every other
 * item's flag, sets the tapped one, rebinds everything and then notifies the listener, so at most
 * one item is selected after any setData or tap.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.CarUdt;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.RideRequest;
import ca.ralravio.android.ark.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class RideOptionAdapter extends RecyclerView.Adapter<RideOptionAdapter.ViewHolder> {
    /**
     * Ordered options as shown on screen; setData clears and refills it in place, and the selected
     * flags on its items drive how each card is drawn.
     */
    private LinkedList<PlaceSettings> items;
    private final OnItemSelectedListener listener;
    private static final Logger3 logger = LoggerFactory.getLogger(RideOptionAdapter.class);
    private final Activity activity;
    private static final Set<ViewHolder> boundHolders = new HashSet<ViewHolder>();

    public RideOptionAdapter(final Activity activity, final OnItemSelectedListener listener) {
        items = new LinkedList<>();
        this.listener = listener;
        this.activity = activity;
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Captured once, so a later rotation or resize keeps the old width; a 1080-pixel display
        // gives 1072.
        screenWidth = displayMetrics.widthPixels - 8;
        logger.debug("screenWidth: " + screenWidth);
    }

    /**
     * Marks exactly one item selected and rebinds every card, because a card's colours, icon and
     * discount visibility all depend on the flag.
     */
    private void selectItem(final ViewHolder vh) {
        for (final PlaceSettings item : items)
            item.selected = false;
        vh.item.selected = true;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dv, parent, false);
        // The viewType (the item kind) is not used here, so every kind inflates the same layout.
        final ViewHolder ViewHolder = new ViewHolder(view);
        boundHolders.add(ViewHolder);
        return ViewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final PlaceSettings item = items.get(position);
        holder.item = item;
        // A new listener is attached on every bind, so a recycled holder always reports the item
        // it currently shows.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                selectItem(holder);
                if (listener != null)
                    listener.onItemSelected(holder.item);
            }
        });

        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        final int cnt = items.size();
        // With three or more options each card takes 2/5 of the width so the list scrolls; with
        // 1072 pixels that is 428 each, while two options get 536 each and one gets all 1072.
        if (cnt > 2)
            lp.width = (int) (screenWidth * 2 / 5.0);
        else
            lp.width = screenWidth / cnt;
        holder.rootView.setLayoutParams(lp);

        int fontColor = R.color.cl;
        if (item.selected) {
            fontColor = R.color.ck;
        }
        holder.titleText.setTextColor(activity.getResources().getColor(fontColor));
        holder.priceText.setTextColor(activity.getResources().getColor(fontColor));
        holder.approxLabel.setTextColor(activity.getResources().getColor(fontColor));
        holder.yuanLabel.setTextColor(activity.getResources().getColor(fontColor));
        // The discount line appears only on the selected card.
        holder.discountText.setVisibility(item.selected ? View.VISIBLE : View.GONE);

        // Kinds 1, 2, 3 and 10 have their own icon pairs, and any other kind falls back to the
        // default pair.
        switch (item.kind) {
            case 2:
                holder.icon.setImageDrawable(activity.getResources().getDrawable(item.selected ? R.drawable.b_ : R.drawable.be));
                break;
            case 1:
                holder.icon.setImageDrawable(activity.getResources().getDrawable(item.selected ? R.drawable.b8 : R.drawable.bc));
                break;
            case 3:
                holder.icon.setImageDrawable(activity.getResources().getDrawable(item.selected ? R.drawable.ba : R.drawable.bf));
                break;
            case 10:
                holder.icon.setImageDrawable(activity.getResources().getDrawable(item.selected ? R.drawable.b9 : R.drawable.bd));
                break;
            default:
                holder.icon.setImageDrawable(activity.getResources().getDrawable(item.selected ? R.drawable.b7 : R.drawable.bb));
                break;
        }
        holder.titleText.setText(item.name);

        String discountStr = "";
        String price = "";
        // Cleared on every bind so a recycled holder never keeps labels from a priced item when it
        // shows a meter or unpriced one.
        holder.approxLabel.setText("");
        holder.yuanLabel.setText("");
        if (item.kind == 10) {
            price = "计价器";
        } else if (item.stops > -1) {
            holder.approxLabel.setText("约");
            holder.yuanLabel.setText("元");
            // Amounts are kept in hundredths, so 2550 is passed to formatPrice as 25.5.
            price = AppUtils2.formatPrice(item.stops / 100.0);
            if (item.rank > 0) {
                discountStr = "(已优惠" + AppUtils2.formatPrice(item.rank / 100.0) + "元)";
            } else {
                discountStr = "(暂无优惠)";
            }
        }
        holder.priceText.setText(price);
        holder.discountText.setText(discountStr);
    }

    private final int screenWidth;

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(final int position) {
        // Using the kind as the view type keeps recycled holders within cards of the same kind.
        final PlaceSettings item = items.get(position);
        return item.kind;
    }

    public void setData(final RideRequest rr) {
        // Fallback when there is no request or no prices: a meter option and a kind 0 option, both
        // unpriced, are built.
        boundHolders.clear();
        items.clear();
        PlaceSettings selIt = null;
        if (rr == null || rr.prices.isEmpty()) {
            PlaceSettings ps = new PlaceSettings();
            ps.kind = 10;
            ps.stops = -1;
            ps.name = CarUdt.typeNameOr(ps.kind, null);
            items.add(ps);

            ps = new PlaceSettings();
            ps.kind = 0;
            ps.stops = -1;
            ps.name = CarUdt.typeNameOr(ps.kind, null);
            // Only a missing request preselects kind 0 and notifies the listener; an empty price
            // map leaves nothing selected and sends no callback.
            if (rr == null) {
                ps.selected = true;
                selIt = ps;
            }
            items.add(ps);

            notifyDataSetChanged();
            if (listener != null && rr == null)
                listener.onItemSelected(selIt);
            return;
        }

        for (final Map.Entry<Integer, Integer> i : rr.prices.entrySet()) {
            final PlaceSettings ps = new PlaceSettings();
            ps.kind = i.getKey();
            ps.name = CarUdt.typeNameOr(ps.kind, rr);
            // A missing price value becomes -1 so the card is drawn without a price.
            if (i.getValue() == null)
                ps.stops = -1;
            else
                ps.stops = i.getValue();
            // Discounts come from a second map keyed by the same kind, and an absent entry leaves
            // rank at its default.
            final Integer rank = rr.pricesD.get(ps.kind);
            if (rank != null)
                ps.rank = rank;
            items.add(ps);
        }
        if (items.size() > 1) {
            Collections.sort(items, new Comparator<PlaceSettings>() {
                @Override
                public int compare(final PlaceSettings lhs, final PlaceSettings rhs) {
                    // Sorts by ascending kind; for example kinds {3, 10, 1} become [1, 3, 10].
                    return lhs.kind - rhs.kind;
                }
            });
            // the meter option is always shown first
            for (final PlaceSettings ps : items) {
                if (ps.kind == 10) {
                    items.remove(ps);
                    items.addFirst(ps);
                    // Stopping right after moving the item ends the loop before the list it walks
                    // over is read again.
                    break;
                }
            }
        }
        // Preselects the first kind from 0 to 9 in display order, so [10, 1, 3] selects kind 1; if
        // none is found, the first item is selected instead.
        for (final PlaceSettings p : items)
            if (p.kind >= 0 && p.kind < 10) {
                p.selected = true;
                selIt = p;
                break;
            }
        if (selIt == null && items.size() > 0) {
            items.get(0).selected = true;
            selIt = items.get(0);
        }
        // The listener is told of the choice before the list is redrawn.
        if (listener != null)
            listener.onItemSelected(selIt);
        notifyDataSetChanged();
    }

    public interface OnItemSelectedListener {
        void onItemSelected(PlaceSettings item);
    }

    /**
     * Looks up its views once when created; item is reassigned on every bind and read by the click
     * listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final ImageView icon;
        public final TextView titleText;
        public final TextView priceText;
        public final TextView approxLabel;
        public final TextView yuanLabel;
        public final TextView discountText;
        public PlaceSettings item;

        public ViewHolder(final View view) {
            super(view);
            rootView = view;
            icon = (ImageView) view.findViewById(R.id.e8);
            titleText = (TextView) view.findViewById(R.id.e9);
            priceText = (TextView) view.findViewById(R.id.e_);
            approxLabel = (TextView) view.findViewById(R.id.wf);
            yuanLabel = (TextView) view.findViewById(R.id.x3);
            discountText = (TextView) view.findViewById(R.id.rr);
        }
    }
}
