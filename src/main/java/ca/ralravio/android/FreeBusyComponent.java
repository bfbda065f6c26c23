/*
 * Writes a VFREEBUSY component as just its BEGIN and END lines with an empty line between them,
 * and toString returns the same text; neither parse path builds a component, both give null.
 */
package ca.ralravio.android;

import java.util.Map;

/**
 * VFREEBUSY component; parsing is not implemented.
 */
public class FreeBusyComponent extends CalendarComponent {

    public static final String COMPONENT_NAME = "VFREEBUSY";
    private static final String BEGIN_LINE = "BEGIN:VFREEBUSY";

    @Override
    public String toICalendar() {
        // The output is BEGIN:VFREEBUSY, two newlines, then END:VFREEBUSY, with no trailing
        // newline.
        return BEGIN_LINE
                + "\n"
                + "\n"
                + "END:VFREEBUSY";
    }

    @Override
    public String toString() {
        return toICalendar();
    }

    public static CalendarComponent fromProperties(final Map<String, String> properties, final String content) {
        return null;
    }

    @Override
    public CalendarComponent parse(final Map<String, String> properties, final String content) {
        return null;
    }
}
