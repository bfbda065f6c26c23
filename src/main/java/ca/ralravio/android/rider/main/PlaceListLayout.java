/*
 * Runs a place search panel over an AMap map, showing results in a RecyclerView and as hidden map
 * markers. Each edit of the search field clears the list and its markers, then reloads saved
 * history if the trimmed text is empty, or starts an asynchronous POI search in the stored city.
 * The search answer arrives in onPoiSearched, which retries timeouts, drops answers to older
 * queries, and turns each PoiItem into a PlaceListItem with deduplicated sub-POI children. The
 * items list is shared by reference with the PlaceAdapter, so it is changed in place and followed
 * by notifyDataSetChanged. init must run before show or any listener fires, because it sets the
 * activity, adapter and views they use.
 */
package ca.ralravio.android.rider.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.jetbrains.annotations.NotNull;
import ca.ralravio.android.Logger3;
import ca.ralravio.android.LoggerFactory;
import ca.ralravio.android.MarkerLookup;
import ca.ralravio.android.ToastUtil;
import ca.ralravio.android.AppUtils2;
import androidx.annotation.RequiresApi;
import ca.ralravio.android.LocationTracker;
import ca.ralravio.android.MapPlace;
import ca.ralravio.android.ark.R;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * list layout for address search
 * <p>
 * we want a collection (recycler view) of simple items.
 * each item can have children if the origin poi contains subpois.
 */
public class PlaceListLayout extends LinearLayout implements PoiSearch.OnPoiSearchListener, Inputtips.InputtipsListener {
    /**
     * Page size of each POI query; showTips also stops counting valid tips when this count is
     * reached.
     */
    public static final int PAGE_SIZE = 20;
    private static final Logger3 LOG = LoggerFactory.getLogger(PlaceListLayout.class);
    Activity activity;
    /**
     * Here cityOnly only chooses the hint text in show; submitQuery passes city to the search
     * either way.
     */
    public boolean cityOnly;
    private RecyclerView recyclerView;
    private PlaceAdapter adapter;
    /**
     * The same list instance is given to PlaceAdapter in init, so it is cleared and refilled
     * rather than replaced, or the adapter would keep showing a stale list.
     */
    private List<PlaceListItem> items = new ArrayList<>();
    private ProgressDialog progressDialog;
    private EditText searchInput;
    private String city;
    private View backView;
    private PoiSearch poiSearch;
    /**
     * Latest query sent; executeSearch reuses it for retries, and onPoiSearched ignores any result
     * whose query is not equal to it.
     */
    private PoiSearch.Query query;
    /**
     * Retries of the current query after a timeout; searchPoi starts it again at 0.
     */
    private int retryCount = 0;
    private View progressView;
    /**
     * Null until init, or null if init was given no map; addMarker and fitCameraToItems then skip
     * all map work.
     */
    AMap map = null;
    public interface OnCloseListener {
        void onClose();
    }

    private OnCloseListener listener = null;
    public PlaceListLayout(Context context) {
        super(context);
    }

    private void notifyListenerClosed() {
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * move the camera so that all entries in this.items fit on the map.
     */
    private void fitCameraToItems() {
        // With one item the camera centres on it at LocationTracker.zoomLevel; with more, it fits
        // a bounds box built from every item, with pixel padding of 50, 50, 150 and 150 passed to
        // newLatLngBoundsRect.
        if (map == null) {
            return;
        }
        if (items.size() == 1) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(items.get(0).getLatLng(), LocationTracker.zoomLevel));
            return;
        }
        LatLngBounds.Builder b = new LatLngBounds.Builder();
        for (PlaceListItem m : items) {
            b.include(m.getLatLng());
        }
        LatLngBounds bounds;
        if (items.size() == 1) {
            LatLng latLng = new LatLng(items.get(0).lat, items.get(0).lng);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, LocationTracker.zoomLevel));
        } else {
            bounds = b.build();
            map.moveCamera(CameraUpdateFactory.newLatLngBoundsRect(bounds, 50, 50, 150, 150));
        }

    }

    /**
     * create a marker for the item, and add it to the map.
     */
    private MapPlace addMarker(PlaceListItem p, boolean show, int markerRank) {
        // Without a map, a bare MapPlace is returned so callers can still store and later call
        // remove() on it.
        if (map == null) {
            return new MapPlace(activity);
        }
        String title = p.title;
        String snippet = p.subtitle;
        // A blank title would leave the marker without a headline, so the subtitle is moved up and
        // the snippet emptied.
        if (title.isEmpty()) {
            title = p.subtitle;
            snippet = "";
        }
        // The marker icon depends only on the rank. Search results use their position plus one,
        // and history entries use 0.
        int markerRes = MarkerLookup.getMarker(markerRank);
        // Every caller in this class passes show as false, so markers are added invisible and are
        // made visible only by other code.
        Marker mk = map.addMarker(new MarkerOptions()
                .position(p.getLatLng())
                .icon(BitmapDescriptorFactory.fromResource(markerRes))
                .draggable(false)
                .title(title)
                .snippet(snippet).visible(show));
        MapPlace marker = new MapPlace(activity);
        marker.setMarker(mk);
        marker.type = MapPlace.Type.searchResult;
        marker.title = p.title;
        marker.snippet = p.subtitle;
        // The MapPlace is attached to the map marker so a tapped marker leads back to its
        // wrapper.
        mk.setObject(marker);
        return marker;
    }

    private void submitQuery(String q) {
        LOG.trace("onQuery: " + q);
        String cityCode = city;
        searchPoi(q, cityCode);
    }

    /**
     * A POI is skipped when its title or snippet is null or empty, so markerRank can leave gaps.
     * For example, if result 2 is skipped, result 3 still gets rank 4.
     */
    private void addPoiItem(PoiItem poiItem, int markerRank) {
        double lat = poiItem.getLatLonPoint().getLatitude();
        double lon = poiItem.getLatLonPoint().getLongitude();
        String title = poiItem.getTitle();
        String subtitle = poiItem.getSnippet();
        if (title == null || title.isEmpty() || subtitle == null || subtitle.isEmpty()) {
            return;
        }
        //semantics: backbone -item, children - subpoi.
        PlaceListItem item = new PlaceListItem();
        item.lat = lat;
        item.lng = lon;
        item.title = title;
        item.subtitle = subtitle;
        //add to main map
        item.markerWrapper = addMarker(item, false, markerRank + 1);
        //get subpois
        item.children.clear();
        // Each sub-POI gets its own hidden marker. A child whose sub name matches an earlier
        // child's is then left out of the list, so only the first of each sub name is kept.
        for (SubPoiItem o : poiItem.getSubPois()) {
            PlaceListItem child = new PlaceListItem();
            child.lat = o.getLatLonPoint().getLatitude();
            child.lng = o.getLatLonPoint().getLongitude();
            child.detail = o.getSubName();
            child.title = o.getTitle();
            // An empty sub-POI snippet falls back to its title, so the child row and marker still
            // have a second line.
            child.subtitle = o.getSnippet().isEmpty() ? o.getTitle() : o.getSnippet();
            child.markerWrapper = addMarker(child, false, markerRank + 1);
            //dedup: skip children whose sub name is already listed
            boolean exists = false;
            for (PlaceListItem ch : item.children) {
                if (ch.detail.equals(child.detail)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                item.children.add(child);
                LOG.trace("added subpoi: " + o.getSubName() + ", " + o.getTitle() + ". " + o.getSnippet());
            }
        }
        //add backbone entry
        items.add(item);
    }

    /**
     * turn search result into poi entries and markers, and add them to the internal collection.
     */
    private void addPoiItems(ArrayList<PoiItem> pois) {
        //pois is the backbone entries
        //markerRank is the sequence of items/markers from the search
        //and has nothing to do with distance from the user location or map center.
        for (int i = 0; i < pois.size(); i++) {
            PoiItem poiItem = pois.get(i);
            addPoiItem(poiItem, i);
        }
        // The adapter is told only once, after the whole page is added, and the camera is then
        // fitted to all items, including any history still left in the list.
        adapter.notifyDataSetChanged();
        fitCameraToItems();
    }

    private void showTips(List<Tip> tipList) {
        LOG.trace("tips cnt: " + tipList.size());
        // Earlier items and their markers are removed first. The loop below only counts tips that
        // have an address and a point, stopping once the count reaches PAGE_SIZE, so at most 20
        // are reported.
        clearItems();
        int validCnt = 0;

        for (int i = 0; i < tipList.size(); i++) {
            Tip t = tipList.get(i);
            if (!t.getAddress().isEmpty() && t.getPoint() != null) {
                validCnt++;
                if (validCnt >= PAGE_SIZE) {
                    break;
                }
            }
        }
        LOG.trace("valid tips cnt: " + validCnt);
        adapter.notifyDataSetChanged();
    }

    /**
     * remove all items and their markers
     */
    public void clearItems() {
        // Only each top-level item's markerWrapper is removed here, and the adapter is not
        // notified; callers do that after refilling.
        LOG.trace(items.size() + " items removed");
        for (PlaceListItem it : items) {
            it.markerWrapper.remove();
        }
        items.clear();
    }

    public void init(Activity activity, AMap map, final OnCloseListener listener, PlaceAdapter.OnItemClickListener clickListener) {
        this.activity = activity;
        this.map = map;
        this.listener = listener;
        // The child views are looked up by id, so the layout must already be inflated with these
        // ids before init runs.
        recyclerView = findViewById(R.id.r6);
        this.adapter = new PlaceAdapter(activity, items, clickListener);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NotNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        searchInput = findViewById(R.id.r8);
        backView = findViewById(R.id.t1);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The keyboard is hidden before the back press so it does not stay open over the
                // screen being returned to.
                AppUtils2.hideKeyboard(PlaceListLayout.this.activity);
                PlaceListLayout.this.activity.onBackPressed();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // Returning false for blank text leaves the IME action to its default
                        // handling instead of sending an empty search.
                        if (textView.getText().toString().trim().isEmpty()) {
                            return false;
                        }
                        submitQuery(textView.getText().toString());
                        return true;
                    default:
                        return false;
                }
            }
        });
        progressView = findViewById(R.id.r7);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // unused
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit runs this. An empty result reloads history, and any other text starts
                // a new POI search. The search also runs on the Search IME action, so pressing
                // Search sends the same query again.
                String q = editable.toString().trim();
                clearItems();
                adapter.notifyDataSetChanged();
                if (q.isEmpty()) {
                    loadHistory();
                } else {
                    //search
                    LOG.trace("tips requested: " + q + ": city: " + city);
                    submitQuery(q);
                }
            }
        });
        // The close control hides the keyboard and tells the OnCloseListener given to init,
        // without changing visibility itself.
        findViewById(R.id.tu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils2.hideKeyboard(PlaceListLayout.this.activity);
                notifyListenerClosed();
            }
        });
    }

    /**
     * prepare and send request to vendor.
     */
    public void searchPoi(String query, String city) {
        // The empty string is the POI type, so no category filter is set. Each new query starts at
        // page 0 and resets retryCount, so the retry limit applies per query.
        this.query = new PoiSearch.Query(query, "", city);
        this.query.setPageSize(PAGE_SIZE);
        this.query.setPageNum(0);
        this.query.requireSubPois(true);
        retryCount = 0;
        executeSearch();
    }

    /**
     * process query, and wait for callback.
     */
    public void executeSearch() {
        if (query == null) {
            return;
        }

        // A new PoiSearch is built for each run, with this layout as its listener. The results
        // come back later through onPoiSearched.
        clearItems();
        poiSearch = new PoiSearch(activity, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();
    }

    public void loadHistory() {
        PlaceHistory h = PlaceHistory.getInstance();
        // entries is the history singleton's own list, so removing through the iterator edits the
        // stored history, and save runs only if something was removed.
        LinkedList<PlaceListItem> entries = h.entries;
        boolean modified = false;
        for (Iterator<PlaceListItem> i = entries.iterator(); i.hasNext();) {
            PlaceListItem e = i.next();
            // An entry is dropped when its title or subtitle is empty, or when its latitude or
            // longitude is below 1. For example, an entry at lat 0.5 is removed.
            if (e.title.isEmpty() || e.subtitle.isEmpty() || e.lat < 1 || e.lng < 1) {
                i.remove();
                modified = true;
            }
        }
        if (modified) {
            h.save();
        }
        for (PlaceListItem e : entries) {
            // History entries go into items by reference, so clearItems later removes their marker
            // wrappers too.
            e.markerWrapper = addMarker(e, false, 0);
            items.add(e);
            LOG.trace("history item: " + e.toString());
        }
        adapter.notifyDataSetChanged();
    }
    public void hide() {
        clearItems();
        setVisibility(INVISIBLE);
    }

    public void show(boolean cityOnly, String city) {
        this.cityOnly = cityOnly;
        this.city = city;
        // Clearing the text fires the watcher from init, which already clears items and loads
        // history. The clearItems below drops that copy before loadHistory runs again, so each
        // entry is listed once.
        searchInput.setText("");
        if (cityOnly) {
            String hint = getResources().getString(R.string.eo);
            searchInput.setHint(hint);
        } else {
            String hint = getResources().getString(R.string.en);
            searchInput.setHint(hint);
        }
        clearItems();
        setVisibility(VISIBLE);
        searchInput.requestFocus();
        InputMethodManager inputMg = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput with SHOW_FORCED opens the keyboard for the focused search field.
        inputMg.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        loadHistory();
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    @Override
    public void onGetInputtips(List<Tip> tipList, int i) {
        // A null list returns early and leaves the progress view as it is. Otherwise it is hidden,
        // and only code 1000 goes on to showTips.
        if (tipList == null) {
            return;
        }
        LOG.trace("onGetInputtips cnt: " + tipList.size());
        progressView.setVisibility(View.GONE);
        if (i != 1000) {
            LOG.trace("onGetInputtips err: " + i);
            return;
        }
        showTips(tipList);
    }


    public PlaceListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlaceListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public PlaceListLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * vendor callback - search completed
     */
    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // The dialog is dismissed whatever the result code, so it never stays up after a reply.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // 1802 triggers a new search with the same query, up to four times for one query; after
        // that the user is told, as for any other code.
        if (rCode != 1000) {
            LOG.error("onRegeocodeSearched err: " + rCode);
            if (rCode == 1802 && retryCount < 4) {
                retryCount++;
                executeSearch();
            } else {
                ToastUtil.showResToast(activity, R.string.p9, 0);
            }
            return;
        }
        // A null result, or one without a query, is shown to the user with the same message as an
        // empty result.
        if (result == null || result.getQuery() == null) {
            LOG.trace("place search null query");
            ToastUtil.showResToast(activity, R.string.l2, 0);
            return;
        }
        // Results for an older query are dropped silently. Without this, a slow reply to earlier
        // text could fill the list after newer text was typed.
        if (!result.getQuery().equals(query)) {
            return;
        }
        ArrayList<PoiItem> pois = result.getPois();
        // An empty page shows a message and leaves the list as executeSearch left it, already
        // cleared.
        if (pois == null || pois.size() < 1) {
            LOG.trace("place search no result");
            ToastUtil.showResToast(activity, R.string.l2, 0);
            return;
        }
        LOG.trace("place search result: " + pois.size());
        addPoiItems(pois);
    }
}
