/*
 * Fills a RecyclerView with place rows, each showing an icon, a title, a subtitle and, when the
 * item has children, a nested three-column grid driven by a fresh ItemListAdapter. Clicks on a row
 * and clicks that the nested grid forwards back through onItemClick both reach the one listener
 * given to the constructor, which may be null. getItemViewType picks the row layout: untitled
 * items get layout e4 and all others get e3.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.ark.R;

import java.util.List;

public class PlaceAdapter
    extends    RecyclerView.Adapter<PlaceAdapter.PlaceViewHolder>
    implements ItemListAdapter.OnItemClickListener
{

    private static final Logger3 LOG = LoggerFactory.getLogger(PlaceAdapter.class);

    /**
     * Used to hide the keyboard and to build the nested grid's adapter and layout manager; rows
     * are inflated from the parent's context instead.
     */
    private final Activity activity;
    /**
     * Kept as given and read by position on every bind and count, so the row count follows the
     * list's current size.
     */
    private final List<PlaceListItem> items;
    /**
     * May be null; both click paths check it before calling.
     */
    private final OnItemClickListener listener;

    public interface OnItemClickListener
    {
        void onItemClick(PlaceListItem item);
    }


    public PlaceAdapter(Activity activity, List<PlaceListItem> items, OnItemClickListener listener)
    {
        this.activity = activity;
        this.items    = items;
        this.listener = listener;
    }

    @Override
    public PlaceAdapter.PlaceViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // view type 10 is used for items without a title
        if(viewType == 10)
        {
            final View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.e4, parent, false);

            return new PlaceAdapter.PlaceViewHolder(view);
        }

        // Every view type other than 10 shares this layout, whatever item.type value
        // getItemViewType returned.
        final View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.e3, parent, false);

        return new PlaceAdapter.PlaceViewHolder(view);
    }


    // this gets called by the nested ItemListAdapter, which receives
    // this adapter as its listener; the click is forwarded to the
    // listener given to this adapter

    @Override
    public void onItemClick(PlaceListItem item)
    {
        LOG.trace("grid item clicked: " + item.title);
        if(listener != null) listener.onItemClick(item);
    }


    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, int position)
    {
        final PlaceListItem item = items.get(position);

        // The click listener reads holder.item when the click happens, so it always sees the item
        // bound last and not one from an earlier bind.
        holder.item = item;

        // The icon follows item.type alone, not the view type, so an untitled row with type 0
        // still gets dx.
        if(item.type == 0)
        {
            holder.icon.setImageResource(R.drawable.dx);
        }
        else
        {
            holder.icon.setImageResource(R.drawable.f0);
        }

        holder.titleView.setText(item.title);
        holder.countView.setText(item.subtitle);

        // A new listener replaces the old one on each bind, so a recycled row never reports the
        // item it showed before.
        holder.rootView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                LOG.trace("item clicked: " + holder.item.title);
                AppUtils2.hideKeyboard(activity);
                if(listener != null) listener.onItemClick(holder.item);
            }
        });


        // R.id.j0 is looked up in whichever layout was inflated, so both e3 and e4 need it;
        // otherwise this is null and the next call throws.
        RecyclerView mRecyclerView = holder.rootView.findViewById(R.id.j0);

        // if there aren't any child items, don't even try to
        // set up nested grid data structures; a recycled row's
        // grid is emptied of the item it showed before

        if(item.children.size() < 1)
        {
            mRecyclerView.setAdapter(null);
            return;
        }

        // Passing this routes grid clicks through onItemClick above; with 7 children the grid lays
        // them out in rows of 3, 3 and 1.
        ItemListAdapter mItemAdapter = new ItemListAdapter(activity, holder.item.children, this);

        mRecyclerView.setLayoutManager( new GridLayoutManager(activity, 3));
        mRecyclerView.setAdapter(mItemAdapter);

    }


    @Override
    public int getItemCount()
    {
        return items.size();
    }


    @Override
    public int getItemViewType(int position)
    {
        final PlaceListItem item = items.get(position);
        // An empty title takes priority over type, so an item with type 2 and title "" reports 10;
        // title must not be null.
        if(item.title.isEmpty()) return 10;
        return item.type;
    }



    public class PlaceViewHolder extends RecyclerView.ViewHolder
    {

        public final View rootView;
        public final ImageView icon;
        public final TextView titleView;
        public final TextView countView;

        /**
         * Reassigned on every bind.
         */
        public PlaceListItem item;


        public PlaceViewHolder(View view)
        {
            super(view);

            rootView = view;

            icon      = view.findViewById(R.id.r4);
            titleView = view.findViewById(R.id.r5);
            countView = view.findViewById(R.id.r3);
        }


        @Override
        public String toString()
        {
            return super.toString() + " '" + titleView.getText() + "'";
        }
    }
}
