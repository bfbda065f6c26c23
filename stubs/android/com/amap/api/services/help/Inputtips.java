/* Stand-in for the AMap search SDK's input tips: only the listener
 * interface is used by the app; the tips search itself is not provided. */
package com.amap.api.services.help;

import java.util.List;

public final class Inputtips {
    /**
     * Not constructible, unlike the SDK class.
     */
    private Inputtips() {
    }

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }
}
