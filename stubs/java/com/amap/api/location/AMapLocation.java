// Stand-in for the location SDK's position: latitude and longitude in degrees, error code 0 when it
// holds a position, otherwise the error code and its text.
package com.amap.api.location;

/**
 * Unlike the real class, this one does not extend android.location.Location, so Location's methods
 * are absent.
 */
public class AMapLocation {
    public static final int LOCATION_SUCCESS = 0;
    public static final int ERROR_CODE_FAILURE_LOCATION_PERMISSION = 12;

    private final double latitude;
    private final double longitude;
    private final int errorCode;
    private final String errorInfo;

    AMapLocation(double latitude, double longitude, int errorCode, String errorInfo) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorInfo() {
        return errorInfo;
    }
}
