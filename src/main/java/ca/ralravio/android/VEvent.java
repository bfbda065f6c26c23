/*
 * Holds the properties of an iCalendar VEVENT as raw strings and converts them between a
 * key-to-value map and text. parse creates an empty event and fills it through populate, which
 * copies whichever of the UID, DTSTAMP, DTSTART, DTEND and SUMMARY entries the map contains and
 * hands the parameter string to the inherited parameters object. toICalendar writes each non-null
 * field back as one line between BEGIN and END markers, and toString returns the same text. Values
 * are stored and written unchanged, with no date parsing or escaping.
 */
package ca.ralravio.android;

import java.util.Map;

public class VEvent extends CalendarComponent {
    public static final String COMPONENT_NAME = "VEVENT";

    private static final String DTSTART_KEY = "DTSTART";
    private static final String DTEND_KEY = "DTEND";
    private static final String ORGANIZER_KEY = "ORGANIZER";
    private static final String DTSTAMP_KEY = "DTSTAMP";
    private static final String UID_KEY = "UID";
    private static final String SUMMARY_KEY = "SUMMARY";
    private static final String BEGIN_VEVENT_LINE = "BEGIN:VEVENT";
    /**
     * A null field means the property is absent, and it is left out of the output.
     */
    private String startDate;
    private String endDate;
    private String summary;
    private String organizer;
    private String stamp;
    private String uid;

    /**
     * A map with none of the known keys still yields an event, with every property null.
     */
    public static VEvent parse(Map<String,String> strMap, String paramsString){
        VEvent res = new VEvent();
        res.populate(strMap,paramsString);
        return res;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    /**
     * Properties are written in a fixed order (UID, DTSTAMP, ORGANIZER, DTSTART, DTEND, SUMMARY),
     * and null ones are skipped; for example, uid "a" and summary "b" give the lines BEGIN:VEVENT,
     * UID:a, SUMMARY:b, an empty line and END:VEVENT.
     */
    @Override
    public String toICalendar() {
        StringBuilder ics = new StringBuilder();
        ics.append(BEGIN_VEVENT_LINE);
        ics.append("\n");
        if(uid != null){
            ics.append(UID_KEY);
            ics.append(":");
            ics.append(uid);
            ics.append("\n");
        }
        if(stamp != null){
            ics.append(DTSTAMP_KEY);
            ics.append(":");
            ics.append(stamp);
            ics.append("\n");
        }
        // Unlike the other properties, ORGANIZER is joined to its value with a semicolon.
        if(organizer != null){
            ics.append(ORGANIZER_KEY);
            ics.append(";");
            ics.append(organizer);
            ics.append("\n");
        }
        if(startDate != null){
            ics.append(DTSTART_KEY);
            ics.append(":");
            ics.append(startDate);
            ics.append("\n");
        }
        if (endDate != null){
            ics.append(DTEND_KEY);
            ics.append(":");
            ics.append(endDate);
            ics.append("\n");
        }
        if(summary != null){
            ics.append(SUMMARY_KEY);
            ics.append(":");
            ics.append(summary);
            ics.append("\n");
        }
        ics.append("\n");
        ics.append("END:VEVENT");
        return ics.toString();
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    @Override
    public String toString() { return toICalendar(); }

    /**
     * Only keys present in the map overwrite fields, so absent keys keep the current values;
     * ORGANIZER is not read here and can only be set through setOrganizer. Returns this for
     * chaining.
     */
    @Override
    public CalendarComponent populate(Map<String, String> strMap, String paramsString) {
        if (strMap.containsKey(UID_KEY)) {
            this.setUid(strMap.get(UID_KEY));
        }
        if (strMap.containsKey(DTSTAMP_KEY)) {
            this.setStamp(strMap.get(DTSTAMP_KEY));
        }
        if (strMap.containsKey(DTSTART_KEY)) {
            this.setStartDate(strMap.get(DTSTART_KEY));
        }
        if (strMap.containsKey(DTEND_KEY)) {
            this.setEndDate(strMap.get(DTEND_KEY));
        }
        if (strMap.containsKey(SUMMARY_KEY)) {
            this.setSummary(strMap.get(SUMMARY_KEY));
        }
        // Unlike the map lookups, this step runs unconditionally, even when paramsString is null.
        this.parameters.setName(paramsString);
        return this;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getStamp() {
        return stamp;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSummary() {
        return summary;
    }

    public String getUid() {
        return uid;
    }

    public String getStartDate() {
        return startDate;
    }
}
