/*
 * Gson-mapped start and end times in milliseconds since the epoch, plus a page name, printable
 * with formatted dates.
 */
package ca.ralravio.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import com.google.gson.annotations.SerializedName;

public class TimeRange {

    @SerializedName("start")
    public Long start = 0L;

    @SerializedName("end")
    public Long end = 0L;

    @SerializedName("page")
    public String page = "";

    public TimeRange() {

    }

    @Override
    public String toString() {
        // Uses the shared DateFormats.FORMAT; start and end default to 0, so an unset range prints
        // the date for 0 ms.
        SimpleDateFormat format = DateFormats.FORMAT;
        return "TimeRange{" +
                "start=" + format.format(new Date(start)) +
                ", end=" + format.format(new Date(end)) +
                ", page='" + page + '\'' +
                '}';
    }

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
