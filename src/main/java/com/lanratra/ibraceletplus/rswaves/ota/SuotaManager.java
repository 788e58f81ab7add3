/*
 * Drives a SUOTA transfer as a state machine over processStep. An intent with a "step" extra
 * starts that step, and while transfer is true, nextStep maps every other "BluetoothGattUpdate"
 * intent to the step it unlocks. block and chunk track the position in the image; patchLength
 * remembers the last length sent, so a new one is written only when a block's size changes. Every
 * write goes to the connection held in BluetoothGattSingleton, and the device's status
 * notifications decide when a block is accepted and when the transfer ends.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanratra.ibraceletplus.rswaves.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

/**
 * The SUOTA (software update over the air) protocol:
 * 1 status notifications on, 2 memory type and image bank (the device answers IMG_STARTED),
 * 3 GPIO map, 4 block length, 5 the block in chunks of 20 bytes (the device answers CMP_OK after
 * each block), 6 end of transfer (the device answers CMP_OK), 7 done.
 */
public class SuotaManager extends BluetoothManager {
    static final UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    static final UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    static final UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    static final UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    static final UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    static final UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");
    static final UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int IMAGE_BANK = 0;
    /**
     * Written little endian, its high byte goes last: the four bytes sent are 00 00 00 FE.
     */
    private static final int END_SIGNAL = 0xFE000000;
    private static final int REBOOT_SIGNAL = 0xFD000000;
    private static final int STATUS_CMP_OK = 0x02;
    private static final int STATUS_IMG_STARTED = 0x10;

    private int block = 0;
    private int chunk = 0;
    /**
     * Length last written to SPOTA_PATCH_LEN_UUID.
     */
    private int patchLength = 0;

    public SuotaManager(Context context) {
        super(context);
    }

    @Override
    public void processStep(Intent intent) {
        int step = intent.getIntExtra("step", -1);
        // No "step" extra means the intent is a GATT event; such events are dropped while no
        // transfer runs.
        if (step < 0) {
            if (!transfer) {
                return;
            }
            step = nextStep(intent);
        }
        Log.i(TAG, "processStep step: " + step + " block: " + block + " chunk: " + chunk);

        switch (step) {
            case 1:
                enableNotifications();
                break;
            case 2:
                // Little endian puts IMAGE_BANK in the first byte and memoryType in the fourth.
                writeValue(SPOTA_MEM_DEV_UUID, (memoryType << 24) | IMAGE_BANK, 4);
                break;
            case 3:
                // The bytes go out as sckGpio, csGpio, mosiGpio, misoGpio.
                writeValue(SPOTA_GPIO_MAP_UUID, (misoGpio << 24) | (mosiGpio << 16) | (csGpio << 8) | sckGpio, 4);
                break;
            case 4:
                patchLength = file.getBlock(block).length;
                // Only two bytes are sent, so a block of 240 goes as F0 00 and a block length must
                // stay below 65536.
                writeValue(SPOTA_PATCH_LEN_UUID, patchLength, 2);
                break;
            case 5:
                if (block == 0 && chunk == 0) {
                    sendProgress(0);
                }
                // chunk is advanced right after it is read, so when this write's event reaches
                // nextStep it already names the next chunk.
                write(SPOTA_PATCH_DATA_UUID, file.getChunk(block, chunk++), BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                break;
            case 6:
                writeValue(SPOTA_MEM_DEV_UUID, END_SIGNAL, 4);
                break;
            case 7:
                // Clearing transfer makes processStep ignore any later event.
                transfer = false;
                context.sendBroadcast(new Intent("com.lanratra.ibraceletplus.rswavesACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS"));
                break;
        }
    }

    @Override
    public void sendRebootSignal() {
        writeValue(SPOTA_MEM_DEV_UUID, REBOOT_SIGNAL, 4);
    }

    /**
     * Fails before touching any state if the connection or the SPOTA service is missing. Otherwise
     * it restarts at block 0, chunk 0 and hands fileBlockSize to the image, so setFile and
     * setFileBlockSize must come before step 1. It then enables status notifications; the event
     * from the descriptor write leads to step 2.
     */
    private void enableNotifications() {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        BluetoothGattService service = (gatt == null) ? null : gatt.getService(SPOTA_SERVICE_UUID);
        if (service == null) {
            onError(context.getString(R.string.suota_error_no_service));
            return;
        }
        transfer = true;
        block = 0;
        chunk = 0;
        file.setFileBlockSize(fileBlockSize);
        BluetoothGattCharacteristic status = service.getCharacteristic(SPOTA_SERV_STATUS_UUID);
        gatt.setCharacteristicNotification(status, true);
        BluetoothGattDescriptor descriptor = status.getDescriptor(CLIENT_CONFIG_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    // The step an event of the transfer leads to; -1 when it leads nowhere yet.
    private int nextStep(Intent intent) {
        if (intent.hasExtra("descriptor")) {
            return 2;
        }
        if (intent.hasExtra("value")) {
            return onStatus(intent.getIntExtra("value", 0));
        }
        String characteristic = intent.getStringExtra("characteristic");
        if (SPOTA_GPIO_MAP_UUID.toString().equals(characteristic)) {
            return 4;
        }
        if (SPOTA_PATCH_LEN_UUID.toString().equals(characteristic)) {
            return 5;
        }
        if (SPOTA_PATCH_DATA_UUID.toString().equals(characteristic) && chunk < file.getNumberOfChunks(block)) {
            return 5;
        }
        return -1;
    }

    /**
     * Every status other than IMG_STARTED and CMP_OK fails the update. A CMP_OK that arrives when
     * block already equals the block count means the end signal was accepted. Otherwise it moves
     * to the next block: with blocks of 240, 240 and 21 bytes, the first CMP_OK gives progress 33
     * and step 5, the second gives 66 and step 4 because 21 differs from 240, the third gives 100
     * and step 6, and the fourth gives step 7.
     */
    private int onStatus(int value) {
        if (value == STATUS_IMG_STARTED) {
            return 3;
        }
        if (value != STATUS_CMP_OK) {
            onError(getStatusMessage(value));
            return -1;
        }
        int blocks = file.getNumberOfBlocks();
        if (block == blocks) {
            return 7;
        }
        block++;
        chunk = 0;
        sendProgress(block * 100 / blocks);
        if (block == blocks) {
            return 6;
        }
        return (file.getBlock(block).length != patchLength) ? 4 : 5;
    }

    private String getStatusMessage(int value) {
        switch (value) {
            case 0x03: return context.getString(R.string.suota_status_srv_exit);
            case 0x04: return context.getString(R.string.suota_status_crc_err);
            case 0x05: return context.getString(R.string.suota_status_patch_len_err);
            case 0x06: return context.getString(R.string.suota_status_ext_mem_write_err);
            case 0x07: return context.getString(R.string.suota_status_int_mem_err);
            case 0x08: return context.getString(R.string.suota_status_inval_mem_type);
            case 0x09: return context.getString(R.string.suota_status_app_error);
            case 0x11: return context.getString(R.string.suota_status_inval_img_bank);
            case 0x12: return context.getString(R.string.suota_status_inval_img_hdr);
            case 0x13: return context.getString(R.string.suota_status_inval_img_size);
            case 0x14: return context.getString(R.string.suota_status_inval_product_hdr);
            case 0x15: return context.getString(R.string.suota_status_same_img_err);
            case 0x16: return context.getString(R.string.suota_status_ext_mem_read_err);
            default: return context.getString(R.string.suota_status_unknown, value);
        }
    }

    private void writeValue(UUID uuid, int value, int length) {
        // The value 240, for example, becomes F0 00 00 00, and length keeps only the first bytes.
        byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        write(uuid, Arrays.copyOf(bytes, length), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void write(UUID uuid, byte[] value, int writeType) {
        BluetoothGatt gatt = BluetoothGattSingleton.getGatt();
        BluetoothGattService service = (gatt == null) ? null : gatt.getService(SPOTA_SERVICE_UUID);
        // Without the connection or the service the write is dropped and no event follows.
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
        characteristic.setWriteType(writeType);
        characteristic.setValue(value);
        gatt.writeCharacteristic(characteristic);
    }
}
