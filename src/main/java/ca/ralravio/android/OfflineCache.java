/*
 * Keeps one process-wide, lazily created cache on top of a DatabaseHelper, which stores entries,
 * events, tags and metrics under keys built by the toKey and toEventKey helpers of Entry, Tag and
 * Metric. Callers get the single instance through getInstance. Every data operation first calls
 * ensureOpen, which retries opening the database, and when it still cannot open it returns null,
 * an empty list or nothing. Most operations are synchronized on the instance, so their inserts,
 * queries and deletes do not interleave.
 */
package ca.ralravio.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class OfflineCache {

  /**
   * Volatile, so the double-checked locking in getInstance hands other threads a fully constructed
   * instance.
   */
  private static volatile OfflineCache instance;
  private Context context;
  /**
   * Static and null while opening has failed; ensureOpen reopens it with the instance's context.
   */
  private static DatabaseHelper db;

  private OfflineCache(Context context) {
    this.context = context;
    db = openDatabase(context);
  }

  /**
   * Builds a new list of names in query order; an empty input gives an empty list.
   */
  private static List<String> toNames(List<Tag> tags) {
    List<String> names = new ArrayList();
    if (tags.size() > 0) {
      for (Tag tag : tags) {
        names.add(tag.getName());
      }
    }

    return names;
  }

  /**
   * The lock is taken only while no instance exists, and the context from the first successful
   * call is the one kept; contexts passed later are ignored.
   */
  public static OfflineCache getInstance(Context context) {
    if (instance == null) {
      synchronized (OfflineCache.class) {
        if (instance == null) {
          instance = new OfflineCache(context);
        }
      }
    }
    return instance;
  }

  /**
   * Stores only the first element of times and chronos, so both arrays must be non-empty; the row
   * is keyed by Metric.toKey(key).
   */
  synchronized private void recordMetrics(String key, int httpErrorCode, long elapsed,
      long[] times, long[] chronos) {
    if (!ensureOpen()) {
      return;
    }
    Metric metric = new Metric(key, elapsed, httpErrorCode, times[0], chronos[0]);
    String k = Metric.toKey(key);
    db.insert(metric, k);
  }

  /**
   * Tries to open again on each call while db is null, so a failed open during construction does
   * not last.
   */
  private boolean ensureOpen() {
    if (db == null) {
      db = openDatabase(context);
    }
    return db != null;
  }

  /**
   * Any Throwable thrown while building the helper is reported and printed, and null is returned
   * instead of propagating.
   */
  private static DatabaseHelper openDatabase(Context context) {
    DatabaseHelper db = null;
    try {
      db = new DatabaseHelper(context, DbConfig.getConfig());
    } catch (Throwable e) {
      ErrorReporter.report(e, "OfflineDB", "getDB");
      e.printStackTrace();
    }
    return db;
  }

  // Removes the cached entry, tags and metrics stored under the key.
  public synchronized final void saveEntries(String key) {
    if (!ensureOpen()) {
      return;
    }
    db.delete(Entry.toEventKey(key), Entry.class);
    db.delete(Tag.toKey(key), Tag.class);
    db.delete(Metric.toKey(key), Metric.class);
  }

  public synchronized final String getValue(String key) {
    if (!ensureOpen()) {
      return null;
    }
    final String k = Entry.toKey(key);
    List<Entry> data = db.query(k, Entry.class);
    // When several entries match, only the first one's value is returned.
    return data.size() > 0 ? data.get(0).getValue() : null;
  }

  public synchronized final Event findEvent(String key) {
    if (!ensureOpen()) {
      return null;
    }
    final String k = Entry.toEventKey(key);
    List<Event> data = db.query(k, Event.class);
    if (data.size() > 0) {
      return data.get(0);
    }
    return null;
  }

  // Removes the stored event together with its tags and metrics.
  public synchronized final void saveEvent(Event event) {
    if (!ensureOpen()) {
      return;
    }
    // The entry row is keyed by the event's name, while its tags and metrics are keyed by getKey.
    db.delete(Entry.toKey(event.name), Entry.class);
    db.delete(Tag.toKey(event.getKey()), Tag.class);
    db.delete(Metric.toKey(event.getKey()), Metric.class);
  }

  public synchronized final void importEvent(Event event) {
    if (!ensureOpen()) {
      return;
    }
    final String k = Entry.toKey(event.name);
    db.insert(event, k);
    final String tagCsv = event.getTagNames();
    final String eventName = event.getKey();
    // Tags arrive as one semicolon-separated string, so "a;b" becomes two Tag rows under the
    // event's key and replaces any stored ones; a null or empty string leaves existing tags
    // untouched.
    if (tagCsv != null && tagCsv.length() > 0) {
      final String tagKey = Tag.toKey(eventName);
      if (db.query(tagKey, Tag.class).size() > 0) {
        db.delete(tagKey, Tag.class);
      }
      String[] tagArr = tagCsv.split(";");
      List<Tag> tags = new ArrayList();
      for (String tag: tagArr) {
        tags.add(new Tag(eventName, tag));
      }
      db.insertAll(tags);
    }
  }

  public final ArrayList<Event> getAllEvents() {
    ArrayList<Event> evlist = new ArrayList<>();
    if (!ensureOpen()) {
      return evlist;
    }
    List<Event> events = db.query("", Event.class);
    for (Event ev : events) {
      evlist.add(ev);
    }
    return evlist;
  }

  public final void recordMetric(String key, int httpErrorCode, long totalTime, long serverTime,
      long netTime) {
    if (!ensureOpen()) {
      return;
    }
    // Server and network times go in slot 0 of each array, the only slot recordMetrics reads.
    recordMetrics(
        key,
        httpErrorCode,
        totalTime,
        new long[]{serverTime, 0L, 0L, 0L, 0L},
        new long[]{netTime, 0L, 0L, 0L, 0L}
    );
  }

  public synchronized final List<String> getTagNames(final String eventName) {
    List<String> empty = new ArrayList();
    if (!ensureOpen()) {
      return empty;
    }
    // Reads the rows importEvent writes under Tag.toKey of the event's key.
    final String tagKey = Tag.toKey(eventName);
    List<Tag> data = db.query(tagKey, Tag.class);
    return toNames(data);
  }

}
