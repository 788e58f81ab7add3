// Stand-in for the bracelet SDK (BLE service library): the SDK's service that an app declares as its
// own subclass; binding it gives the IRemoteService binder of the simulated bracelet.
package com.sxr.sdk.ble.keepfit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluetoothLeService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return SimulatedBracelet.get();
    }
}
