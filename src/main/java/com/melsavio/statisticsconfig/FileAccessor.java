/*
 * Writes statistics text to a file, by default stats.dat in the app's external files directory,
 * appending unless told otherwise. The synchronized instance methods route to the static write.
 * That method deletes the file once it has reached 16 * 1024 = 16384 bytes and adds a JSON event
 * recording the drop to the data being written.
 */
package com.melsavio.statisticsconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class FileAccessor {

    final String mFilePath;

    public FileAccessor(Context context) {
        this(getDefaultFilePath(context));
    }

    public FileAccessor(String path) {
        mFilePath = path;
    }

    public synchronized void write(String data) {
        write(data, true);
    }

    public synchronized void write(String data, boolean append) {
        write(mFilePath, data, append);
    }

    public static String getDefaultFilePath(Context context) {
        return context.getExternalFilesDir(null) + File.separator + "stats.dat";
    }

    public static void write(String filePath, String data, boolean append) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }

        File file = new File(filePath);
        // The size is checked before each write, so the file can grow past the limit by one batch;
        // e.g. a 16000-byte file still takes a new batch, and the next write deletes it.
        if (file.exists() && file.isFile() && file.length() >= 16 * 1024) {
            file.delete();
            // the file was dropped; record that as an event in the new file
            data += "{\"ts\":\"" + System.currentTimeMillis() / 1000 +"\"," +
                    "\"e_c\":\"max_size_16_mb\"," +
                    "\"e_a\":\"throw\"," +
                    "\"e_v\":0},";
        }

        try {
            stringToFile(filePath, data, append);
        } catch (IOException e) {
            Log.e("CZStatisticsManager", "Error writing file:", e);
        }
    }

    private static void stringToFile(String filename, String string, boolean append) throws IOException {
        FileWriter out = new FileWriter(filename, append);
        try {
            out.write(string);
        } finally {
            out.close();
        }
    }
}
