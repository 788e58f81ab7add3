/*
 * Feeds Uuid.parseFromAdvertisementData a record made of length, type and data entries. It checks
 * that the 16-, 32- and 128-bit service UUIDs come back in record order, with the flags and name
 * entries skipped.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;

public class UuidTest {

    @Test
    public void parsesSixteenThirtyTwoAndHundredTwentyEightBitUuids() {
        UUID full = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
        // The short UUIDs are expected inside the Bluetooth base UUID and the 128-bit one from its
        // bytes reversed; the zero length at the end stops parsing.
        byte[] record = new byte[]{
                0x02, 0x01, 0x06,                                   // flags: no UUID
                0x03, 0x03, (byte) 0xF5, (byte) 0xFE,               // 16-bit: fef5
                0x05, 0x05, 0x78, 0x56, 0x34, 0x12,                 // 32-bit: 12345678
                0x11, 0x07,                                         // 128-bit, little endian
                0x34, (byte) 0xcc, 0x54, (byte) 0xb9, (byte) 0xf9, 0x56, (byte) 0xc6, (byte) 0x91,
                0x21, 0x40, (byte) 0xa6, 0x41, (byte) 0xa8, (byte) 0xca, (byte) 0x82, (byte) 0x80,
                0x04, 0x09, 'a', 'b', 'c',                          // name: no UUID
                0x00, 0x00};
        assertEquals(Arrays.asList(
                UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb"),
                UUID.fromString("12345678-0000-1000-8000-00805f9b34fb"),
                full), Uuid.parseFromAdvertisementData(record));
    }
}
