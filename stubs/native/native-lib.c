/*
 * Stand-in for the watch's native wallpaper library "native-lib" (the bracelet's own wallpaper
 * format is not public and no package converts to it). It implements the two native methods of
 * theme.dup.CustomWallpaperActivity: wallpapergendataFromJNI writes a plain header of the given
 * settings (little-endian 16-bit values) followed by the picture's RGBA pixels converted to the
 * watch's colour format (0: RGB565 little-endian, otherwise RGB888), and returns the number of
 * bytes written, never more than binData holds.
 */
#include <jni.h>


static int put16(jbyte *out, int pos, int limit, int value) {
    if (pos + 2 > limit) {
        return pos;
    }
    out[pos] = (jbyte) (value & 0xff);
    out[pos + 1] = (jbyte) ((value >> 8) & 0xff);
    return pos + 2;
}

JNIEXPORT jstring JNICALL
Java_com_lanratra_ibraceletplus_rswaves_theme_dup_CustomWallpaperActivity_stringFromJNI(JNIEnv *env, jobject thiz) {
    return (*env)->NewStringUTF(env, "native-lib stand-in");
}

JNIEXPORT jint JNICALL
Java_com_lanratra_ibraceletplus_rswaves_theme_dup_CustomWallpaperActivity_wallpapergendataFromJNI(
        JNIEnv *env, jobject thiz, jbyteArray imgData, jbyteArray binData, jint colorFormat,
        jint wallpaperShape, jint wallpaperWidth, jint wallpaperHeight, jint reviewWidth,
        jint reviewHeight, jint wallpaperUnitByte, jint timePos, jint timeAboveContent,
        jint timeBelowContent, jint fontRed, jint fontGreen, jint fontBlue) {
    jsize imgLen = (*env)->GetArrayLength(env, imgData);
    jsize binLen = (*env)->GetArrayLength(env, binData);
    jbyte *img = (*env)->GetByteArrayElements(env, imgData, NULL);
    jbyte *bin = (*env)->GetByteArrayElements(env, binData, NULL);
    int settings[] = {colorFormat, wallpaperShape, wallpaperWidth, wallpaperHeight, reviewWidth,
                      reviewHeight, wallpaperUnitByte, timePos, timeAboveContent,
                      timeBelowContent, fontRed, fontGreen, fontBlue};
    int pos = 0;
    int i;
    for (i = 0; i < (int) (sizeof(settings) / sizeof(settings[0])); i++) {
        pos = put16(bin, pos, binLen, settings[i]);
    }
    long pixels = (long) wallpaperWidth * wallpaperHeight;
    if (pixels > imgLen / 4) {
        pixels = imgLen / 4;
    }
    int pixelBytes = colorFormat == 0 ? 2 : 3;
    long p;
    for (p = 0; p < pixels && pos + pixelBytes <= binLen; p++) {
        int r = (unsigned char) img[p * 4];
        int g = (unsigned char) img[p * 4 + 1];
        int b = (unsigned char) img[p * 4 + 2];
        if (pixelBytes == 2) {
            pos = put16(bin, pos, binLen, ((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
        } else {
            bin[pos++] = (jbyte) r;
            bin[pos++] = (jbyte) g;
            bin[pos++] = (jbyte) b;
        }
    }
    (*env)->ReleaseByteArrayElements(env, imgData, img, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, binData, bin, 0);
    return pos;
}
