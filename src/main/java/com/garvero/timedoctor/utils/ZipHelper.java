/*
 * Writes the given files into one zip archive at outFile, each stored under its base name, with
 * the suffixes com and com-journal renamed. The output stream wraps the whole loop, so it is
 * closed whether the loop finishes or throws. Each source file is opened in its own nested try and
 * copied through a 64 KiB buffer.
 */
package com.garvero.timedoctor.utils;

import com.garvero.timedoctor.service.managers.LoggingManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper
{
    /**
     * Used both as the input buffer size and as the copy chunk size, so each read returns at most
     * 64 KiB.
     */
    private static final int BUFFER_SIZE = 65536;

    /**
     * Missing files are skipped. Any exception ends the whole archive, closed with the entries
     * added so far, and is only logged.
     */
    public static void zipFileList(List<String> sourceFiles, String outFile)
    {
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)))) {

            for (String file : sourceFiles) {
                // Missing paths are checked before opening, so they are skipped instead of
                // throwing and ending the archive.
                if (new File(file).exists()) {
                    String localFileName = file;
                    // Only the last dot counts: "/d/app.com" splits into "/d/app" and "com", which
                    // becomes "/d/app.com.db". A name with no dot is kept as is.
                    int index = localFileName.lastIndexOf(".");

                    if (index >= 0) {
                        String filename = localFileName.substring(0, index);
                        String suffix = localFileName.substring(index + 1, localFileName.length());

                        // The match ignores case, so "x.COM" also becomes "x.com.db".
                        if (suffix.equalsIgnoreCase("com")) {
                            suffix = "com.db";
                        }
                        if (suffix.equalsIgnoreCase("com-journal")) {
                            suffix = "com.db-journal";
                        }

                        localFileName = filename + "." + suffix;
                    }

                    try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE)) {
                        int count;
                        byte[] data = new byte[BUFFER_SIZE];

                        // add the entry without the full path
                        ZipEntry entry = new ZipEntry(localFileName.substring(localFileName.lastIndexOf("/") + 1));
                        // Two sources with the same base name give the same entry name, and
                        // ZipOutputStream rejects the duplicate with an exception that ends the
                        // archive.
                        out.putNextEntry(entry);
                        while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            LoggingManager.getLogger(ZipHelper.class)
                    .warn("Failed to compress local data withe the following exception: " + e.getMessage() +
                                    " with the following stack trace: " + e.getStackTrace());
        }
    }
}
