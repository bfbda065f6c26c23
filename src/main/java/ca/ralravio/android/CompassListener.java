/*
 * Turns the device's orientation sensor into a map heading and uses it to rotate a marker, and
 * also the camera bearing while camera following is on. The constructor looks up the sensor.
 * registerSensor starts events and unregisterSensor stops them. Nothing is drawn until setMarker
 * supplies a marker. Each accepted event is handed to TaskExecutor, and that work reads and writes
 * the shared heading and lastUpdateTime fields. Events are dropped by a 100 ms throttle, while map
 * animations run, and when the heading changes by less than 3 degrees.
 */
package ca.ralravio.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.WindowManager;

import com.amap.api.maps.model.Marker;
import com.autonavi.base.amap.api.mapcore.IAMapDelegate;

public final class CompassListener implements SensorEventListener {
    private SensorManager sensorManager;
    private Sensor sensor;

    private float heading;
    /**
     * Set only after an accepted heading change, so the throttle counts from the last applied
     * update, not from the last event.
     */
    private long lastUpdateTime = 0;
    private Marker marker;
    private IAMapDelegate mapDelegate;
    private boolean cameraFollowing = true;

    private Context context;

    public CompassListener(Context context, IAMapDelegate mapDelegate) {
        this.context = context.getApplicationContext();
        this.mapDelegate = mapDelegate;
        try {
            this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (sensorManager != null) {
                // May stay null on devices without this sensor type, and then registerSensor and
                // unregisterSensor do nothing.
                this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps Display rotation codes to degrees: 1 gives 90, 2 gives 180, 3 gives -90. Any other
     * code, a null context, a missing window manager or a failing call gives 0.
     */
    public static int getScreenRotation(Context context) {
        if (context == null) return 0;
        int rotation = -1;
        WindowManager winManager = (WindowManager) (context.getSystemService(Context.WINDOW_SERVICE));
        if (winManager != null) {
            Display display = winManager.getDefaultDisplay();
            try {
                rotation = display.getRotation();
            } catch (Throwable ignored) {
            }
        }

        switch (rotation) {
            case 1:
                return 90;
            case 2:
                return 180;
            case 3:
                return -90;
            default:
                return 0;
        }
    }

    public final void registerSensor() {
        if (sensorManager != null && this.sensor != null) {
            sensorManager.registerListener(this,
                    this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public final void setCameraFollowing(boolean cameraFollowing) {
        this.cameraFollowing = cameraFollowing;
    }

    public final void setMarker(Marker marker) {
        this.marker = marker;
    }

    public final void unregisterSensor() {
        if (this.sensorManager != null && this.sensor != null) {
            sensorManager.unregisterListener(this, this.sensor);
        }
    }

    @Override
    public final void onSensorChanged(final SensorEvent event) {
        try {
            if (System.currentTimeMillis() - lastUpdateTime < 100) {
                return;
            }
            // Skips the event while the map engine reports running animations, so heading updates
            // don't move the camera during them.
            if (mapDelegate.getGLMapEngine() != null && mapDelegate.getGLMapEngine().getAnimateionsCount() > 0) {
                return;
            }
            TaskExecutor.getInstance().
                    execute(new Runnable() {

                @Override
                public final void run() {
                    if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
                        // Java's % keeps the sign, and the wrap below keeps the result in
                        // -180..180. For example, azimuth 350 at rotation 90 gives 440 % 360 = 80,
                        // and azimuth 300 at rotation 0 gives 300, which wraps to -60.
                        float tmpHeading = (event.values[0] + getScreenRotation(context)) % 360.0F;
                        if (tmpHeading > 180) {
                            tmpHeading -= 360;
                        } else if (tmpHeading < -180) {
                            tmpHeading += 360;
                        }

                        // Compares against the last stored heading, so jitter under 3 degrees is
                        // ignored. Near the seam, 179 against -179 differs by 358 and counts as a
                        // change. A NaN fails this test and falls through to the next line.
                        if (Math.abs(heading - tmpHeading) < 3.0f) {
                            return;
                        }

                        heading = Float.isNaN(tmpHeading) ? 0 : tmpHeading;

                        if (marker != null) {
                            try {
                                // With following on, the camera bearing takes the heading and the
                                // marker counter-rotates by -heading. Otherwise the marker alone
                                // rotates by 360 - heading.
                                if (cameraFollowing) {
                                    mapDelegate.moveCamera(CameraUpdateFactory2.changeBearing(heading));
                                    marker.setRotateAngle(-heading);
                                } else {
                                    marker.setRotateAngle(360 - heading);
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                            }
                        }
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

}
