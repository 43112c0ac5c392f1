/*
 * Reads a whole file into memory and returns it as single-line Base64.
 */
package com.garvero.timedoctor.utils;

import android.util.Base64;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class IOHelper {

    /**
     * Null when the file cannot be read.
     */
    public static String fileToBase64String(File file) {
        try {
            return Base64.encodeToString(FileUtils.readFileToByteArray(file), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any read failure, including a missing file, gives null.
            return null;
        }
    }
}
