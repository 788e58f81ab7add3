/*
 * Stand-in for the bracelet's GATT server in update mode (the SUOTA service), played on a
 * BluetoothGatt of Robolectric's shadows that the app connected: it offers the SUOTA service,
 * sits between the shadow and the app's callback, and answers the app's writes as a SUOTA device
 * does: IMG_STARTED (0x10) after the memory type, CMP_OK (0x02) after each full block, and after
 * the end of transfer CMP_OK when the XOR of all it received is 0 (the check byte fits), CRC_ERR
 * (0x04) if not. It keeps what it received. blockStatus, when set, answers the blocks instead
 * (-1: no answer, the bracelet hangs).
 */
package com.lanratra.stubs.server;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class SuotaBracelet extends BluetoothGattCallback {
    public static final UUID SERVICE = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public static final UUID GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    public static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public static final UUID SERV_STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** An advertisement record listing the SUOTA service (16-bit UUID 0xFEF5). */
    public static final byte[] ADVERTISEMENT = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF5, (byte) 0xFE};

    private final BluetoothGatt gatt;
    private final ShadowBluetoothGatt shadow;
    private final BluetoothGattCallback app;
    private final BluetoothGattCharacteristic status;
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    public boolean notifying;
    public int memDev;
    public int gpioMap;
    public int patchLength;
    public boolean rebooted;
    public int blockStatus;
    private int inBlock;

    public SuotaBracelet(BluetoothGatt gatt) {
        this.gatt = gatt;
        shadow = Shadow.extract(gatt);
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{MEM_DEV, GPIO_MAP, PATCH_LEN, PATCH_DATA}) {
            service.addCharacteristic(new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        status = new BluetoothGattCharacteristic(SERV_STATUS, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        status.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(status);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(status);
        shadow.setGattCallback(this);
    }

    /** The link comes up (the app then discovers the services). */
    public void connect() {
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    /** The link drops. */
    public void disconnect() {
        shadow.notifyDisconnection(gatt.getDevice().getAddress());
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int st, int newState) {
        app.onConnectionStateChange(g, st, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int st) {
        app.onServicesDiscovered(g, st);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int st) {
        notifying = descriptor.getUuid().equals(CLIENT_CONFIG) && descriptor.getValue()[0] == 1;
        app.onDescriptorWrite(g, descriptor, st);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {
        byte[] value = c.getValue().clone();
        app.onCharacteristicWrite(g, c, st);
        if (c.getUuid().equals(PATCH_DATA)) {
            received.write(value, 0, value.length);
            inBlock += value.length;
            if (inBlock == patchLength) {
                inBlock = 0;
                if (blockStatus >= 0) {
                    send(blockStatus != 0 ? blockStatus : 0x02);
                }
            }
            return;
        }
        int v = ByteBuffer.wrap(Arrays.copyOf(value, 4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (c.getUuid().equals(GPIO_MAP)) {
            gpioMap = v;
        } else if (c.getUuid().equals(PATCH_LEN)) {
            patchLength = v;
        } else if (v == 0xFD000000) {
            rebooted = true;
        } else if (v == 0xFE000000) {
            byte xor = 0;
            for (byte b : received.toByteArray()) {
                xor ^= b;
            }
            send(xor == 0 ? 0x02 : 0x04);
        } else {
            memDev = v;
            send(0x10);
        }
    }

    private void send(int value) {
        if (notifying) {
            status.setValue(new byte[]{(byte) value});
            app.onCharacteristicChanged(gatt, status);
        }
    }
}
