package ca.ralravio.android;

import android.graphics.Point;

import com.autonavi.amap.api.mapcore.IGLMapState;
import com.autonavi.amap.mapcore.AbstractCameraUpdateMessage;

/** Camera update that moves the map center by a pixel offset from the view center. */
public final class MapCenterOffsetUpdate extends com.autonavi.amap.mapcore.AbstractCameraUpdateMessage {

    @Override
    public final void runCameraUpdate(IGLMapState mapState) {

        // The offset is measured from the view center, so width 1080 with xPixel 100 gives x 640.
        float x = xPixel + width / 2f;
        float y = yPixel + height / 2f;

        Point pTmp = new Point();
        // Fractional pixels are truncated before conversion.
        mapState.screenToP20Point((int) x, (int) y, pTmp);
        mapState.setMapGeoCenter(pTmp.x, pTmp.y);
    }
    
    @Override
    public final void mergeCameraUpdateDelegate(AbstractCameraUpdateMessage cameraUpdateMessage) {
    }
}
