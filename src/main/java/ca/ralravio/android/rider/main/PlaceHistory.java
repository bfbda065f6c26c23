/*
 * Keeps recently used places, newest first and capped at 20, in a list stored under one key in
 * Analytics.store. Changes made through addEntry stay in memory until save writes the list back.
 */
package ca.ralravio.android.rider.main;

import ca.ralravio.android.Analytics;

import java.util.LinkedList;

public class PlaceHistory
{
    public LinkedList<PlaceListItem> entries = new LinkedList<>();

    private static final transient String KEY = "PlaceHistory";

    public static PlaceHistory getInstance()
    {
        return Analytics.store.get(KEY, PlaceHistory.class);
    }

    public void addEntry(PlaceListItem p)
    {
        entries.addFirst(p);
        // Adding a 21st entry drops the oldest, so the size stays at 20; duplicates are not
        // checked.
        if(entries.size() > 20) entries.removeLast();
    }

    public void save()
    {
        Analytics.store.put(KEY, this);
    }
}
