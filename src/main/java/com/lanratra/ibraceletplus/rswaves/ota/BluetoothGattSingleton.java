/*
 * Holds one BluetoothGatt in a static field shared by every manager; it is null until setGatt is
 * called and again after BluetoothManager.reset.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothGatt;

/**
 * The GATT connection of the update in progress: set by the screens when DeviceConnectTask
 * publishes it, used by the manager for every write.
 */
public class BluetoothGattSingleton {
    private static BluetoothGatt gatt;

    public static void setGatt(BluetoothGatt bluetoothGatt) {
        gatt = bluetoothGatt;
    }

    public static BluetoothGatt getGatt() {
        return gatt;
    }
}
