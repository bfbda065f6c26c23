/* Stand-in for the AMap navigation SDK's page parameters: start,
   waypoints, destination and first page (the travel mode, the exit dialog and the voice are
   taken, not kept: the page here drives, asks nothing on exit and speaks nothing). */
package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmapNaviParams {

    private final Poi start;
    private final List<Poi> ways;
    private final Poi end;
    private final AmapPageType pageType;

    public AmapNaviParams(Poi start, List<Poi> ways, Poi end, AmapNaviType naviType, AmapPageType pageType) {
        this.start = start;
        this.ways = ways == null ? Collections.<Poi>emptyList() : new ArrayList<>(ways);
        this.end = end;
        this.pageType = pageType;
    }

    public AmapNaviParams setShowExitNaviDialog(boolean show) {
        return this;
    }

    public AmapNaviParams setUseInnerVoice(boolean use) {
        return this;
    }

    public Poi getStart() {
        return start;
    }

    public List<Poi> getWays() {
        return ways;
    }

    public Poi getEnd() {
        return end;
    }

    public AmapPageType getPageType() {
        return pageType;
    }

}
