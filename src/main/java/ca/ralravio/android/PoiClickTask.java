/*
 * Handles a map touch event. If the map config allows POI touches, it looks up the POI under the
 * event's coordinates. If a POI was found and at least one POI click listener is registered, it
 * sends the overlay handler a message with what 20 carrying that POI. Otherwise it hands the event
 * to the overlay's regular touch dispatch. Any throwable is printed rather than propagated.
 */
package ca.ralravio.android;

import android.os.Message;
import android.view.MotionEvent;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Poi;
import com.autonavi.base.amap.mapcore.MapConfig;

import java.util.List;

final class PoiClickTask implements Runnable {
    final MapOverlayView overlay;
    final MotionEvent event;

    PoiClickTask(final MapOverlayView overlay,
                 final MotionEvent event) {
        this.overlay = overlay;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            Message message = Message.obtain();
            Poi poi = null;
            MapConfig mapConfig = overlay.mapConfig;
            // With a null config or POI touches disabled, poi stays null and the event falls
            // through to dispatchTouch.
            if ((mapConfig != null) && mapConfig.isTouchPoiEnable()) {
                poi = overlay.getPoiAt((int) this.event.getX(),
                                       (int) this.event.getY());
            }

            // Listeners are looked up by the hash code of the POI click listener interface class.
            List poiListeners =
                    overlay.listeners.getListeners(AMap.OnPOIClickListener.class.hashCode());
            if ((poiListeners != null) && (poiListeners.size() > 0) && (poi != null)) {
                message.what = 20;
                message.obj = poi;
                overlay.handler.sendMessage(message);
            } else {
                MapOverlayView.dispatchTouch(overlay,
                                             this.event);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
