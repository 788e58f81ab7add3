/*
 * Loads a whole image file into memory once and appends one check byte, the XOR of every byte.
 * Blocks and chunks are cut from that buffer on demand, so the block size must be set before the
 * counts are read. Example: a 500-byte file becomes 501 bytes, which with block size 240 gives
 * blocks of 240, 240 and 21 bytes; a 240-byte block has 12 chunks and the 21-byte block has 2, of
 * 20 and 1 bytes.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An image to send over SUOTA: the file's bytes with the check byte (the XOR of all of them)
 * appended, split into blocks of the set block size, each block into chunks of 20 bytes.
 */
public class File {
    private static final int CHUNK_SIZE = 20;

    private byte[] bytes;
    private int fileBlockSize = 240;

    private File(byte[] image) {
        byte crc = 0;
        for (byte b : image) {
            crc ^= b;
        }
        bytes = Arrays.copyOf(image, image.length + 1);
        bytes[image.length] = crc;
    }

    public static File getByFileName(String filename) throws IOException {
        // The array is sized from the file length, and readFully throws if the stream ends before
        // the array is filled.
        byte[] image = new byte[(int) new java.io.File(filename).length()];
        DataInputStream in = new DataInputStream(new FileInputStream(filename));
        try {
            in.readFully(image);
        } finally {
            in.close();
        }
        return new File(image);
    }

    public void setFileBlockSize(int fileBlockSize) {
        this.fileBlockSize = fileBlockSize;
    }

    public int getNumberOfBlocks() {
        // Rounds up so that a last, partial block is counted.
        return (bytes.length + fileBlockSize - 1) / fileBlockSize;
    }

    public byte[] getBlock(int index) {
        int start = index * fileBlockSize;
        return Arrays.copyOfRange(bytes, start, Math.min(start + fileBlockSize, bytes.length));
    }

    public int getNumberOfChunks(int index) {
        return (getBlock(index).length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    public byte[] getChunk(int index, int chunk) {
        byte[] block = getBlock(index);
        int start = chunk * CHUNK_SIZE;
        return Arrays.copyOfRange(block, start, Math.min(start + CHUNK_SIZE, block.length));
    }
}
