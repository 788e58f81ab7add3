/*
 * Walks an advertisement's length-type-data records and collects the service UUIDs they list.
 * 16-bit and 32-bit values are printed into the first eight hex digits of BASE_UUID_FORMAT;
 * 128-bit values are read as two little-endian longs. Parsing stops at a zero length or at a
 * record longer than what is left, and returns what it has collected so far.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The service UUIDs an advertisement record lists: AD types 0x02/0x03 (16-bit), 0x04/0x05
 * (32-bit) and 0x06/0x07 (128-bit), all little endian.
 */
public class Uuid {
    private static final String BASE_UUID_FORMAT = "%08x-0000-1000-8000-00805f9b34fb";

    public static List<UUID> parseFromAdvertisementData(byte[] advertisedData) {
        List<UUID> uuids = new ArrayList<>();
        if (advertisedData == null) {
            return uuids;
        }
        ByteBuffer buffer = ByteBuffer.wrap(advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 2) {
            int length = buffer.get() & 0xFF;
            // The length byte counts the type byte as well as the data.
            if (length == 0 || length > buffer.remaining()) {
                break;
            }
            int type = buffer.get() & 0xFF;
            length -= 1;
            switch (type) {
                case 0x02:
                case 0x03:
                    for (; length >= 2; length -= 2) {
                        // The bytes 03 03 34 12 give one record of type 0x03, whose 0x1234 becomes
                        // 00001234-0000-1000-8000-00805f9b34fb.
                        uuids.add(UUID.fromString(String.format(BASE_UUID_FORMAT, buffer.getShort() & 0xFFFF)));
                    }
                    break;
                case 0x04:
                case 0x05:
                    for (; length >= 4; length -= 4) {
                        uuids.add(UUID.fromString(String.format(BASE_UUID_FORMAT, buffer.getInt() & 0xFFFFFFFFL)));
                    }
                    break;
                case 0x06:
                case 0x07:
                    for (; length >= 16; length -= 16) {
                        // The first eight bytes are the low half because the UUID is stored little
                        // endian.
                        long leastSignificant = buffer.getLong();
                        uuids.add(new UUID(buffer.getLong(), leastSignificant));
                    }
                    break;
            }
            // Skips the bytes the loops did not use: records of other types, or leftover bytes too
            // few for one more value.
            buffer.position(buffer.position() + length);
        }
        return uuids;
    }
}
