/*
 * Hashes a file with MD5 and formats the 16-byte digest as 32 lowercase hex characters.
 */
package com.lanratra.ibraceletplus.rswaves.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Util {

    /**
     * The MD5 of a file in lowercase hex, "" when it cannot be read.
     */
    public static String getFileMD5(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(file);
            // Reads 8 KB at a time, so a large file is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as "ff" with no sign
                // extension, and %02x pads 0x0a to "0a".
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
