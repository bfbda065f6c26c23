/* Stand-in for the AMap navigation SDK's page parameters (no registry serves the SDK): start,
   waypoints, destination, travel mode, first page and the exit-dialog and voice flags. */
package com.amap.api.navi;

import com.amap.api.maps.model.Poi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmapNaviParams {

    private final Poi start;
    private final List<Poi> ways;
    private final Poi end;
    private final AmapNaviType naviType;
    private final AmapPageType pageType;
    private boolean showExitNaviDialog = true;
    private boolean useInnerVoice = true;

    public AmapNaviParams(Poi start, List<Poi> ways, Poi end, AmapNaviType naviType, AmapPageType pageType) {
        this.start = start;
        this.ways = ways == null ? Collections.<Poi>emptyList() : new ArrayList<>(ways);
        this.end = end;
        this.naviType = naviType;
        this.pageType = pageType;
    }

    public AmapNaviParams setShowExitNaviDialog(boolean show) {
        showExitNaviDialog = show;
        return this;
    }

    public AmapNaviParams setUseInnerVoice(boolean use) {
        useInnerVoice = use;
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

    public AmapNaviType getNaviType() {
        return naviType;
    }

    public AmapPageType getPageType() {
        return pageType;
    }

    public boolean isShowExitNaviDialog() {
        return showExitNaviDialog;
    }

}
