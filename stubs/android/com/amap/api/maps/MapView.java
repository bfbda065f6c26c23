/* Stand-in for the AMap SDK's map view: a FrameLayout that owns one AMap, passes touches to it
   and reports the map loaded once, after its first layout (or on onResume when it is already
   laid out). It draws no map tiles. */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final AMap map;
    private boolean loadPosted;
    private boolean resumed;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new AMap(this);
    }

    public AMap getMap() {
        return map;
    }

    /**
     * savedInstanceState is ignored, unlike the AMap SDK's MapView, which restores its state from
     * it.
     */
    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
    }

    public void onResume() {
        resumed = true;
        if (isAttachedToWindow() && isLaidOut()) {
            postLoaded();
        }
    }

    public void onPause() {
        resumed = false;
    }


    public void onDestroy() {
        destroyed = true;
        resumed = false;
        map.destroy();
    }

    boolean isDestroyed() {
        return destroyed;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        map.onViewLayout();
        postLoaded();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (destroyed || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        return map.handleTouch(event);
    }

    private void postLoaded() {
        if (loadPosted || destroyed) {
            return;
        }
        loadPosted = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    map.notifyLoaded();
                }
            }
        });
    }
}
