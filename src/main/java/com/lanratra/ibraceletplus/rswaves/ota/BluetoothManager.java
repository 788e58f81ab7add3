/*
 * Base of the update managers: it holds the device, the image File, the memory and GPIO settings a
 * subclass sends, and the transfer flag. Its gattCallback is passed to connectGatt by
 * DeviceConnectTask. Discovered services, finished descriptor and characteristic writes and status
 * notifications all become broadcasts, and the subclass's processStep is fed the
 * "BluetoothGattUpdate" intents to choose its next write. onError and sendProgress are the shared
 * ways a subclass reports failure and percentage.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanratra.ibraceletplus.rswaves.R;

/**
 * An over-the-air update of one device. The GATT callback only turns the connection's events into
 * the broadcasts the update screens handle ("ConnectionState", "BluetoothGattUpdate"); the screens
 * hand each "BluetoothGattUpdate" back to processStep, which does the next step on the main thread.
 */
public abstract class BluetoothManager {
    protected static final String TAG = "BluetoothManager";

    protected Context context;
    private BluetoothDevice device;
    /**
     * The image to send; this is the package's own File type, not java.io.File.
     */
    protected File file;
    protected int memoryType;
    protected int fileBlockSize;
    /**
     * GPIO numbers for the external memory pins; SuotaManager packs them into one 4-byte value in
     * step 3.
     */
    protected int csGpio;
    protected int misoGpio;
    protected int mosiGpio;
    protected int sckGpio;
    // From step 1 until the end or an error: a disconnect meanwhile fails the update.
    protected volatile boolean transfer = false;

    /**
     * Package-private so DeviceConnectTask can hand it to connectGatt; its methods run on a thread
     * the Bluetooth stack picks, and they only send broadcasts.
     */
    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + " state: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Service discovery starts as soon as the link is up; its result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && transfer) {
                // The error broadcast goes out before the "ConnectionState" one, and it clears
                // transfer, so a second disconnect is not reported again.
                onError(context.getString(R.string.suota_error_disconnected));
            }
            // Sent for every state change, including connects and disconnects outside a transfer.
            Intent intent = new Intent("ConnectionState");
            intent.putExtra("state", newState);
            context.sendBroadcast(intent);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered status: " + status);
            // A failed discovery sends nothing, so the screen is not told to proceed.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                context.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING"));
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The UUID is what tells processStep which write finished.
            sendUpdate("descriptor", descriptor.getUuid().toString());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            sendUpdate("characteristic", characteristic.getUuid().toString());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent("BluetoothGattUpdate");
            // Only the first byte of the value is forwarded, as 0 to 255; SuotaManager reads it as
            // a status code.
            intent.putExtra("value", characteristic.getValue()[0] & 0xFF);
            context.sendBroadcast(intent);
        }
    };

    public BluetoothManager(Context context) {
        this.context = context;
    }

    public abstract void processStep(Intent intent);

    public abstract void sendRebootSignal();

    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setMemoryType(int memoryType) {
        this.memoryType = memoryType;
    }

    public void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
    }

    public void setCS_GPIO(int gpio) {
        csGpio = gpio;
    }

    public void setMISO_GPIO(int gpio) {
        misoGpio = gpio;
    }

    public void setMOSI_GPIO(int gpio) {
        mosiGpio = gpio;
    }

    public void setSCK_GPIO(int gpio) {
        sckGpio = gpio;
    }

    /**
     * Only drops the link; the BluetoothGatt stays in BluetoothGattSingleton, and if transfer is
     * still true the callback reports a disconnect error.
     */
    public void disconnect() {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /**
     * Clears transfer so a later disconnect event is not reported as an error, then closes and
     * forgets the connection.
     */
    public void reset() {
        transfer = false;
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        if (gatt != null) {
            gatt.close();
            BluetoothGattSingleton.setGatt(null);
        }
    }

    /**
     * Also ends the transfer, so processStep ignores later events that carry no "step" extra.
     */
    protected void onError(String error) {
        Log.i(TAG, "update error: " + error);
        transfer = false;
        Intent intent = new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR");
        intent.putExtra("error", error);
        context.sendBroadcast(intent);
    }

    /**
     * In SuotaManager progress is a percentage from 0 to 100.
     */
    protected void sendProgress(int progress) {
        Intent intent = new Intent("ProgressUpdate");
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    private void sendUpdate(String name, String uuid) {
        Intent intent = new Intent("BluetoothGattUpdate");
        intent.putExtra(name, uuid);
        context.sendBroadcast(intent);
    }
}
