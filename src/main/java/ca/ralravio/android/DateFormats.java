/*
 * Static SimpleDateFormat instances shared by the whole app.
 */
package ca.ralravio.android;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The app's shared date formats: keys that the server's history pages take, and the times shown
 * on screen.
 */
public class DateFormats {
    /**
     * SimpleDateFormat is not thread-safe, so each of these shared instances must be used by one
     * thread at a time, for example only on the main thread.
     */
    public static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    /**
     * Several names share a pattern: dateFormat matches DATE_FORMAT, monthYear matches
     * monthFormat, dateTime, amountFormat and PICKUP_TIME match each other, and numberFormat
     * matches timeFormat. Changing one does not change its twins.
     */
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM", Locale.US);
    public static final SimpleDateFormat monthYear = new SimpleDateFormat("yyyy-MM", Locale.US);
    public static final SimpleDateFormat dateTime = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat amountFormat = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat PICKUP_TIME = new SimpleDateFormat("MM-dd HH:mm", Locale.US);
    public static final SimpleDateFormat numberFormat = new SimpleDateFormat("HH:mm", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Locale.CHINA gives the weekday in Chinese; the Locale.US formats keep their digits ASCII.
     */
    public static final SimpleDateFormat TODAY_FORMAT = new SimpleDateFormat("MM月dd日", Locale.CHINA);
    public static final SimpleDateFormat DAY_FORMAT = new SimpleDateFormat("MM月dd日 E", Locale.CHINA);
}
