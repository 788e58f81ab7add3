// Stand-in for the location SDK's listener: called on the main thread with each position or error.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
