// Stand-in for the location SDK's client (high accuracy: GPS and network): hands on to Android's
// LocationManager. startLocation reports the newest last known position of the GPS and network
// providers at once (when there is one), then every update of those providers until stopLocation;
// without the location permission it reports error 12.
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class AMapLocationClient {
    private final LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(location);
        }
    };

    public AMapLocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Options are ignored here; the real client applies their mode and interval.
     */
    public void setLocationOption(AMapLocationClientOption option) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void startLocation() {
        try {
            Location last = null;
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener, Looper.getMainLooper());
            }
            if (last != null) {
                final Location location = last;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        report(location);
                    }
                });
            }
        } catch (SecurityException e) {
            stopLocation();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(new AMapLocation(0, 0,
                            AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "location permission missing"));
                }
            });
        }
    }

    private void report(Location location) {
        if (listener != null) {
            listener.onLocationChanged(new AMapLocation(location.getLatitude(), location.getLongitude(),
                    AMapLocation.LOCATION_SUCCESS, "success"));
        }
    }

    public void stopLocation() {
        handler.removeCallbacksAndMessages(null);
        try {
            locationManager.removeUpdates(locationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }
}
