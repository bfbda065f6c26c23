/* Stand-in for the AMap search SDK's keyword POI search: matches the
 * keyword against the names and addresses of the stand-in places file (no network) and posts the
 * page asked for to the listener on the main Looper. */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.StandInPlaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PoiSearch {
    /** Result code of a successful search. */
    static final int CODE_SUCCESS = 1000;
    /** Result code of a search with invalid parameters (no keyword). */
    static final int CODE_INVALID_PARAMS = 1901;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Query query;
    private OnPoiSearchListener listener;

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    /** A keyword search, optionally limited to a city (its name, city code or area code). The
     *  category is kept but not used: the places file has no categories. */
    public static class Query {
        private final String query;
        private final String ctgr;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 0;
        private boolean requireSubPois;

        public Query(String query, String ctgr, String city) {
            this.query = query;
            this.ctgr = ctgr;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
        }

        /** Pages count from 0. */
        public void setPageNum(int pageNum) {
            this.pageNum = Math.max(0, pageNum);
        }

        public void requireSubPois(boolean requireSubPois) {
            // Stored but never read, so no result carries sub-places, unlike the SDK, which
            // returns them when this is set.
            this.requireSubPois = requireSubPois;
        }
    }

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final PoiResult result;
        final int code;
        if (query == null || isBlank(query.query)) {
            result = null;
            code = CODE_INVALID_PARAMS;
        } else {
            // Matching runs on the calling thread and only the callback is posted, whereas the SDK
            // searches its server on a worker thread.
            result = new PoiResult(query, search(query));
            code = CODE_SUCCESS;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPoiSearched(result, code);
                }
            }
        });
    }

    private static ArrayList<PoiItem> search(Query q) {
        String[] words = lower(q.query).trim().split("\\s+");
        List<StandInPlaces.Place> byName = new ArrayList<StandInPlaces.Place>();
        List<StandInPlaces.Place> byAddress = new ArrayList<StandInPlaces.Place>();
        for (StandInPlaces.Place p : StandInPlaces.all()) {
            if (!inCity(p, q.city)) {
                continue;
            }
            if (containsAll(lower(p.name), words)) {
                byName.add(p);
            } else if (containsAll(lower(p.name + " " + p.address), words)) {
                byAddress.add(p);
            }
        }
        List<StandInPlaces.Place> matches = new ArrayList<StandInPlaces.Place>(byName);
        matches.addAll(byAddress);

        ArrayList<PoiItem> page = new ArrayList<PoiItem>();
        long from = (long) q.pageNum * q.pageSize;
        for (long i = from; i < matches.size() && i < from + q.pageSize; i++) {
            StandInPlaces.Place p = matches.get((int) i);
            page.add(new PoiItem(new LatLonPoint(p.latitude, p.longitude), p.name, p.address));
        }
        return page;
    }

    /** An empty city means anywhere; otherwise the city's name (with or without its 市 suffix),
     *  city code or area code. */
    private static boolean inCity(StandInPlaces.Place p, String city) {
        if (isBlank(city)) {
            return true;
        }
        String c = city.trim();
        return c.equalsIgnoreCase(p.city) || c.equals(p.cityCode) || c.equals(p.adCode)
                || stripCitySuffix(c).equalsIgnoreCase(stripCitySuffix(p.city));
    }

    private static String stripCitySuffix(String name) {
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }

    private static boolean containsAll(String text, String[] words) {
        for (String w : words) {
            if (!text.contains(w)) {
                return false;
            }
        }
        return true;
    }

    private static String lower(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
