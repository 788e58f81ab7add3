// Stand-in for the location SDK's options: the one mode it has, high accuracy (GPS and network).
package com.amap.api.location;

public class AMapLocationClientOption {
    /**
     * The mode is ignored here; the real option keeps it.
     */
    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        return this;
    }

    public enum AMapLocationMode {
        Hight_Accuracy
    }
}
