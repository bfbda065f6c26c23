/*
 * Displays a list of PlaceListItem entries, one row each, showing each item's detail text. Tapping
 * a row hides the soft keyboard for the given activity. Then, if a listener was supplied, it hands
 * that row's item to the listener. The list is kept by reference, so the caller must notify the
 * adapter after changing it.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import ca.ralravio.android.AppUtils2;
import ca.ralravio.android.ark.R;

import java.util.List;

public class ItemListAdapter
        extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
  private final Activity activity;
  private final List<PlaceListItem> items;
  private final OnItemClickListener listener;

  public ItemListAdapter(
          Activity activity,
          List<PlaceListItem> items,
          OnItemClickListener listener) {
    this.activity = activity;
    this.items = items;
    this.listener = listener;
  }

  @Override
  public void onBindViewHolder(
          final ItemViewHolder holder, int position) {
    final PlaceListItem item = items.get(position);
    // The click handler reads the item from the holder at click time, so a recycled holder reports
    // whatever item it was last bound to.
    holder.item = item;
    holder.titleView.setText(item.detail);

    holder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        AppUtils2.hideKeyboard(activity);
        if (listener != null) {
          listener.onItemClick(holder.item);
        }
      }
    });
  }

  @Override
  public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.e1, parent, false);
    return new ItemViewHolder(view);
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  /**
   * Every row uses the same layout, so one view type is enough.
   */
  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  public interface OnItemClickListener {
    void onItemClick(PlaceListItem item);
  }

  public class ItemViewHolder extends RecyclerView.ViewHolder {
    public final View rootView;
    public final TextView titleView;
    public PlaceListItem item;

    public ItemViewHolder(View view) {
      super(view);
      rootView = view;
      titleView = (TextView) view.findViewById(com.shockwave.pdfium.R.id.title);
    }

    @Override
    public String toString() {
      return super.toString() + " '" + titleView.getText() + "'";
    }
  }
}
