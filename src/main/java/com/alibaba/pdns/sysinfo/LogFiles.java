package com.alibaba.pdns.sysinfo;

import com.alibaba.pdns.PdnsAppInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;

/**
 * File work for the log file: the folder check, trimming and appending.
 */
public class LogFiles {

    /**
     * The log folder exists or can be made, and can be written. False while no context is set.
     */
    public static boolean canWrite() {
        File dir = PdnsAppInfo.getLogDir();
        // mkdirs runs only when the folder is missing; canWrite then checks the existing or new
        // folder.
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /**
     * When the file is larger than maxBytes, only its newest whole lines, about ratio * maxBytes,
     * are kept.
     */
    public static void trim(File file, int maxBytes, float ratio) {
        // A missing file has length 0, so it is left alone like any file within maxBytes.
        if (file == null || file.length() <= maxBytes) {
            return;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            // 900 bytes, maxBytes 500, ratio 0.5: from = 650, inside a 9-byte line starting at
            // 648.
            int from = Math.max(0, data.length - (int) (maxBytes * ratio));
            // Start at the first line that begins inside the kept tail.
            while (from > 0 && from < data.length && data[from - 1] != '\n') {
                from++;
            }
            // The whole file was read into memory first, so truncating it here loses nothing kept.
            FileOutputStream out = new FileOutputStream(file, false);
            try {
                out.write(data, from, data.length - from);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
    }

    public static void write(File file, boolean append, String line) {
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
            try {
                writer.write(line);
                // Every entry ends in a newline, which trim relies on to find line starts.
                writer.write("\n");
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            if (LogHelper.DEBUG) {
                e.printStackTrace();
            }
        }
    }
}
