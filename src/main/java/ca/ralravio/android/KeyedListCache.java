/*
 * Keeps, per integer key, a synchronized list of distinct items plus one current value, each held
 * in an Entry inside a ConcurrentHashMap. Writers create the Entry on first use, and setValue
 * keeps its value inside that same list. Every method swallows any Throwable, so a failure just
 * ends the call with no signal.
 */
package ca.ralravio.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class KeyedListCache {
    private ConcurrentHashMap<Integer, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Holds one key's items in Collections.synchronizedList, so single add, remove and contains
     * calls are thread-safe, plus the value last passed to setValue, which is also kept among the
     * items.
     */
    private final class Entry<T>
    {
        public List<T> items;
        public T value;

        public Entry() {
            items = Collections.synchronizedList(new ArrayList<T>());
            value = null;
        }
    }

    public final <T> void clearList(Integer key) {

        try {
            Entry<T> entry;

            if (this.cache.containsKey(key)) {
                entry = this.cache.get(key);
                if (entry != null && entry.items != null) {
                    entry.items.clear();
                }
            }
        }
        catch (Throwable ex) { }
    }

    /**
     * Returns the live list, not a copy, so the caller sees later changes; null if the key was
     * never written or clearAll has run since.
     */
    public final <T> List<T> getList(int key) {
        try {
            Entry<T> entry = (Entry<T>) this.cache.get(key);
            if (entry != null) {
                return entry.items;
            }
        }
        catch (Throwable ex) { }
        return null;
    }

    public final<T> void clearAll()
    {
        if (this.cache == null)
        {
            return;
        }
        try {
            Iterator<Map.Entry<Integer, Entry>> it = cache.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<Integer, Entry> pair = it.next();
                Entry<T> entry = pair.getValue();
                entry.items.clear();
                entry.value = null;
            }
            // Entries are emptied first, so a list a caller still holds from getList is seen
            // cleared; then all keys are dropped.
            this.cache.clear();
        }
        catch (Throwable ex) { }
    }

    public final <T> void addToList(Integer key, T item) {

        Entry<T> entry;

        if (item == null) {
            return;
        }

        if (this.cache == null) {
            return;
        }

        try {
            entry = (Entry<T>) this.cache.get(key);
            // putIfAbsent settles a race: if another thread stored an Entry after the get, that
            // one is used and the new one is discarded.
            if (entry == null) {
                entry = new Entry<T>();
                Entry<T> existing = (Entry<T>) this.cache.putIfAbsent(key, entry);
                if (existing != null) {
                    entry = existing;
                }
            }

            // contains uses equals, so an item equal to one already present is skipped and the
            // list holds no duplicates.
            if (entry.items != null && ! entry.items.contains(item))
            {
                entry.items.add(item);
            }
        }
        catch (Throwable ex) { }
    }

    public final <T> void setValue(int key, T value) {
        Entry<T> entry;

        if (this.cache == null) {
            return;
        }

        try {
            entry = (Entry<T>) this.cache.get(key);
            if (entry == null) {
                entry = new Entry<>();
                Entry<T> existing = (Entry<T>) this.cache.putIfAbsent(key, entry);
                if (existing != null) {
                    entry = existing;
                }
            }

            // Reference comparison: setting the same object again does nothing, but an equal,
            // different object still goes through the swap.
            if (entry.value == value) {
                return;
            }

            // Old value out before new value in, so setValue(1, a) then setValue(1, b) leaves [b],
            // not [a, b]; a null old or new value is skipped by the list methods.
            removeFromList(key, entry.value);

            entry.value = value;

            addToList(key, value);
        }
        catch (Throwable ex) { }
    }

    public final <T> void removeFromList(Integer key, T item) {
        Entry<T> entry;

        if (item == null) {
            return;
        }

        if (cache == null) {
            return;
        }

        try {
            if (cache.containsKey(key)) {
                entry = (Entry<T>) this.cache.get(key);
                if (entry != null && entry.items != null && entry.items.contains(item)) {

                    entry.items.remove(item);
                }
            }
        }
        catch (Throwable ex) { }
    }
}
