/*
 * Streams a file through MessageDigest in 8 KB chunks and hex-encodes the 16-byte digest, so a
 * large file is never held in memory whole.
 */
package com.torrelin.baselib.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 of files.
 */
public class Md5Util {

    /**
     * Lower-case hex MD5 of the file's bytes, or null when the file cannot be read.
     */
    public static String getFileMd5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Masking with 0xFF keeps negative bytes from sign-extending. Each byte gives
                // exactly two digits, e.g. 0x0A gives "0a", so a result is 32 characters.
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) {
            DDLog.e("md5 failed: " + e.getMessage());
            return null;
        } finally {
            // in stays null when the file could not be opened.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
