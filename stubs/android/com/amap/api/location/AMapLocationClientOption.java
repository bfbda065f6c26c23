/* Stand-in for the AMap location SDK's client options: the interval,
 * one-shot and address settings the stand-in client honours; the other settings are taken, not
 * kept. */
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationMode {
        Hight_Accuracy
    }

    long interval = 2000;
    boolean onceLocation;
    boolean needAddress = true;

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

    /** Not kept: a one-shot client here always delivers the current setting. */
    public AMapLocationClientOption setOnceLocationLatest(boolean onceLocationLatest) {
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /**
     * The mode is dropped here, unlike the AMap SDK, which keeps it and can locate by GPS alone,
     * by network alone or by both.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode locationMode) {
        return this;
    }

    public AMapLocationClientOption setSensorEnable(boolean sensorEnable) {
        return this;
    }

    public AMapLocationClientOption setLocationCacheEnable(boolean locationCacheEnable) {
        return this;
    }

    AMapLocationClientOption copy() {
        AMapLocationClientOption c = new AMapLocationClientOption();
        c.interval = interval;
        c.onceLocation = onceLocation;
        c.needAddress = needAddress;
        return c;
    }
}
