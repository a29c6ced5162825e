/*
 * Writes exceptions to logcat and appends their stack traces to crash.log in the app's files
 * directory, the file CrashLogIntentService uploads.
 */
package com.bravano.vvportal.logs;

import android.util.Log;

import com.bravano.vvportal.MyApplication;

import java.io.*;

public class LogTool {

    public static File logFile() {
        return new File(MyApplication.instance.getFilesDir(), "crash.log");
    }

    /**
     * Synchronized so that concurrent callers append their traces one after another.
     */
    public static synchronized void error(Exception e) {
        Log.e("vvportal", "error", e);
        try (PrintWriter out = new PrintWriter(new FileWriter(logFile(), true))) {
            e.printStackTrace(out);
        } catch (IOException io) {
            Log.e("vvportal", "log file", io);
        }
    }
}
