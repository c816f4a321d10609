/*
 * Mirrors android.util.Log calls into flog.log under the context's files folder, one timestamped
 * line per call. Init must run before anything reaches the file; until then, or after Init fails,
 * write does nothing and only logcat sees the message. Lines wait in a BufferedWriter until flush
 * or InitUploader pushes them out. Every method that touches the shared writer and file locks on
 * the class, so logging threads never interleave partial lines.
 */
package com.weltara.sdk.flog;

import android.content.Context;
import android.util.Log;

import com.weltara.sdk.SDKReportClient;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Logcat logging that, after Init, also appends each line to a log file in the files folder.
 */
public class FLog {
    private static final String TAG = "FLog";
    private static final String FILE_NAME = "flog.log";

    /** When set, InitUploader hands the logged lines to SDKReportClient. */
    public static boolean UploadEnabled = false;

    /**
     * Both are set together by Init; a null mWriter means file logging is off and write returns at
     * once.
     */
    private static File mFile = null;
    private static BufferedWriter mWriter = null;

    /**
     * Opens (or reopens) the log file in this context's files folder, appending to it.
     */
    public static synchronized void Init(Context context) {
        // Closing the earlier writer first keeps a second Init from leaving it open.
        if (mWriter != null) {
            try {
                mWriter.close();
            } catch (Throwable t) {
            }
            mWriter = null;
        }
        try {
            mFile = new File(context.getFilesDir(), FILE_NAME);
            // Append mode keeps lines from earlier runs in the file.
            mWriter = new BufferedWriter(new FileWriter(mFile, true));
        } catch (Throwable t) {
            Log.e(TAG, "Init, Throwable: " + t);
            mWriter = null;
        }
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        write("D", tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
        write("I", tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
        write("E", tag, msg);
    }

    private static synchronized void write(String level, String tag, String msg) {
        if (mWriter == null) {
            return;
        }
        try {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Each line reads: time, a space, the level letter, a slash, the tag, a colon, then
            // the message.
            mWriter.write(time + " " + level + "/" + tag + ": " + msg);
            mWriter.newLine();
        } catch (Throwable t) {
            Log.e(TAG, "write, Throwable: " + t);
        }
    }

    public static synchronized void flush() {
        if (mWriter == null) {
            return;
        }
        try {
            mWriter.flush();
        } catch (Throwable t) {
            Log.e(TAG, "flush, Throwable: " + t);
        }
    }

    /**
     * When upload is enabled, hands each line logged so far to SDKReportClient and starts the file
     * afresh, so a line is handed over once.
     */
    public static synchronized void InitUploader() {
        if (!UploadEnabled || mWriter == null) {
            return;
        }
        try {
            // Flushing first puts any still-buffered lines into the file before it is read back.
            mWriter.flush();
            List<String> lines = Files.readAllLines(mFile.toPath(), StandardCharsets.UTF_8);
            for (String line : lines) {
                HashMap<String, String> param = new HashMap<>();
                param.put("log", line);
                param.put("rank", "log");
                SDKReportClient.MUFSend("FLog", param);
            }
            // Reopening with append false truncates the file, so lines just sent are not read
            // again. If reading throws before this point, nothing is truncated. If reopening
            // throws, mWriter stays null and later lines go only to logcat.
            mWriter.close();
            mWriter = null;
            mWriter = new BufferedWriter(new FileWriter(mFile, false));
        } catch (Throwable t) {
            Log.e(TAG, "InitUploader, Throwable: " + t);
        }
    }
}
