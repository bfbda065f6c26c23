/* Stand-in for the AMap navigation SDK's page entry point:
   showRouteActivity keeps the parameters and callback and starts AmapRouteActivity, which
   reports through the callback; exitRouteActivity finishes the open page. */
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AmapNaviPage {

    private static final AmapNaviPage INSTANCE = new AmapNaviPage();

    private AmapNaviParams params;
    private INaviInfoCallback callback;
    private AmapRouteActivity activity;

    private AmapNaviPage() {
    }

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback) {
        this.params = params;
        this.callback = callback;
        Intent intent = new Intent(context, AmapRouteActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Finishes the open route/navigation page, which then reports onExitPage. */
    public void exitRouteActivity() {
        AmapRouteActivity open = activity;
        if (open != null && !open.isFinishing()) {
            open.finish();
        }
    }

    AmapNaviParams params() {
        return params;
    }

    INaviInfoCallback callback() {
        return callback;
    }

    void attach(AmapRouteActivity page) {
        activity = page;
    }

    void detach(AmapRouteActivity page) {
        if (activity == page) {
            activity = null;
        }
    }
}
