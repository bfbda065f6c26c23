/*
 * Keeps a list of Item entries behind one lock on the class object, so every instance shares a
 * single monitor. Entries may be null placeholders, and the readers skip them. Callers can look up
 * the first non-null value, build a semicolon-terminated string from the items' texts, or empty
 * the list.
 */
package ca.ralravio.android;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class EntryRegistry {

    private List<Item> items;

    public EntryRegistry() {
        items = new ArrayList<>();
    }

    public final void drain() {
        // Locking on EntryRegistry.class rather than this makes calls on separate instances wait
        // for each other too.
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

    public final void addPlaceholder() {
        synchronized (EntryRegistry.class) {
            if (items != null) {
                // Appends a null slot; findFirstValue and joinEntries step over it, so it never
                // shows in their results.
                items.add(null);
            }
        }
    }

    /**
     * Walks items in insertion order, skipping null items and items whose value is null; returns
     * null when the list is empty or holds no value.
     */
    public final Object findFirstValue() {
            synchronized (EntryRegistry.class) {
                for (final Item item : items) {
                    if (item != null) {
                        Object result = item.getValue();
                        if (result != null) {
                            return result;
                        }
                    }
                }
                return null;
            }
    }

    public final void scan() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

    public final void verify() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

    public final void inspect() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

    /**
     * Joins the non-empty texts of all items, each terminated by ';'.
     */
    public final String joinEntries() {
        synchronized (EntryRegistry.class) {
            final StringBuffer buf = new StringBuffer();
            for (Item item : items) {
                if (item != null) {
                    String text = item.getText();
                    if (!TextUtils.isEmpty(text)) {
                        buf.append(text);
                        // Texts "a" and "b;" give "a;b;": a text that already ends in ';' gets no
                        // second one.
                        if (!text.endsWith(";")) {
                            buf.append(";");
                        }
                    }
                }
            }
            return buf.toString();
        }
    }

    public final void reset() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
            // Empties the list, placeholders included, and leaves the registry ready for reuse.
            items.clear();
        }
    }

    public final void check() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

    public final void poll() {
        synchronized (EntryRegistry.class) {
            for (Item item : items) {
            }
        }
    }

}
