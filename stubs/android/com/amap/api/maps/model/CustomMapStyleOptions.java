/* Stand-in for the AMap SDK's custom map style: holds the style
   files' bytes. */
package com.amap.api.maps.model;

public class CustomMapStyleOptions {

    private byte[] styleData;
    private byte[] styleExtraData;

    public CustomMapStyleOptions() {
    }

    public CustomMapStyleOptions setStyleData(byte[] data) {
        this.styleData = data;
        return this;
    }

    public CustomMapStyleOptions setStyleExtraData(byte[] data) {
        this.styleExtraData = data;
        return this;
    }


}
