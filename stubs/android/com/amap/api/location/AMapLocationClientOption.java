/* Stand-in for the AMap location SDK's client options (no registry serves the SDK): the interval,
 * one-shot and address settings the stand-in client honours, plus settings it only keeps. */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }

    long interval = 2000;
    boolean onceLocation;
    boolean onceLocationLatest;
    boolean needAddress = true;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    boolean sensorEnable;
    boolean locationCacheEnable = true;

    public AMapLocationClientOption() {
    }

    /** Milliseconds between fixes when not one-shot. */
    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    /** Kept only: a one-shot client here always delivers the current setting. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        this.onceLocationLatest = onceLocationLatest;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /** Kept only. */
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        this.locationMode = locationMode;
        return this;
    }

    /** Kept only. */
    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        this.sensorEnable = sensorEnable;
        return this;
    }

    /** Kept only. */
    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        this.locationCacheEnable = locationCacheEnable;
        return this;
    }

    AMapLocationClientOption copy() {
        AMapLocationClientOption c = new AMapLocationClientOption();
        c.interval = interval;
        c.onceLocation = onceLocation;
        c.onceLocationLatest = onceLocationLatest;
        c.needAddress = needAddress;
        c.locationMode = locationMode;
        c.sensorEnable = sensorEnable;
        c.locationCacheEnable = locationCacheEnable;
        return c;
    }
}
