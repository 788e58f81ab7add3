/*
 * Lets ImageDecoder decode from a file descriptor by reading the descriptor's bytes into memory
 * and passing them to the byte-array nCreate, so decoding runs from a buffer.
 */
package com.lanratra.ibraceletplus.rswaves.ota;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Robolectric's ImageDecoder shadow cannot decode from a file descriptor, which sdk 34+ uses for
 * ImageView.setImageURI(file); this reads the file's bytes and decodes those, as the phone would.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoder extends ShadowImageDecoder {

    /**
     * With minSdk 34 this replacement applies only when a test runs at SDK 34 or above.
     */
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }
}
