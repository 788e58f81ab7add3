/*
 * Writes a 500-byte image to a temporary file, loads it with a 240-byte block size, and checks
 * that its XOR check byte is appended and how the result is cut into blocks and 20-byte chunks.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void appendsCheckByteAndSplitsIntoBlocksAndChunks() throws Exception {
        byte[] image = new byte[500];
        byte crc = 0;
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 3);
            // crc accumulates the XOR of every byte, which is the value expected right after the
            // last image byte.
            crc ^= image[i];
        }
        java.io.File path = folder.newFile("firmware.bin");
        FileOutputStream out = new FileOutputStream(path);
        out.write(image);
        out.close();

        File file = File.getByFileName(path.getPath());
        file.setFileBlockSize(240);

        // 500 bytes and the check byte: two full blocks and a short one of 21 bytes
        assertEquals(3, file.getNumberOfBlocks());
        assertArrayEquals(Arrays.copyOfRange(image, 240, 480), file.getBlock(1));
        byte[] last = file.getBlock(2);
        assertEquals(21, last.length);
        assertEquals(crc, last[20]);
        assertEquals(12, file.getNumberOfChunks(0));
        assertArrayEquals(Arrays.copyOfRange(image, 20, 40), file.getChunk(0, 1));
        // The 21-byte last block splits into a 20-byte chunk and a one-byte chunk that holds only
        // the check byte.
        assertEquals(2, file.getNumberOfChunks(2));
        assertArrayEquals(new byte[]{crc}, file.getChunk(2, 1));
    }
}
