package com.lanratra.ibraceletplus.rswaves.ota;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Robolectric's ImageDecoder shadow lacks the native nCreate(fd, length, ...) that sdk 34+ uses for
 * a file, so ImageView.setImageURI(file) fails; this passes it to the shadow's own fd decoder.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoder extends ShadowImageDecoder {

    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        return nCreate(fd, preferAnimation, src);
    }
}
