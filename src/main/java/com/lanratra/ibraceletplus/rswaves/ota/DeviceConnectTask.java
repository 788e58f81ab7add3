/*
 * Opens the GATT connection off the main thread with autoConnect false and the manager's
 * gattCallback, so every later event of that connection goes to the manager. The BluetoothGatt,
 * which may be null, is passed to publishProgress, and the result is true when connectGatt
 * returned one. The link itself is reported later through onConnectionStateChange.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Connects the device's GATT with the manager's callback and publishes the BluetoothGatt through
 * onProgressUpdate, where the screens hand it to BluetoothGattSingleton.
 */
public class DeviceConnectTask extends AsyncTask<Void, BluetoothGatt, Boolean> {
    private static final String TAG = "DeviceConnectTask";

    private Context context;
    private BluetoothDevice device;
    private BluetoothManager bluetoothManager;

    public DeviceConnectTask(Context context, BluetoothDevice device, BluetoothManager bluetoothManager) {
        this.context = context;
        this.device = device;
        this.bluetoothManager = bluetoothManager;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Log.i(TAG, "connect " + device.getAddress());
        BluetoothGatt gatt = device.connectGatt(context, false, bluetoothManager.gattCallback);
        publishProgress(gatt);
        return gatt != null;
    }
}
