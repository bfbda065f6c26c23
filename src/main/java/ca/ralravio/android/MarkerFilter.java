/*
 * Logging filter that accepts or rejects events by whether the event's marker contains the
 * configured marker, and takes effect only after start succeeds.
 */
package ca.ralravio.android;

import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class MarkerFilter extends MatchingFilter {
    Marker marker;

    @Override
    public FilterReply decide(Marker eventMarker, Logger logger, Callback callback, String str, Object[] objArr, Throwable th) {
        // Until started, the filter abstains with NEUTRAL.
        if (!isStarted()) {
            return FilterReply.NEUTRAL;
        }
        if (eventMarker == null) {
            return onMismatch;
        }
        // contains also matches references, so an event marker that refers to the configured one
        // counts as a match.
        if (eventMarker.contains(marker)) {
            return onMatch;
        }
        return onMismatch;
    }

    public void setMarker(String str) {
        if (str != null) {
            marker = MarkerFactory.getMarker(str);
        }
    }

    @Override
    public void start() {
        if (marker != null) {
            super.start();
            return;
        }
        // Without a marker, start only records an error and the filter stays unstarted.
        addError(
                "The marker property must be set for [" + getName() + "]");
    }
}
